/* Stand-in for Minecraft's IntegratedServer: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.world.level.storage.WorldData;

public class IntegratedServer extends net.minecraft.server.MinecraftServer {
    public IntegratedServer(Path worldPath, WorldData worldData) {
        super(worldPath, worldData);
    }
}
