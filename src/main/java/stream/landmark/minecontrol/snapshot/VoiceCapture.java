/*
 * Holds microphone settings and live level state as volatile statics, which the settings screen
 * reads each frame and writes from its controls; the capture methods have empty bodies.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.List;

/** Microphone capture settings and live state; capture itself does nothing here. */
public final class VoiceCapture
{
    /**
     * Only holds statics; never instantiated.
     */
    private VoiceCapture() {}

    /** Capture format: 16 kHz, 16-bit, mono, signed, little-endian PCM. */
    public static final javax.sound.sampled.AudioFormat audioFormat =
            new javax.sound.sampled.AudioFormat(16000.0f, 16, 1, true, false);

    /** Selected microphone name; empty means the system default. */
    public static volatile String micName = "";
    /** Mic volume multiplier. */
    public static volatile float micGain = 1.0f;
    /** Level in dB at which speech starts. */
    public static volatile float speechThresholdDb = -42.0f;
    /** Live mic level in dB for the setup meter. */
    public static volatile float levelDb = -90.0f;
    /** True while speech is being heard. */
    public static volatile boolean speaking = false;
    /** Status text shown under the setup meter. */
    public static volatile String heardText = "";

    /**
     * Always returns an empty list, so the settings screen disables its mic button and shows the
     * system default.
     */
    public static List<String> listMicrophones() { return List.of(); }

    /** Does nothing. */
    public static synchronized void startCapture(boolean voiceControlActive, java.util.function.BiConsumer<byte[], Boolean> onAudio) {}

    /** Does nothing. */
    public static synchronized void restartCapture() {}
}
