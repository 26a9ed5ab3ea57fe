/*
 * Builds an event field by field from one JSON object, so a missing or malformed field never stops
 * the rest from being read. Text fields that are absent, JSON null, objects or arrays come back as
 * null; streak and amount fall back to 0.
 */
package stream.landmark.minecontrol.snapshot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** One event from the bridge stream or the backfill: a redeem, a chat line or a mine join. */
public final class ChatEvent {
    public String id;
    public String type;
    public String slug;
    public String user;
    public String message;
    public String text;
    public String reward;
    public int streak;
    public double amount;

    public static ChatEvent fromJson(JsonObject o) {
        ChatEvent ev = new ChatEvent();
        ev.id = str(o, "id");
        ev.type = str(o, "type");
        ev.slug = str(o, "slug");
        ev.user = str(o, "user");
        ev.message = str(o, "message");
        ev.text = str(o, "text");
        ev.reward = str(o, "reward");
        // A string primitive that is not a number makes getAsInt throw, so one such streak fails
        // the whole parse.
        ev.streak = o.has("streak") && o.get("streak").isJsonPrimitive() ? o.get("streak").getAsInt() : 0;
        ev.amount = o.has("amount") && o.get("amount").isJsonPrimitive() ? o.get("amount").getAsDouble() : 0.0;
        return ev;
    }

    /**
     * Numbers and booleans come back as their text; JSON null is not a primitive, so it gives
     * null.
     */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }
}
