package stream.landmark.minecontrol.snapshot;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

/**
 * No-op build of the on-device model surface, for jars shipped without it.
 * Everything reports "this build does not include that" instead of doing the
 * work.
 */
public final class StubBuild {
    private StubBuild() {}

    /** Always false: this build has no model. */
    public static boolean isAvailable() { return false; }
    /** Always null: this build cannot transcribe. */
    static String transcribe(byte[] wav, String expectedLang) { return null; }
    /** Always false: this build has no model. */
    public static boolean isReady() { return false; }

    static volatile String lastError = "";

    /** The on-device model is disabled in this build. */
    public static boolean isEnabled() { return false; }
    /** The on-device model is disabled in this build. */
    public static synchronized void start() throws IOException {
        throw new IOException("not in this build");
    }
    /** No-op in this build (the model never starts). */
    public static void shutdown() {}

    /** Always null: this build cannot score, so callers use their fallback. */
    public static synchronized double[] score(String state, String tool, List<String> actions) {
        return null;
    }
    /** Always null: this build has no model, so embedding is unavailable. */
    public static synchronized float[][] embed(String lang, String kind, List<String> texts) {
        return null;
    }

    /** Always null: this build has no model to generate text. */
    static String query(JsonArray messages, double temperature, int maxTokens) {
        return null;
    }
    /** Always null: nothing is synthesized in this build. */
    public static String synthesize(String text, String speed) {
        return null;
    }

    /** No-op in this build. */
    public static void onChat(String context) {}
    static void onEvent(String text) {}

    /**
     * Reports that this build does not include the on-device AI.
     *
     * @return status info flagged as unsupported
     */
    public static JsonObject statusInfo() {
        JsonObject s = new JsonObject();
        s.addProperty("state", "unsupported");
        s.addProperty("build", "store");
        return s;
    }

    /** Always null: this build cannot recognize speech. */
    public static String recognize(byte[] wav) { return null; }

    /** Always null: this build cannot describe an image. */
    static String decode(byte[] image, String prompt) { return null; }

    /** Always null: this build cannot recognize speech. */
    public static String recognizeWithLanguage(byte[] wav, String lang) { return null; }
}
