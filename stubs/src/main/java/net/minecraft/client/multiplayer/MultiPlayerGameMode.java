/* Stand-in for Minecraft's MultiPlayerGameMode: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

/** The player's actions, recorded in {@link #actions}, done as the server does them (one world, no network). */
public class MultiPlayerGameMode {
    /**
     * Keeps one registry per key in this static map, made on first request by of. Nothing here
     * freezes them, so add works at any time, whereas the game's registries refuse new entries
     * once frozen.
     */
    public final List<String> actions = new ArrayList<>();
    private float destroyProgress;
    private boolean destroying;
    private BlockPos destroyBlockPos;

    public boolean isDestroying() { return destroying; }

    /** The attack key held on a block: each tick adds the block's destroy progress (creative: all); at 1 it breaks. */
    public void continueDestroyBlock(BlockPos pos, Direction face) {
        ServerPlayer player = player();
        if (!pos.equals(destroyBlockPos)) destroyProgress = 0;
        destroyBlockPos = pos;
        destroying = true;
        destroyProgress += player.isCreative() ? 1 : player.level().getBlockState(pos).getDestroyProgress(player, player.level(), pos);
        if (destroyProgress >= 1) {
            destroyBlock(pos);
            stopDestroyBlock();
        }
    }

    /** The server player breaks the block, with Fabric's events around the removal. */
    public boolean destroyBlock(BlockPos pos) {
        ServerPlayer player = player();
        Level at = player.level();
        var state = at.getBlockState(pos);
        var entity = at.getBlockEntity(pos);
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(at, player, pos, state, entity)) return false;
        if (!at.destroyBlock(pos, false)) return false;
        actions.add("destroy " + pos);
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(at, player, pos, state, entity);
        return true;
    }

    private static ServerPlayer player() {
        return Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayers().get(0);
    }

    public void stopDestroyBlock() {
        destroying = false;
        destroyProgress = 0;
    }

    /**
     * These three only record the action, whereas the game's class also sends it to the server,
     * which then acts on it.
     */
    public void releaseUsingItem(Player player) { actions.add("release using item"); }
    public void attack(Player player, Entity target) { actions.add("attack " + target.getUUID()); }
    public void useItem(Player player, InteractionHand hand) { actions.add("use item " + hand); }

    public void useItemOn(Player player, InteractionHand hand, BlockHitResult hit) {
        actions.add("use item on " + hit.getBlockPos());
        Level level = player.level();
        if (UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit) != InteractionResult.PASS) return;
        // Any crafting table opens a crafting menu here, ahead of and instead of the block's own
        // use behavior, which the game would run.
        if (level.getBlockState(hit.getBlockPos()).is(Blocks.CRAFTING_TABLE)) {
            player.containerMenu = new CraftingMenu(player.getInventory());
            return;
        }
        ItemStack stack = player.getItemInHand(hand);
        BlockPos at = hit.getBlockPos().relative(hit.getDirection());
        // Any block item places its block's default state on a replaceable spot, without the
        // item's own placement rules that the game applies.
        if (stack.getItem() instanceof BlockItem item && level.getBlockState(at).canBeReplaced()) {
            level.setBlock(at, item.getBlock().defaultBlockState(), 3);
            if (!player.isCreative()) stack.shrink(1);
        }
    }

    /**
     * Only recorded here, whereas the game's class also sends the interaction to the server.
     */
    public void interact(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        actions.add("interact " + target.getUUID());
    }

    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        actions.add("container " + containerId + " slot " + slot + " button " + button + " " + input);
        player.containerMenu.clicked(slot, button, input);
    }

    public void handlePlaceRecipe(int containerId, RecipeDisplayId recipe, boolean useMaxItems) {
        actions.add("place recipe " + recipe + " in " + containerId);
        Minecraft mc = Minecraft.getInstance();
        mc.player.containerMenu.placeRecipe(mc.getSingleplayerServer().getRecipeManager().getRecipeFromDisplay(recipe));
    }
}
