/*
 * Common-side mod entry point: on initialization it registers the skin blocks, then the custom
 * equipment items, and logs that it is waiting for the client and a world.
 */
package stream.landmark.minecontrol;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stream.landmark.minecontrol.snapshot.CustomEquipment;
import stream.landmark.minecontrol.snapshot.SkinBlocks;

public class MineControl implements ModInitializer {

    public static final String MOD_ID = "minecontrol";
    /**
     * Shared logger; the bot pause mixin also writes through it.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("MineControl");

    @Override
    public void onInitialize() {
        SkinBlocks.registerAll();
        CustomEquipment.registerItems();
        LOGGER.info("MineControl initialized (waiting for client + world)");
    }
}
