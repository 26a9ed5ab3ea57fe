/* Stand-in for Minecraft's ClientRecipeBook: a plain replacement holding only what MineControl calls. */
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.recipebook.RecipeCollection;

/** The recipes the player has unlocked, by collection; none are unlocked in the stand-in. */
public class ClientRecipeBook {
    private final List<RecipeCollection> collections = new ArrayList<>();

    public List<RecipeCollection> getCollections() { return collections; }
}
