/* Stand-in for Minecraft's WorldSelectionList: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.level.storage.LevelSummary;

public class WorldSelectionList {
    public static class WorldListEntry {
        private final Screen screen;
        private final LevelSummary summary;

        public WorldListEntry(Screen screen, LevelSummary summary) {
            this.screen = screen;
            this.summary = summary;
        }

        public LevelSummary getLevelSummary() { return summary; }

        public void joinWorld() {
            Minecraft.getInstance().createWorldOpenFlows().openWorld(summary.getLevelId(), () -> Minecraft.getInstance().setScreenAndShow(screen));
        }

        /**
         * Deletes at once; the game's entry first shows a confirmation screen.
         */
        public void deleteWorld() {
            WorldOpenFlows.WORLDS.remove(summary.getLevelId());
            Minecraft.getInstance().getLevelSource().deleteLevel(summary.getLevelId());
            Minecraft.getInstance().setScreenAndShow(screen);
        }
    }
}
