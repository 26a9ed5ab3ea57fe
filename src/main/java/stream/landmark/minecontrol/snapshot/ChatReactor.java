package stream.landmark.minecontrol.snapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;

import stream.landmark.minecontrol.MineControl;
import stream.landmark.minecontrol.StringDecoder;

/**
 * Reacts to viewer chat.
 *
 * <p>A direct command from chat is handed to the bot controller with its
 * reply line. Other chat sways the bot's action category weights toward what
 * was asked; those weights decay away over a few seconds rather than holding.
 */
public final class ChatReactor {
    private ChatReactor() {}

    /**
     * Chat is handled on one background thread, in order. We keep only the
     * newest message (a ref) and drain it in a loop, so chat keeps flowing
     * even when handling a message takes a while.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "minecontrol-voices");
        t.setDaemon(true);
        return t;
    });
    private static final AtomicReference<String[]> pending = new AtomicReference<>(); // [user, message]
    private static volatile boolean draining = false;

    /**
     * A chat-driven aim: a yaw plus pitch and whether to hop.
     *
     * @param yaw yaw toward the subject
     * @param pitch camera pitch
     * @param hop set when the viewer asked to hop
     */
    public record Look(float yaw, float pitch, boolean hop) {}

    /** The current chat-driven aim; null when there is none. */
    public static final AtomicReference<Look> look = new AtomicReference<>(null);

    /** Number of chat messages handled since the last reset. */
    public static volatile int requestCount = 0;

    /** Resets the handled-message count. */
    public static void resetRequestCount() { requestCount = 0; }

    /** Set once chat has swayed the action weights. */
    public static volatile boolean talking = false;

    /**
     * Reacts to one chat message. Empty messages, messages outside AI mode or
     * before the AI is ready, and messages from two reserved names are
     * ignored. Only the newest message is kept; the worker is started if it
     * is not already draining. See {@link #speakLine} for how a message is
     * handled.
     *
     * @param user the viewer's name
     * @param text the chat message
     */
    public static void onChat(String user, String text) {
        if (text == null || text.isBlank()) return;
        if (BotController.getMode() != BotController.BotMode.AI) return;
        if (AiService.getState() != AiService.Status.READY) return;
        String spokenUser = user != null ? user : "chat";
        if (spokenUser.equalsIgnoreCase(StringDecoder.decode("")) || spokenUser.equalsIgnoreCase(StringDecoder.decode(""))) return;
        // Keep only the newest chat message; it is processed asynchronously.
        pending.set(new String[]{spokenUser, text.length() > 160 ? text.substring(0, 160) : text});
        if (draining) return; // the running drain picks it up
        draining = true;
        worker.submit(ChatReactor::drainPending);
    }

    /** Handles the newest queued message, then re-drains if chat arrived meanwhile. */
    private static void drainPending() {
        try {
            String[] latest;
            while ((latest = pending.getAndSet(null)) != null) {
                speakLine(latest[0], latest[1]);
            }
        } finally {
            draining = false;
            // A message arrived between the last poll and the flag dropping; don't strand it.
            if (pending.get() != null && !draining) {
                draining = true;
                worker.submit(ChatReactor::drainPending);
            }
        }
    }

    private static void speakLine(String user, String text) {
        requestCount++;
        // Refresh the look snapshot for the new chat message.
        try {
            Minecraft mc = Minecraft.getInstance();
            LookSnapshot.latest = mc.submit(() -> LookSnapshot.scan(mc)).get(1, TimeUnit.SECONDS);
        } catch (Throwable ignored) {}
        VoiceCommands.ParseResult r = VoiceCommands.parseUtterance(text);
        if (r == null) return;
        // A direct command goes to the bot; other chat only sways the weights.
        if (!r.getLine().isEmpty()) {
            BotController.queueChat(r.getLine(), user);
            Narrator.recordChat(user, text, r.getPlan());
            MineControl.LOGGER.info("", user, text, r.getLine());
            return;
        }
        Narrator.recordChat(user, text, null);
        // Sway the category weights toward the parsed actions.
        VoiceCommands.Snapshot snap = r.getFirst();
        if (snap != null) {
            synchronized (weights) {
                decayWeights();
                for (int i = 0; i < snap.getKeys().length; i++) {
                    String cat = ACTION_CATEGORIES.get(snap.getKeys()[i]);
                    if (cat != null) weights.merge(cat, (double) snap.getProbs()[i] * WEIGHT_PER_ACTION,
                            (a, b) -> Math.min(WEIGHT_CAP, a + b));
                }
            }
            talking = true;
        }
        MineControl.LOGGER.info("[bot] chat {}: \"{}\" (talk)", user, text);
    }

    /** Category weights swayed by chat; they decay over time. */
    private static final Map<String, Double> weights = new HashMap<>();
    private static long lastDecayMillis = 0;
    private static final double DECAY_HALF_LIFE_MS = 6000.0; // half-life of a sway
    private static final double WEIGHT_PER_ACTION = 0.6;    // per unit of action probability
    private static final double WEIGHT_CAP = 0.8;

    /** Adds the decayed chat weights into the given category scores. */
    public static void addWeightsTo(Map<String, Double> targets) {
        synchronized (weights) {
            decayWeights();
            for (Map.Entry<String, Double> e : weights.entrySet()) {
                targets.merge(e.getKey(), e.getValue(), Double::sum);
            }
        }
    }

    /** Clears the chat weights, the aim and the handled-message count. */
    public static void reset() {
        synchronized (weights) {
            weights.clear();
        }
        look.set(null);
        requestCount = 0;
    }

    private static void decayWeights() {
        long now = System.currentTimeMillis();
        if (lastDecayMillis > 0) {
            double factor = Math.pow(0.5, (now - lastDecayMillis) / DECAY_HALF_LIFE_MS);
            weights.replaceAll((k, v) -> v * factor);
            weights.values().removeIf(v -> v < 0.01);
        }
        lastDecayMillis = now;
    }

    /** Maps a parsed action key onto a weight category. */
    private static final Map<String, String> ACTION_CATEGORIES = java.util.stream.Stream.of(
        Map.entry("mine", "mine"),
        Map.entry("fight", "fight"),
        Map.entry("flee", "flee"),
        Map.entry("", ""),
        Map.entry("pick_up", "pick_up"),
        Map.entry("build_escape", "build_escape"),
        Map.entry("", ""),
        Map.entry("use", ""),
        Map.entry("explore", "explore"),
        Map.entry("move_forward", "explore"),
        Map.entry("sprint", "explore"),
        Map.entry("climb", "explore"),
        Map.entry("swim", "explore"),
        Map.entry("stop", "idle"),
        Map.entry("look_up", "look_around"),
        Map.entry("look_down", "look_around"),
        Map.entry("turn_around", "look_around")
    ).collect(java.util.stream.Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a));
}
