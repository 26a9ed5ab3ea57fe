/* Stand-in for Minecraft's Resource: a plain replacement holding only what MineControl calls. */
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

@FunctionalInterface
public interface Resource {
    InputStream open() throws IOException;
}
