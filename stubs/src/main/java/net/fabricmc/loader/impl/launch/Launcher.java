/* Stand-in for Fabric Loader's launcher: a plain host that starts the game and the mod named in fabric.mod.json. */
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonObject;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/** Run with -javaagent:stubs.jar so Mixin applies the mod's mixins. */
public final class Launcher {
    private static Minecraft minecraft;

    public static void main(String[] args) throws ReflectiveOperationException {
        boot().run();
    }

    /** Creates the game and runs the mod's "main" then "client" entrypoints, once; main then runs the game loop. */
    public static synchronized Minecraft boot() throws ReflectiveOperationException {
        if (minecraft != null) return minecraft;
        minecraft = new Minecraft();
        JsonObject entrypoints = FabricLoader.getInstance().mod.getAsJsonObject("entrypoints");
        for (var e : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(e.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
        }
        for (var e : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(e.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        return minecraft;
    }
}
