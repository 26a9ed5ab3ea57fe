/*
 * Supplies the recipe search, tool scoring, inventory checks and crafting-table handling behind a
 * bot's crafting task. Static helpers read the client player's recipe book and inventory slots
 * 0-35. CraftingTask runs a tick-by-tick state machine: it resolves an item filter, finds a
 * craftable recipe with findRecipe, fetches or places a table for 3x3 recipes, asks the game to
 * place the recipe, and then quick-moves the output on a later tick. Cooldown counters space these
 * steps so that server responses can arrive in between. Recipe unlocking runs on the integrated
 * server thread and is gated by a static key that all tasks share.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import stream.landmark.minecontrol.MineControl;

/**
 * Knowledge about recipes, tools, and crafting tables for {@link BotController}'s crafting tasks.
 */
final class CraftingHelper {
	private CraftingHelper() {}

	/**
	 * Flattens every collection in the client recipe book into one list. Only recipes in the book
	 * are seen, so findRecipe cannot return a recipe the player has not unlocked.
	 */
	static List<RecipeDisplayEntry> collectRecipeEntries(LocalPlayer player) {
		List<RecipeDisplayEntry> entries = new ArrayList<>();
		for (RecipeCollection collection : player.getRecipeBook().getCollections()) {
			entries.addAll(collection.getRecipes());
		}
		return entries;
	}

	static boolean isCraftingDisplay(RecipeDisplay display) {
		return display instanceof ShapedCraftingRecipeDisplay || display instanceof ShapelessCraftingRecipeDisplay;
	}

	/**
	 * Small means the recipe fits a 2x2 grid: a shaped recipe at most 2 wide and 2 tall, or a
	 * shapeless one with up to four ingredients. A 3x1 shaped recipe returns false even though it
	 * has only three ingredients.
	 */
	static boolean isSmallCraftingDisplay(RecipeDisplay display) {
		if (display instanceof ShapedCraftingRecipeDisplay shaped) {
			return shaped.width() <= 2 && shaped.height() <= 2;
		}
		if (display instanceof ShapelessCraftingRecipeDisplay shapeless) {
			return shapeless.ingredients().size() <= 4;
		}
		return false;
	}

	/** First non-empty result of a recipe display, or AIR if there is none. */
	static Item getResultItem(RecipeDisplayEntry entry, ContextMap displayContext) {
		for (ItemStack result : entry.resultItems(displayContext)) {
			if (!result.isEmpty()) {
				return result.getItem();
			}
		}
		return Items.AIR;
	}

	/**
	 * Builds the item tally that RecipeDisplayEntry.canCraft checks against. It is a snapshot of
	 * the inventory at this moment and does not follow later item moves.
	 */
	static net.minecraft.world.entity.player.StackedItemContents createStackedContents(LocalPlayer player) {
		net.minecraft.world.entity.player.StackedItemContents contents = new net.minecraft.world.entity.player.StackedItemContents();
		player.getInventory().fillStackedContents(contents);
		return contents;
	}

	/**
	 * Slots 0-35 cover the hotbar (0-8) and main storage (9-35). Armor and offhand slots are not
	 * searched. Empty slots are skipped before the predicate runs.
	 */
	static boolean hasInventoryItem(LocalPlayer player, java.util.function.Predicate<ItemStack> itemTest) {
		Inventory inv = player.getInventory();
		for (int slot = 0; slot < 36; slot++) {
			if (!inv.getItem(slot).isEmpty() && itemTest.test(inv.getItem(slot))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sums item counts, not stacks: two matching stacks of 16 and 5 give 21.
	 */
	static int countInventoryItems(LocalPlayer player, java.util.function.Predicate<Item> itemTest) {
		int count = 0;
		Inventory inv = player.getInventory();
		for (int slot = 0; slot < 36; slot++) {
			if (!inv.getItem(slot).isEmpty() && itemTest.test(inv.getItem(slot).getItem())) {
				count += inv.getItem(slot).getCount();
			}
		}
		return count;
	}

	/**
	 * Takes the path part of the registry key, without its namespace. The tool and goal matchers
	 * below rely on its suffixes, such as "_pickaxe".
	 */
	static String getItemPath(Item item) {
		return BuiltInRegistries.ITEM.getKey(item).getPath();
	}

	/**
	 * Finds a crafting recipe that produces an item matched by {@code goalTest}, recursing
	 * into missing ingredients up to four levels deep. Recipes that need a 3x3 grid are only
	 * considered when {@code allowRecursion} is set.
	 */
	static RecipeDisplayEntry findRecipe(BotController.Context context, java.util.function.Predicate<Item> goalTest, boolean allowRecursion) {
		// Starts at depth 0 with nothing excluded. The flag only filters out recipes larger than
		// 2x2; recursion into ingredients happens either way. Every return path ends at a canCraft
		// check, so a non-null result could be crafted from the inventory when it was found.
		return findRecipe(context, goalTest, allowRecursion, 0, new HashSet<>());
	}

	/**
	 * @param exclude items already being crafted up the recursion stack
	 */
	private static RecipeDisplayEntry findRecipe(BotController.Context context, java.util.function.Predicate<Item> goalTest, boolean allowRecursion, int maxDepth, Set<Item> exclude) {
		// Calls at depths 0 through 4 do work and the next nested call returns null, which bounds
		// the search on long ingredient chains.
		if (maxDepth > 4) {
			return null;
		}
		ContextMap displayContext = SlotDisplayContext.fromLevel(context.level);
		net.minecraft.world.entity.player.StackedItemContents itemStackContents = createStackedContents(context.player);
		List<RecipeDisplayEntry> goals = new ArrayList<>();
		// Keeps crafting recipes whose first result passes the goal, skipping items already being
		// crafted further up the stack so that a chain leading back to its own goal cannot loop.
		for (RecipeDisplayEntry entry : collectRecipeEntries(context.player)) {
			if (isCraftingDisplay(entry.display()) && (allowRecursion || isSmallCraftingDisplay(entry.display()))) {
				Item resultItem = getResultItem(entry, displayContext);
				if (resultItem != Items.AIR && goalTest.test(resultItem) && !exclude.contains(resultItem)) {
					goals.add(entry);
				}
			}
		}

		// A goal that is directly craftable always wins over any sub-craft; ties go to recipe-book
		// order.
		for (RecipeDisplayEntry goal : goals) {
			if (goal.canCraft(itemStackContents)) {
				return goal;
			}
		}

		// Recurse into missing ingredients until a craftable recipe is found or the depth limit is reached
		for (RecipeDisplayEntry goal : goals) {
			Item goalItem = getResultItem(goal, displayContext);
			Set<Item> nextExclude = new HashSet<>(exclude);
			nextExclude.add(goalItem);
			// A missing requirement list is treated as no ingredients, so that goal yields no
			// sub-craft.
			for (Ingredient ingredient : goal.craftingRequirements().orElse(List.of())) {
				if (ingredient.isEmpty()) {
					continue;
				}
				// The sub-goal accepts any item the ingredient accepts, so one planks slot can be
				// met by any plank type the ingredient allows.
				RecipeDisplayEntry subCraft = findRecipe(
						context,
						item -> ingredient.acceptsItem(item.builtInRegistryHolder()),
						allowRecursion,
						maxDepth + 1,
						nextExclude
				);
				// A sub-craft is used only if the ingredient is absent, or if every ingredient is
				// present but in too small amounts. Example: with one plank and a stick recipe
				// that needs two, planks are present but lacksIngredients is true, so the planks
				// recipe is returned.
				if (subCraft != null && (!hasInventoryItem(context.player, ingredient::test) || lacksIngredients(context.player, goal, itemStackContents))) {
					return subCraft;
				}
			}
		}
		return null;
	}

	/** @return true if every ingredient of the given recipe is in the inventory, but not enough to craft it */
	private static boolean lacksIngredients(LocalPlayer player, RecipeDisplayEntry recipe, net.minecraft.world.entity.player.StackedItemContents itemStackContents) {
		// Returns false as soon as an ingredient has no matching stack at all. Otherwise it
		// reports whether the amounts fall short.
		for (Ingredient ingredient : recipe.craftingRequirements().orElse(List.of())) {
			if (!ingredient.isEmpty() && !hasInventoryItem(player, ingredient::test)) {
				return false;
			}
		}
		return !recipe.canCraft(itemStackContents);
	}

	/** Score of a tool for its type: mining speed, or attack damage for swords. Higher is better. */
	static double getToolSpeed(ItemStack item, String type) {
		if (item.isEmpty()) {
			return 0;
		}
		return switch (type) {
			case "_pickaxe" -> item.getDestroySpeed(net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
			case "_axe" -> item.getDestroySpeed(net.minecraft.world.level.block.Blocks.OAK_LOG.defaultBlockState());
			case "_shovel" -> item.getDestroySpeed(net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState());
			default -> { // swords: main hand attack damage
				// A one-element array lets the lambda add to it. All main-hand attack damage
				// modifiers are summed, so modifiers of 3 and 1 give 4.
				double[] damage = {0};
				ItemAttributeModifiers modifiers = item.get(DataComponents.ATTRIBUTE_MODIFIERS);
				if (modifiers != null) {
					modifiers.forEach(net.minecraft.world.entity.EquipmentSlotGroup.MAINHAND, (attribute, modifier) -> {
						if (attribute.is(Attributes.ATTACK_DAMAGE)) {
							damage[0] += modifier.amount();
						}
					});
				}
				yield damage[0];
			}
		};
	}

	/** @return true if the item is a tool of the given type ("_pickaxe", "_sword", "_axe", "_shovel") */
	static boolean isToolOfType(Item item, String type) {
		// Matching is by registry path suffix only, so any item whose path ends in "_sword" counts
		// as a sword.
		String path = getItemPath(item);
		return path.endsWith(type) && !(type.equals("_axe") && path.endsWith("_pickaxe"));
	}

	private static double getBestToolScore(LocalPlayer player, String type) {
		// A result of -1 means no tool of this type is in slots 0-35. An owned tool scores at
		// least 0, so callers test ">= 0" for ownership.
		double best = -1;
		Inventory inv = player.getInventory();
		for (int slot = 0; slot < 36; slot++) {
			ItemStack item = inv.getItem(slot);
			if (!item.isEmpty() && isToolOfType(item.getItem(), type)) {
				best = Math.max(best, getToolSpeed(item, type));
			}
		}
		return best;
	}

	/**
	 * The betterment goal: a filter for the first tool type (pickaxe, sword, axe) that is
	 * currently missing or worse than something craftable.
	 *
	 * @return a goal filter, or null when all tools are current
	 */
	static java.util.function.Predicate<Item> bestToolFilter(BotController.Context context, boolean allowRecursion) {
		return bestToolFilter(context, allowRecursion, Set.of());
	}

	/** @param exclude tool types to skip */
	static java.util.function.Predicate<Item> bestToolFilter(BotController.Context context, boolean allowRecursion, Set<String> exclude) {
		ContextMap displayContext = SlotDisplayContext.fromLevel(context.level);
		// Types are tried in this order and the first one with an upgrade wins, so a pickaxe
		// upgrade is always offered before a sword or axe upgrade. Shovels are never considered
		// here.
		for (String type : new String[]{"_pickaxe", "_sword", "_axe"}) {
			if (exclude.contains(type)) {
				continue;
			}
			double currentBest = getBestToolScore(context.player, type);
			// An axe already in the inventory is never upgraded
			if (type.equals("_axe") && currentBest >= 0) {
				continue;
			}
			// Collects the distinct results of all known crafting recipes for this tool type, both
			// 2x2 and 3x3.
			List<Item> candidates = new ArrayList<>();
			for (RecipeDisplayEntry entry : collectRecipeEntries(context.player)) {
				if (isCraftingDisplay(entry.display())) {
					Item result = getResultItem(entry, displayContext);
					if (result != Items.AIR && isToolOfType(result, type) && !candidates.contains(result)) {
						candidates.add(result);
					}
				}
			}
			// Sorted best first, so the first candidate that passes both checks is the
			// highest-scoring reachable tool. Each score uses a fresh one-item stack, so only
			// default components count.
			candidates.sort((a, b) -> Double.compare(getToolSpeed(new ItemStack(b), type), getToolSpeed(new ItemStack(a), type)));
			double bestScore = currentBest;
			for (Item candidate : candidates) {
				// A candidate must beat the current best by more than 0.001. With a best of 2.0, a
				// candidate scoring 2.0005 is skipped; with no tool owned (-1), any candidate
				// passes.
				if (getToolSpeed(new ItemStack(candidate), type) <= bestScore + 0.001) {
					continue;
				}
				java.util.function.Predicate<Item> filter = item -> item == candidate;
				// findRecipe recurses into ingredients, so an upgrade qualifies when it can be
				// reached through intermediate crafts, not only when it can be crafted right now.
				if (findRecipe(context, filter, allowRecursion) != null) {
					return filter;
				}
			}
		}
		return null;
	}

	/**
	 * Maps a craft goal string to an item filter: beginner-friendly names first, then a registry
	 * path match.
	 */
	static java.util.function.Predicate<Item> getItemMatcher(String goal) {
		// Normalises the goal, so "Crafting Table" becomes "crafting_table" and hits the table
		// case. Locale.ROOT keeps lowercasing independent of the system locale.
		String formattedGoal = goal.toLowerCase(java.util.Locale.ROOT).replace(' ', '_');
		return switch (formattedGoal) {
			case "pickaxe", "pick" -> item -> getItemPath(item).endsWith("_pickaxe");
			case "sword" -> item -> getItemPath(item).endsWith("_sword");
			case "axe" -> item -> getItemPath(item).endsWith("_axe") && !getItemPath(item).endsWith("_pickaxe");
			case "shovel", "spade" -> item -> getItemPath(item).endsWith("_shovel");
			case "hoe" -> item -> getItemPath(item).endsWith("_hoe");
			case "sticks", "stick" -> item -> item == Items.STICK;
			case "planks", "wood", "plank" -> item -> getItemPath(item).endsWith("_planks");
			case "torch", "torches" -> item -> item == Items.TORCH;
			case "crafting_table", "crafting", "workbench", "table" -> item -> item == Items.CRAFTING_TABLE;
			case "boat" -> item -> getItemPath(item).endsWith("_boat");
			case "door" -> item -> getItemPath(item).endsWith("_door");
			case "bed" -> item -> getItemPath(item).endsWith("_bed");
			// contains also covers the equality and suffix tests, so any path containing the text
			// matches. "iron" matches both "iron_ingot" and "iron_pickaxe", and findRecipe's
			// recipe order decides which one gets crafted.
			default -> item -> {
				String path = getItemPath(item);
				return path.equals(formattedGoal) || path.endsWith("_" + formattedGoal) || path.contains(formattedGoal);
			}; // fuzzy registry path match
		};
	}

	/** Shift-clicks the first armor piece in the inventory whose slot is empty into that slot. Only acts when no screen is open. */
	static void equipArmor(BotController.Context context) {
		// The click is sent to inventoryMenu's containerId, so nothing is done unless that menu is
		// active and no screen is open.
		if (context.minecraft.gui.screen() != null || context.player.containerMenu != context.player.inventoryMenu) {
			return;
		}
		Inventory inv = context.player.getInventory();
		for (int slot = 0; slot < 36; slot++) {
			net.minecraft.world.item.equipment.Equippable equippable = inv.getItem(slot).get(DataComponents.EQUIPPABLE);
			if (equippable == null) {
				continue;
			}
			EquipmentSlot equipmentSlot = equippable.slot();
			// Only humanoid armor slots qualify, and only while that slot is empty, so armor
			// already worn is never replaced.
			if (equipmentSlot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR && context.player.getItemBySlot(equipmentSlot).isEmpty()) {
				// A quick-move from the inventory menu sends the piece to its armor slot. The
				// inventory slot is mapped first because the menu numbers hotbar slots
				// differently. Returning here equips at most one piece per call.
				context.minecraft.gameMode.handleContainerInput(context.player.inventoryMenu.containerId, toMenuSlot(slot), 0, ContainerInput.QUICK_MOVE, context.player);
				return;
			}
		}
	}

	/** Maps a player inventory slot (0-8 hotbar, 9-35 main) to the inventory menu slot id. */
	static int toMenuSlot(int slot) {
		// Hotbar slots 0-8 become menu ids 36-44, and slots 9-35 keep their numbers. Inventory
		// slot 3 becomes menu slot 39; slot 20 stays 20.
		return slot < 9 ? 36 + slot : slot;
	}

	/**
	 * Swaps the item in the given inventory slot into the hotbar, preferring an empty hotbar
	 * slot, then a suitable one, then the selected one.
	 *
	 * @return the hotbar slot now holding the item
	 */
	static int swapToHotbar(BotController.Context context, int slot) {
		if (slot < 9) {
			return slot; // already in the hotbar
		}
		Inventory inv = context.player.getInventory();
		// Prefer an empty hotbar slot
		int target = -1;
		for (int i = 0; i < 9; i++) {
			if (inv.getItem(i).isEmpty()) {
				target = i;
				break;
			}
		}
		if (target < 0) {
			// Used only when every hotbar slot holds something. Its result is range-checked below,
			// with the selected slot as the fallback.
			target = inv.getSuitableHotbarSlot();
		}
		if (target < 0 || target > 8) {
			target = inv.getSelectedSlot();
		}
		// For SWAP, the button argument is the hotbar index to exchange with. The slot needs no
		// mapping because slots 9-35 have the same id in the inventory menu. The caller must still
		// select the returned slot.
		context.minecraft.gameMode.handleContainerInput(context.player.inventoryMenu.containerId, slot, target, ContainerInput.SWAP, context.player);
		return target;
	}

	/**
	 * Singleplayer only: awards every crafting recipe the player doesn't know yet whose result
	 * matches {@code allowed}.
	 */
	static void unlockRecipes(BotController.Context context, java.util.function.Predicate<Item> allowed) {
		// Without an integrated server, for example on a remote server, this silently does
		// nothing.
		IntegratedServer server = context.minecraft.getSingleplayerServer();
		if (server == null) {
			return;
		}
		UUID playerId = context.player.getUUID();
		// The award runs on the server thread and looks up the server-side player by UUID there.
		// The lookup returns null if the player is gone by then.
		server.execute(() -> {
			ServerPlayer serverPlayer = server.getPlayerList().getPlayer(playerId);
			if (serverPlayer == null) {
				return;
			}
			RecipeManager recipeManager = server.getRecipeManager();
			ContextMap ctx = SlotDisplayContext.fromLevel(serverPlayer.level());
			List<RecipeHolder<?>> toUnlock = new ArrayList<>();
			for (RecipeHolder<?> recipe : recipeManager.getRecipes()) {
				if (serverPlayer.getRecipeBook().contains(recipe.id())) {
					continue;
				}
				// A one-element array lets the callback set it. A recipe matches when any of its
				// crafting displays has an allowed result; displays of other kinds are ignored.
				boolean[] matches = {false};
				recipeManager.listDisplaysForRecipe(recipe.id(), entry -> {
					if (!isCraftingDisplay(entry.display())) {
						return;
					}
					List<ItemStack> results = entry.resultItems(ctx);
					for (ItemStack result : results) {
						if (!result.isEmpty() && allowed.test(result.getItem())) {
							matches[0] = true;
						}
					}
				});
				if (matches[0]) {
					toUnlock.add(recipe);
				}
			}
			// The awards go out in one batch. tick waits 10 ticks after each call before searching
			// the client book again.
			if (!toUnlock.isEmpty()) {
				serverPlayer.awardRecipes(toUnlock);
			}
		});
	}

	/**
	 * Static and shared by every task, so one unlock runs per world key across all tasks. It stays
	 * null until the first call.
	 */
	private static String lastWorldKey = null;

	/**
	 * Re-runs the recipe unlock for tools and their materials when the level or player
	 * changes. @return true when an unlock was issued
	 */
	static boolean refreshRecipeUnlocks(BotController.Context context) {
		// The key joins the dimension, the player UUID and the identity hash of the level object.
		// Rejoining, changing dimension or switching player each give a new key.
		String worldKey = context.level.dimension() + "|" + context.player.getUUID() + "|" + System.identityHashCode(context.level);
		if (worldKey.equals(lastWorldKey)) {
			return false;
		}
		lastWorldKey = worldKey;
		// Covers the tools and the materials a wooden or stone tool chain passes through: planks,
		// sticks, the table and torches.
		unlockRecipes(context, item -> {
			String path = getItemPath(item);
			return path.endsWith("_pickaxe")
					|| path.endsWith("_sword")
					|| path.endsWith("_axe")
					|| path.endsWith("_shovel")
					|| path.endsWith("_planks")
					|| item == Items.STICK
					|| item == Items.CRAFTING_TABLE
					|| item == Items.TORCH;
		});
		return true;
	}

	/** The nearest crafting table within {@code radius} blocks horizontally and two vertically, or null. */
	static BlockPos findNearbyCraftingTable(BotController.Context context, int radius) {
		BlockPos playerBlockPos = context.player.blockPosition();
		BlockPos nearest = null;
		double nearestDist = Double.MAX_VALUE;
		// Scans a box of (2r+1) by 5 by (2r+1) blocks; radius 6 checks 13*5*13 = 845 positions.
		// Distance is squared to the player's block, and on a tie the first hit found is kept.
		for (BlockPos pos : BlockPos.betweenClosed(playerBlockPos.offset(-radius, -2, -radius), playerBlockPos.offset(radius, 2, radius))) {
			if (!context.blockAt(pos).is(net.minecraft.world.level.block.Blocks.CRAFTING_TABLE)) {
				continue;
			}
			double distSq = pos.distSqr(playerBlockPos);
			if (distSq < nearestDist) {
				nearestDist = distSq;
				// betweenClosed reuses one mutable position while iterating, so the hit is copied
				// before it is stored.
				nearest = pos.immutable();
			}
		}
		return nearest;
	}

	/**
	 * Crafts the named item, walking to, placing, or crafting a crafting table as needed.
	 * A null {@code recipeName} runs in betterment mode — it keeps upgrading to the best
	 * craftable tool.
	 */
	static final class CraftingTask implements BotController.Task {
		final String recipeName;
		java.util.function.Predicate<Item> itemFilter;
		/**
		 * failedAttempts counts every craft attempt, successful or not, toward the stuck guard.
		 * craftedCount counts only outputs that were actually taken.
		 */
		int tickCount, cooldownTicks, failedAttempts, craftedCount;
		BlockPos tablePos;
		boolean triedUnlock;
		int tablePlaceAttempts, searchTicks;
		/**
		 * Remembers a table just placed while the task waits for it to appear in the client world.
		 */
		BlockPos placedTablePos;
		String statusText = "Crafting";
		/**
		 * Set once a recipe has been placed into the grid. The next active tick takes the output
		 * and clears it.
		 */
		RecipeDisplayEntry pendingEntry;
		final GoalFactory.Navigator navigator = new GoalFactory.Navigator();
		/**
		 * Stays -1 until the filter is resolved on the first active tick.
		 */
		int initialCraftedCount = -1;
		/** Tool types already crafted; betterment mode skips these. */
		final Set<String> craftedToolTypes = new HashSet<>();

		CraftingTask(String recipeName) {
			this.recipeName = recipeName;
		}

		@Override
		public boolean tick(BotController.Context context) {
			tickCount++;
			if (tickCount > 900 || failedAttempts > 14) {
				return false; // timeout or stuck
			}
			// Cooldown ticks return true without acting, giving the server that many ticks to
			// respond.
			if (cooldownTicks > 0) {
				cooldownTicks--;
				return true;
			}

			if (itemFilter == null) {
				// The refresh returns true once per world key, so the first tick in a new world
				// waits 10 ticks for awarded recipes to reach the client.
				if (refreshRecipeUnlocks(context)) {
					cooldownTicks = 10;
					return true;
				}
				// Named goals map through getItemMatcher. A null name picks the next tool upgrade,
				// and if there is none the task ends at once.
				itemFilter = recipeName != null ? getItemMatcher(recipeName) : bestToolFilter(context, true);
				if (itemFilter == null) {
					return false; // nothing craftable for this goal
				}
				// Baseline count, so only items gained from now on count as success.
				initialCraftedCount = countInventoryItems(context.player, itemFilter);
				if (recipeName != null) {
					statusText = "Crafting a " + recipeName.replace('_', ' ');
				}
			}

			AbstractContainerMenu containerMenu = context.player.containerMenu;
			boolean isCraftingMenu = containerMenu instanceof CraftingMenu;

			// Step 2 of a shift-craft: recipe placed in the grid, take the output
			if (pendingEntry != null) {
				// Slot 0 is the result slot in both the inventory menu and the crafting menu, so
				// the same id works in either.
				int outputSlot = 0;
				ItemStack output = containerMenu.getSlot(outputSlot).getItem();
				if (!output.isEmpty()) {
					// Records the tool type so betterment mode does not try to upgrade it again
					// during this task.
					for (String type : new String[]{"_pickaxe", "_sword", "_axe"}) {
						if (isToolOfType(output.getItem(), type)) {
							craftedToolTypes.add(type);
						}
					}
					context.minecraft.gameMode.handleContainerInput(containerMenu.containerId, outputSlot, 0, ContainerInput.QUICK_MOVE, context.player);
					craftedCount++;
				}
				pendingEntry = null;
				// Both outcomes count, so the guard at the top ends the task after at most 15
				// attempts.
				failedAttempts++; // count toward the stuck guard
				cooldownTicks = 6;
				// A named goal stops once its count rises above the baseline. Betterment mode
				// always continues here, because hasNewItems is false without a name.
				return hasNewItems(context) ? giveUp(context) : true;
			}

			// Done once the named goal gained an item; in betterment mode, once something was
			// crafted and nothing upgradable remains
			if (recipeName != null ? hasNewItems(context) : craftedCount > 0 && bestToolFilter(context, true, craftedToolTypes) == null) {
				return giveUp(context);
			}
			// Betterment mode keeps upgrading, skipping tool types already crafted
			if (recipeName == null && craftedCount > 0) {
				// Points the filter at the next upgrade, excluding tool types already crafted.
				java.util.function.Predicate<Item> upgrade = bestToolFilter(context, true, craftedToolTypes);
				if (upgrade != null) {
					itemFilter = upgrade;
				}
			}

			// 3x3 recipes are always allowed. The result may be an intermediate sub-craft, such as
			// planks, rather than the goal itself.
			RecipeDisplayEntry entry = findRecipe(context, itemFilter, true);
			if (entry == null) {
				// No known recipe: try unlocking matching recipes once (singleplayer only)
				if (!triedUnlock) {
					// This single try is shared with the table path in goToCraftingTable.
					triedUnlock = true;
					unlockRecipes(context, itemFilter);
					cooldownTicks = 10;
					return true;
				}
				return giveUp(context);
			}

			// Big recipes need a 3x3 grid
			if (!isSmallCraftingDisplay(entry.display()) && !isCraftingMenu) {
				return goToCraftingTable(context);
			}
			// Small recipes are crafted from the inventory menu or a crafting menu
			if (isSmallCraftingDisplay(entry.display()) && !isCraftingMenu && containerMenu != context.player.inventoryMenu) {
				context.player.closeContainer();
				cooldownTicks = 2;
				return true;
			}

			MineControl.LOGGER.info("[bot] crafting {}", getItemPath(getResultItem(entry, SlotDisplayContext.fromLevel(context.level))));
			// Asks the game to fill the current menu's grid from the inventory; false places one
			// set of ingredients rather than the maximum.
			context.minecraft.gameMode.handlePlaceRecipe(containerMenu.containerId, entry.id(), false);
			pendingEntry = entry;
			cooldownTicks = 3;
			return true;
		}

		/** Walks to a crafting table, places one in the world, or crafts one first. */
		private boolean goToCraftingTable(BotController.Context context) {
			// The cached table is reused while the block there is still a crafting table.
			// Otherwise a 6-block radius is searched again.
			if (tablePos == null || !context.blockAt(tablePos).is(net.minecraft.world.level.block.Blocks.CRAFTING_TABLE)) {
				tablePos = findNearbyCraftingTable(context, 6);
			}
			// Just placed one, waiting for the block update to arrive
			if (tablePos == null && placedTablePos != null) {
				if (++searchTicks < 40) {
					cooldownTicks = 1;
					return true;
				}
				placedTablePos = null;
			}

			if (tablePos != null) {
				statusText = "Going to the crafting table";
				Vec3 tableCenter = Vec3.atCenterOf(tablePos);
				// The task walks closer while its eye is more than 4 blocks from the table centre,
				// and walkTo's result becomes the task's continue flag.
				if (context.player.getEyePosition().distanceTo(tableCenter) > 4.0) {
					return navigator.walkTo(context, tableCenter);
				}
				// While lookAt reports false, the task tries again on the next tick.
				if (!context.lookAt(tableCenter, 30)) {
					return true;
				}
				// Right-click the top of the table to open its crafting menu
				context.minecraft.gameMode.useItemOn(context.player, InteractionHand.MAIN_HAND, new BlockHitResult(tableCenter.add(0, 0.5, 0), Direction.UP, tablePos, false));
				context.player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
				// Gives the crafting menu 8 ticks to open. After that, the CraftingMenu check in
				// tick takes over.
				cooldownTicks = 8;
				return true;
			}

			// No table in range: place the one in inventory, else craft one first
			if (hasInventoryItem(context.player, stack -> stack.is(Items.CRAFTING_TABLE))) {
				// Allows at most three placement attempts; each call to placeCraftingTable counts,
				// even when no spot was found.
				if (tablePlaceAttempts >= 3) {
					return giveUp(context);
				}
				statusText = "Placing a crafting table";
				return placeCraftingTable(context);
			}
			// false limits the search to 2x2 recipes, because the table has to be crafted in the
			// inventory grid.
			RecipeDisplayEntry tableRecipe = findRecipe(context, item -> item == Items.CRAFTING_TABLE, false);
			if (tableRecipe == null) {
				if (!triedUnlock) {
					triedUnlock = true;
					// Unlocks both the table and the goal, because triedUnlock is shared and this
					// is the only chance.
					unlockRecipes(context, item -> item == Items.CRAFTING_TABLE || itemFilter.test(item));
					cooldownTicks = 10;
					return true;
				}
				return giveUp(context);
			}
			// Crafting the table itself — at the inventory menu only
			if (context.player.containerMenu != context.player.inventoryMenu) {
				context.player.closeContainer();
				cooldownTicks = 2;
				return true;
			}
			MineControl.LOGGER.info("[bot] crafting a crafting table");
			context.minecraft.gameMode.handlePlaceRecipe(context.player.inventoryMenu.containerId, tableRecipe.id(), false);
			// The table is collected by the pendingEntry step in tick like any other craft, and it
			// also counts toward failedAttempts.
			pendingEntry = tableRecipe;
			cooldownTicks = 3;
			return true;
		}

		/** Moves the crafting table item to the hotbar and right-clicks it onto a solid block nearby. */
		private boolean placeCraftingTable(BotController.Context context) {
			// Counted before the search, so attempts that find no valid spot still reach the limit
			// of three.
			tablePlaceAttempts++;
			Inventory inv = context.player.getInventory();
			int slot = -1;
			for (int i = 0; i < 36; i++) {
				if (inv.getItem(i).is(Items.CRAFTING_TABLE)) {
					slot = i;
					break;
				}
			}
			if (slot < 0) {
				return giveUp(context);
			}
			// Selecting the returned hotbar slot puts the table in the main hand for useItemOn.
			inv.setSelectedSlot(swapToHotbar(context, slot));

			// Search around the player, front first, for a placeable spot
			Direction forward = context.player.getDirection();
			BlockPos base = context.player.blockPosition();
			List<BlockPos> candidates = new ArrayList<>();
			// 2 distances x 4 directions x 3 heights give 24 spots. Front, right, left and back at
			// distance 1 come before distance 2. At each spot, the same level is tried first, then
			// one lower, then one higher.
			for (int dist = 1; dist <= 2; dist++) {
				for (Direction dir : new Direction[]{forward, forward.getClockWise(), forward.getCounterClockWise(), forward.getOpposite()}) {
					for (int dy : new int[]{0, -1, 1}) {
						candidates.add(base.relative(dir, dist).above(dy));
					}
				}
			}
			for (BlockPos pos : candidates) {
				// Skips the two cells the player's body occupies.
				if (pos.equals(base) || pos.equals(base.above())) {
					continue;
				}
				BlockPos supportPos = pos.below();
				BlockState support = context.blockAt(supportPos);
				// The target must be replaceable, and its support must have a collision shape and
				// no fluid.
				if (!context.blockAt(pos).canBeReplaced() || !support.getFluidState().isEmpty() || support.getCollisionShape(context.level, supportPos).isEmpty()) {
					continue;
				}
				Vec3 hitPos = Vec3.atCenterOf(supportPos).add(0, 0.5, 0);
				// Spots whose support top is more than 4.2 blocks from the eye are skipped.
				if (context.player.getEyePosition().distanceTo(hitPos) > 4.2) {
					continue;
				}
				context.lookAt(hitPos, 90);
				context.minecraft.gameMode.useItemOn(context.player, InteractionHand.MAIN_HAND, new BlockHitResult(hitPos, Direction.UP, supportPos, false));
				context.player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
				// If the table does not appear, the next search clears tablePos and placedTablePos
				// drives the wait in goToCraftingTable.
				tablePos = pos;
				placedTablePos = pos;
				searchTicks = 0;
				cooldownTicks = 6;
				return true;
			}
			// No spot was found; the attempt still counts, and after three attempts
			// goToCraftingTable gives up.
			return true;
		}

		private boolean hasNewItems(BotController.Context context) {
			// Always false in betterment mode, because there is no name.
			return recipeName != null && countInventoryItems(context.player, itemFilter) > initialCraftedCount;
		}

		private boolean giveUp(BotController.Context context) {
			// Closes any non-inventory container, and also closes the inventory menu after a
			// craft. It always returns false, so callers can return it directly as the end signal.
			if (context.player.containerMenu != context.player.inventoryMenu || craftedCount > 0) {
				context.player.closeContainer();
			}
			return false;
		}

		@Override
		public void cancel(BotController.Context context) {
			// Only containers other than the inventory menu are closed.
			if (context.player.containerMenu != context.player.inventoryMenu) {
				context.player.closeContainer();
			}
		}

		@Override
		public String describe() {
			// The status text follows the task through its phases; betterment mode keeps
			// "Crafting" until it walks to or places a table.
			return statusText;
		}
	}
}
