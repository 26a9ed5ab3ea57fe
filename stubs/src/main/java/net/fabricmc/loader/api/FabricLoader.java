/* Stand-in for Fabric Loader's FabricLoader: a plain replacement holding only what MineControl calls. */
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/** The one loaded mod is the fabric.mod.json on the class path; the game dir is -Dfabric.gameDir or the working dir. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    public final JsonObject mod;

    private FabricLoader() {
        try (var in = ClassLoader.getSystemResourceAsStream("fabric.mod.json")) {
            mod = in == null ? new JsonObject() : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", "")).toAbsolutePath();
    }

    public Path getConfigDir() {
        try {
            return Files.createDirectories(getGameDir().resolve("config"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Optional<ModContainer> getModContainer(String id) {
        // Only the one mod read from the class path can be found and any other id gives empty,
        // whereas Fabric Loader looks the id up among all loaded mods, including built-in ones
        // such as minecraft and java.
        return mod.has("id") && mod.get("id").getAsString().equals(id) ? Optional.of(new ModContainer(mod.get("version").getAsString())) : Optional.empty();
    }

    public record ModContainer(String version) {
        public ModContainer getMetadata() {
            return this;
        }

        public ModContainer getVersion() {
            return this;
        }

        public String getFriendlyString() {
            return version;
        }
    }
}
