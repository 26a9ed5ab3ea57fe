package stream.landmark.minecontrol.snapshot;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFormat;

import net.fabricmc.fabric.api.client.sound.v1.FabricSoundInstance;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import stream.landmark.minecontrol.MineControl;

/**
 * Saying a generated line out loud.
 *
 * <p>Plays the spoken WAV through MC's own sound system, not javax. It goes on
 * the VOICE channel with no distance falloff, so the line is heard clearly.
 *
 * <p>Gating is by the WAV's real duration plus a short margin; a new line or
 * {@link #stopPlayback()} cuts off any speech before it.
 */
public final class VoicePlayer {
    private VoicePlayer() {}

    /** The line being spoken right now, so a new line or a stop can cut it off. */
    private static volatile SoundInstance current;
    private static volatile long playbackEndMillis;

    /** Whether a line is still playing. Gates a new request so lines never overlap. */
    public static boolean isPlaying() {
        return System.currentTimeMillis() < playbackEndMillis;
    }

    /**
     * Plays a WAV on the game's VOICE channel, replacing any line in progress.
     * Runs on the client thread, and is a no-op for empty audio or if the clip
     * can't be read.
     *
     * @param wavBytes the RIFF/WAV bytes to play
     */
    public static void playWav(byte[] wavBytes) {
        final WavClip wav;
        try {
            wav = WavClip.parse(wavBytes);
        } catch (IOException e) {
            MineControl.LOGGER.warn("[bot] voice line unreadable: {}", e.toString());
            return;
        }
        if (wav.data().length == 0) return;
        final long durMs = (long) (wav.data().length * 1000.0 / (wav.rate() * wav.channels() * 2));
        final Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            try {
                SoundManager manager = client.getSoundManager();
                if (current != null) manager.stop(current); // a new line overrides the one in progress
                VoiceSound clip = new VoiceSound(wav);
                current = clip;
                playbackEndMillis = System.currentTimeMillis() + durMs + 150;
                manager.play(clip);
            } catch (Throwable t) {
                MineControl.LOGGER.warn("[bot] voice line did not play: {}", t.toString());
            }
        });
    }

    /** Stops the line being spoken, if any. */
    public static void stopPlayback() {
        final Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            if (current != null) {
                client.getSoundManager().stop(current);
                current = null;
            }
            playbackEndMillis = 0;
        });
    }

    /** A parsed WAV: little-endian signed 16-bit PCM. */
    record WavClip(byte[] data, int rate, int channels) {
        static WavClip parse(byte[] b) throws IOException {
            if (b.length < 12 || b[0] != 'R' || b[1] != 'I' || b[2] != 'F' || b[3] != 'F') {
                throw new IOException("not a wav");
            }
            ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            int rate = 22050;
            short channels = 1;
            short bits = 16;
            byte[] pcm = null;
            int off = 12;
            while (off + 8 <= b.length) {
                String id = new String(b, off, 4, StandardCharsets.US_ASCII);
                int size = bb.getInt(off + 4);
                int start = off + 8;
                if (size < 0 || start + size > b.length) size = b.length - start;
                if (id.equals("")) {
                    channels = bb.getShort(start + 2);
                    rate = bb.getInt(start + 4);
                    bits = bb.getShort(start + 14);
                } else if (id.equals("data")) {
                    pcm = Arrays.copyOfRange(b, start, start + size);
                }
                off = start + size + (size & 1); // chunks are word-aligned
            }
            if (pcm == null) throw new IOException("no data chunk");
            if (bits != 16) throw new IOException("expected 16-bit, got " + bits);
            return new WavClip(pcm, rate, Math.max(1, channels));
        }
    }

    /** MC SoundInstance that streams our PCM. VOICE channel, full volume, no falloff. */
    static final class VoiceSound extends AbstractSoundInstance implements FabricSoundInstance {
        private final WavClip clip;

        VoiceSound(WavClip clip) {
            super(FabricSoundInstance.EMPTY_SOUND, SoundSource.VOICE, RandomSource.create());
            this.clip = clip;
            this.relative = true;                       // follow the listener, no 3D
            this.attenuation = SoundInstance.Attenuation.NONE;
            this.volume = 1.0F;
            this.pitch = 1.0F;
        }

        @Override
        public WeighedSoundEvents getOrResolve(SoundManager manager) {
            WeighedSoundEvents events = new WeighedSoundEvents(this.getIdentifier(), null);
            events.addSound(new Sound(EMPTY_SOUND, r -> 1.0F, r -> 1.0F, 1, Sound.Type.FILE, true, false, 16));
            this.sound = events.getSound(this.random);
            return events;
        }

        @Override
        public CompletableFuture<AudioStream> getAudioStream(SoundBufferLibrary loader, Identifier id, boolean looping) {
            return CompletableFuture.completedFuture(new ClipStream(clip));
        }
    }

    /** Our wrapped AudioStream: hands the PCM over in frame-sized pieces until it runs out. */
    static final class ClipStream implements AudioStream {
        private final WavClip clip;
        private final AudioFormat format;
        private int pos;

        ClipStream(WavClip clip) {
            this.clip = clip;
            this.format = new AudioFormat(clip.rate(), 16, clip.channels(), true, false);
        }

        @Override
        public AudioFormat getFormat() {
            return this.format;
        }

        @Override
        public ByteBuffer read(int maxBytes) {
            if (pos == 0) {
                MineControl.LOGGER.info("[bot] voice line playing in game ({} ms)",
                    clip.data().length * 1000L / (clip.rate() * clip.channels() * 2L));
            }
            if (pos >= clip.data().length) return null; // end of the clip
            int frame = clip.channels() * 2;            // bytes per sample frame
            int n = Math.min(Math.max(frame, maxBytes - maxBytes % frame), clip.data().length - pos);
            ByteBuffer buf = ByteBuffer.allocateDirect(n).order(ByteOrder.LITTLE_ENDIAN);
            buf.put(clip.data(), pos, n).flip();
            pos += n;
            return buf;
        }

        @Override
        public void close() {
            // Nothing to release.
        }
    }
}
