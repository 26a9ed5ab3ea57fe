/* Stand-in for Minecraft's AudioStream: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.sounds;

import java.io.IOException;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public interface AudioStream extends java.io.Closeable {
    AudioFormat getFormat();

    ByteBuffer read(int maxBytes) throws IOException;
}
