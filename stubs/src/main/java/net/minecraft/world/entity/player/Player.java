/* Stand-in for Minecraft's Player: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity.player;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/** Keeps an inventory (which also holds the worn and held items), game mode, abilities and food. */
public abstract class Player extends LivingEntity {
    private final Inventory inventory;
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private GameType gameMode = GameType.SURVIVAL;
    private boolean fallFlying;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    protected Player(Level level, Inventory inventory) {
        super(EntityTypes.PLAYER, level);
        this.inventory = inventory;
        inventoryMenu = new InventoryMenu(inventory);
        containerMenu = inventoryMenu;
    }

    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public void onUpdateAbilities() {}
    public FoodData getFoodData() { return foodData; }

    public GameType gameMode() { return gameMode; }
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    /** Sets the mode and the abilities that come with it. */
    public boolean setGameMode(GameType mode) {
        gameMode = mode;
        // Unlike Minecraft, spectator mode does not switch flying on here.
        abilities.mayfly = abilities.invulnerable = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        abilities.instabuild = mode == GameType.CREATIVE;
        if (!abilities.mayfly) abilities.flying = false;
        // Always true, even when the mode is unchanged, while Minecraft's server player returns
        // false then.
        return true;
    }

    @Override
    public boolean isInvulnerable() { return super.isInvulnerable() || abilities.invulnerable; }

    /**
     * Fixed, whereas Minecraft lowers the eye height when crouching or swimming.
     */
    @Override
    public float getEyeHeight() { return 1.62f; }
    /**
     * Fixed here, while Minecraft reads the reach from an attribute.
     */
    public double blockInteractionRange() { return 4.5; }
    /**
     * Always full strength, unlike Minecraft, where it recharges after each swing.
     */
    public float getAttackStrengthScale(float partialTick) { return 1.0f; }

    public boolean isFallFlying() { return fallFlying; }
    public void startFallFlying() { fallFlying = true; }
    public void stopFallFlying() { fallFlying = false; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) return inventory.getSelectedItem();
        return slot.inventorySlot() >= 0 ? inventory.getItem(slot.inventorySlot()) : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setSelectedItem(stack);
        else if (slot.inventorySlot() >= 0) inventory.setItem(slot.inventorySlot(), stack);
        else super.setItemSlot(slot, stack);
    }

    public void closeContainer() {
        containerMenu.clearGrid();
        containerMenu = inventoryMenu;
    }

    /** The one player of this single-player game is the signed-in user. */
    @Override
    public Component getName() { return Component.literal(Minecraft.getInstance().getUser().getName()); }

    /** Shows the line in the client's chat (the message list printed by the host). */
    public void sendSystemMessage(Component message) {
        Minecraft.addMessage("chat", message);
    }
}
