/* Stand-in for Minecraft's SelectWorldScreen: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.gui.screens.worldselection;

import java.util.Comparator;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.LevelSummary;

/** One "Play <name>" and one "Delete <name>" button per world, newest first, then "Cancel". */
public class SelectWorldScreen extends Screen {
    private final Screen lastScreen;

    public SelectWorldScreen(Screen lastScreen) {
        super(Component.literal("Select World"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        int y = 32;
        LevelStorageSource source = minecraft.getLevelSource();
        // join waits for the summaries here, while the game's list loads them in the background.
        List<LevelSummary> levels = source.loadLevelSummaries(source.findLevelCandidates()).join().stream()
                .sorted(Comparator.comparingLong(LevelSummary::getLastPlayed).reversed()).toList();
        // These buttons take the place of the game's scrolling list; its search box and Create New
        // World button are absent.
        for (LevelSummary summary : levels) {
            WorldSelectionList.WorldListEntry entry = new WorldSelectionList.WorldListEntry(this, summary);
            addRenderableWidget(Button.builder(Component.literal("Play " + summary.getLevelName()), b -> entry.joinWorld())
                    .bounds(width / 2 - 154, y, 150, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Delete " + summary.getLevelName()), b -> entry.deleteWorld())
                    .bounds(width / 2 + 4, y, 150, 20).build());
            y += 24;
        }
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(width / 2 - 100, height - 28, 200, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(lastScreen);
    }
}
