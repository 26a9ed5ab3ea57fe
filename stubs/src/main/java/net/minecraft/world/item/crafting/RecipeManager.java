/* Stand-in for Minecraft's RecipeManager: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;

/** The crafting recipes of the stand-in game: planks, sticks, the table and wooden and stone tools. */
public class RecipeManager {
    /**
     * Builds a fixed recipe list in the constructor instead of loading recipes from data: oak
     * planks, sticks, the crafting table and wooden and stone tools. A shaped display holds only
     * its size. Ingredients list only the filled cells, not one entry per grid slot as in the
     * game.
     */
    private static final ResourceKey<Registry<RecipeDisplayEntry>> RECIPE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("recipe"));
    private final List<RecipeHolder<RecipeDisplayEntry>> recipes = new ArrayList<>();

    public RecipeManager() {
        Ingredient log = Ingredient.of(Items.OAK_LOG), plank = Ingredient.of(Items.OAK_PLANKS);
        Ingredient stick = Ingredient.of(Items.STICK), stone = Ingredient.of(Items.COBBLESTONE);
        add("oak_planks", new ShapelessCraftingRecipeDisplay(List.of(log)), Items.OAK_PLANKS, 4, log);
        add("stick", new ShapedCraftingRecipeDisplay(1, 2), Items.STICK, 4, plank, plank);
        add("crafting_table", new ShapedCraftingRecipeDisplay(2, 2), Items.CRAFTING_TABLE, 1, plank, plank, plank, plank);
        tools("wooden", plank, stick);
        tools("stone", stone, stick);
    }

    private void tools(String material, Ingredient head, Ingredient stick) {
        add(material + "_pickaxe", new ShapedCraftingRecipeDisplay(3, 3), null, 1, head, head, head, stick, stick);
        add(material + "_axe", new ShapedCraftingRecipeDisplay(2, 3), null, 1, head, head, head, stick, stick);
        add(material + "_shovel", new ShapedCraftingRecipeDisplay(1, 3), null, 1, head, stick, stick);
        add(material + "_hoe", new ShapedCraftingRecipeDisplay(2, 3), null, 1, head, head, stick, stick);
    }

    private void add(String name, RecipeDisplay display, Item result, int count, Ingredient... needs) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Item item = result != null ? result : BuiltInRegistries.ITEM.getValue(id);
        RecipeDisplayEntry entry = new RecipeDisplayEntry(new RecipeDisplayId(recipes.size()), display, Optional.of(List.of(needs)), new ItemStack(item, count));
        recipes.add(new RecipeHolder<>(ResourceKey.create(RECIPE, id), entry));
    }

    public List<RecipeHolder<RecipeDisplayEntry>> getRecipes() { return recipes; }

    public void listDisplaysForRecipe(ResourceKey<?> id, Consumer<RecipeDisplayEntry> action) {
        for (RecipeHolder<RecipeDisplayEntry> r : recipes) if (r.id().equals(id)) action.accept(r.value());
    }

    public RecipeDisplayEntry getRecipeFromDisplay(RecipeDisplayId id) { return recipes.get(id.index()).value(); }
}
