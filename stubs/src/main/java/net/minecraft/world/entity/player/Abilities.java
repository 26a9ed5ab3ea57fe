/* Stand-in for Minecraft's Abilities: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild;
}
