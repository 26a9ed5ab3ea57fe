/* Stand-in for Minecraft's MultiPlayerGameMode: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

/** The player's actions, recorded in {@link #actions}; nothing is simulated. */
public class MultiPlayerGameMode {
    public final List<String> actions = new ArrayList<>();
    private float destroyProgress;
    private boolean destroying;

    public boolean isDestroying() { return destroying; }

    public void stopDestroyBlock() {
        destroying = false;
        destroyProgress = 0;
    }

    public void releaseUsingItem(Player player) { actions.add("release using item"); }
    public void attack(Player player, Entity target) { actions.add("attack " + target.getUUID()); }
    public void useItem(Player player, InteractionHand hand) { actions.add("use item " + hand); }

    public void useItemOn(Player player, InteractionHand hand, BlockHitResult hit) {
        actions.add("use item on " + hit.getBlockPos());
    }

    public void interact(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        actions.add("interact " + target.getUUID());
    }

    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        actions.add("container " + containerId + " slot " + slot + " button " + button + " " + input);
    }

    public void handlePlaceRecipe(int containerId, RecipeDisplayId recipe, boolean useMaxItems) {
        actions.add("place recipe " + recipe + " in " + containerId);
    }
}
