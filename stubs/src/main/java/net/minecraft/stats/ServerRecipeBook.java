/* Stand-in for Minecraft's ServerRecipeBook: a plain replacement holding only what MineControl calls. */
package net.minecraft.stats;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceKey;

/** The ids of the recipes a player has unlocked. */
public class ServerRecipeBook {
    private final Set<ResourceKey<?>> known = new HashSet<>();

    public boolean contains(ResourceKey<?> id) { return known.contains(id); }
    public void add(ResourceKey<?> id) { known.add(id); }
}
