/* Stand-in for Minecraft's CollisionContext: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext empty() { return new CollisionContext() {}; }
}
