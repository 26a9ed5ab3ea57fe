/* Stand-in for Minecraft's EntityAnchorArgument: a plain replacement holding only what MineControl calls. */
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public enum Anchor { FEET, EYES }
}
