/* Stand-in for Minecraft's ResourceManager: a plain replacement holding only what MineControl calls. */
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.Identifier;

public interface ResourceManager {
    /** The resources on the class path, under assets/<namespace>/<path>. */
    ResourceManager CLASSPATH = id -> Optional.ofNullable(ResourceManager.class.getClassLoader().getResource("assets/" + id.getNamespace() + "/" + id.getPath()))
            .map(url -> url::openStream);

    Optional<Resource> getResource(Identifier id);

    default InputStream open(Identifier id) throws IOException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString())).open();
    }
}
