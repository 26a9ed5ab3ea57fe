/* Stand-in for Minecraft's LerpingBossEvent: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.gui.components;

public class LerpingBossEvent extends net.minecraft.world.BossEvent {
    public LerpingBossEvent(java.util.UUID id, net.minecraft.network.chat.Component name, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
    }
}
