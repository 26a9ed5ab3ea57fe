/* Stand-in for Minecraft's SelectWorldScreen: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelSummary;

/** One "Play <name>" and one "Delete <name>" button per world, then "Cancel". */
public class SelectWorldScreen extends Screen {
    private final Screen lastScreen;

    public SelectWorldScreen(Screen lastScreen) {
        super(Component.literal("Select World"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        int y = 32;
        for (LevelSummary summary : minecraft.getLevelSource().findLevelCandidates()) {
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
