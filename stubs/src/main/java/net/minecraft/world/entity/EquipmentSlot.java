/* Stand-in for Minecraft's EquipmentSlot: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity;

/** A worn or held slot; for a player it maps to an inventory index. */
public enum EquipmentSlot {
    MAINHAND(Type.HAND, -1), OFFHAND(Type.HAND, 40),
    FEET(Type.HUMANOID_ARMOR, 36), LEGS(Type.HUMANOID_ARMOR, 37), CHEST(Type.HUMANOID_ARMOR, 38), HEAD(Type.HUMANOID_ARMOR, 39),
    SADDLE(Type.SADDLE, -1);

    public enum Type { HAND, HUMANOID_ARMOR, SADDLE }

    private final Type type;
    private final int inventorySlot;

    EquipmentSlot(Type type, int inventorySlot) {
        this.type = type;
        this.inventorySlot = inventorySlot;
    }

    public Type getType() { return type; }
    public int inventorySlot() { return inventorySlot; }
}
