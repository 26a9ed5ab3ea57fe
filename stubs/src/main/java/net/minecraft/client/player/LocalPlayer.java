/* Stand-in for Minecraft's LocalPlayer: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.player;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** The client's copy of the player, synced from the server player each client tick; they share the inventory and UUID. */
public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    private final ServerPlayer serverPlayer;
    private final ClientRecipeBook recipeBook = new ClientRecipeBook();

    public LocalPlayer(Level level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.getInventory());
        this.serverPlayer = serverPlayer;
        setUUID(serverPlayer.getUUID());
        sync();
    }

    public void sync() {
        setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        setYRot(serverPlayer.getYRot());
        setXRot(serverPlayer.getXRot());
        setHealth(serverPlayer.getHealth());
        setDeltaMovement(serverPlayer.getDeltaMovement());
        setGameMode(serverPlayer.gameMode());
        // The server's unlocked recipes reach the client's book.
        recipeBook.getCollections().clear();
        RecipeCollection known = new RecipeCollection();
        for (var r : serverPlayer.level().getServer().getRecipeManager().getRecipes()) if (serverPlayer.getRecipeBook().contains(r.id())) known.getRecipes().add(r.value());
        recipeBook.getCollections().add(known);
    }

    /** The client's look reaches the server player at once (one world, no network). */
    @Override
    public void setYRot(float yRot) {
        super.setYRot(yRot);
        serverPlayer.setYRot(yRot);
    }

    @Override
    public void setXRot(float xRot) {
        super.setXRot(xRot);
        serverPlayer.setXRot(xRot);
    }

    /** The client shows it in chat. */
    public void sendSystemMessage(Component message) {
        Minecraft.addMessage("chat", message);
    }

    public ClientRecipeBook getRecipeBook() {
        return recipeBook;
    }

    public void respawn() {
        Minecraft.getInstance().getSingleplayerServer().getPlayerList().respawn(serverPlayer);
        sync();
    }
}
