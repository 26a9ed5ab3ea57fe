/* Stand-in for Minecraft's User: a plain replacement holding only what MineControl calls. */
package net.minecraft.client;

public record User(String name) {
    public String getName() { return name; }
}
