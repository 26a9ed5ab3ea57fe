/*
 * Forwards named JSON events to one replaceable listener held in a volatile field. dispatch reads
 * the field once, drops events while no listener is set and swallows anything the listener throws.
 */
package stream.landmark.minecontrol.snapshot;

import com.google.gson.JsonObject;

import java.util.function.BiConsumer;

public final class EventBridge {
    private EventBridge() {}

    private static volatile BiConsumer<String, JsonObject> listener;

    public static void setListener(BiConsumer<String, JsonObject> l) { listener = l; }

    public static void dispatch(String eventType, JsonObject payload) {
        BiConsumer<String, JsonObject> l = listener;
        if (l == null) return;
        try {
            l.accept(eventType, payload);
        } catch (Throwable ignored) {}
    }

    /**
     * Sends "neo_result" with "success" or "fail"; the user is omitted when null or blank.
     */
    public static void reportResult(boolean success, String user) {
        JsonObject p = new JsonObject();
        p.addProperty("result", success ? "success" : "fail");
        if (user != null && !user.isBlank()) p.addProperty("user", user);
        dispatch("neo_result", p);
    }
}
