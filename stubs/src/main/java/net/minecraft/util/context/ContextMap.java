/* Stand-in for Minecraft's ContextMap: a plain replacement holding only what MineControl calls. */
package net.minecraft.util.context;

public class ContextMap {
}
