/* Stand-in for Minecraft's ServerPlayer: a plain replacement holding only what MineControl calls. */
package net.minecraft.server.level;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

/** The server's player: a Player in a ServerLevel with a recipe book and an optional respawn point. */
public class ServerPlayer extends Player {
    public record RespawnConfig(LevelData.RespawnData respawnData) {
    }

    private final ServerRecipeBook recipeBook = new ServerRecipeBook();
    private RespawnConfig respawnConfig;

    public ServerPlayer(ServerLevel level) {
        super(level, new Inventory());
    }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }

    public RespawnConfig getRespawnConfig() { return respawnConfig; }
    public ServerRecipeBook getRecipeBook() { return recipeBook; }

    public int awardRecipes(Collection<RecipeHolder<?>> recipes) {
        for (RecipeHolder<?> r : recipes) recipeBook.add(r.id());
        return recipes.size();
    }

    /** Throws the stack out in front of the player as an item entity. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack.copy());
        entity.setDeltaMovement(getLookAngle().scale(0.3));
        entity.setDefaultPickUpDelay();
        stack.setCount(0);
        level().addFreshEntity(entity);
        return entity;
    }

    public BlockPos adjustSpawnLocation(ServerLevel level, BlockPos pos) { return pos; }

    /** Where a respawn puts the player: its respawn point, else the overworld's spawn. */
    public TeleportTransition findRespawnPositionAndUseSpawnBlock(boolean alive, TeleportTransition.PostTeleportTransition post) {
        ServerLevel level = level().getServer().overworld();
        BlockPos pos = (respawnConfig != null ? respawnConfig.respawnData() : level.getRespawnData()).pos();
        return new TeleportTransition(level, new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5), false, post);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        Minecraft.addMessage(overlay ? "overlay" : "chat", message);
    }

    public void sendOverlayMessage(Component message) { sendSystemMessage(message, true); }
}
