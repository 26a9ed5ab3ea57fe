/*
 * Runs a game bot from the client tick and manages who gets to run it. request() starts a run,
 * extends a running one, or queues it, and stop()/resume() suspend the queue for an AI run with no
 * time limit. onClientTick is the per-tick entry point. While a run is live it reads voice commands or
 * chat asks, chooses goals through GoalRules and GoalFactory, drives the current Task, and writes
 * the resulting key state through Controls. While off it calls tick(), which starts queued
 * requests once AiService reports READY. All state is static and shared with the goal classes,
 * Narrator and ChatReactor. The request-handling methods are synchronized on the class; the tick
 * code reads volatile fields directly.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import stream.landmark.minecontrol.MineControl;
import stream.landmark.minecontrol.snapshot.AiService.Status;

/**
 * Runs the bot every client tick: queues requests, picks and drives goals,
 * and hands the current status to the narrator.
 */
public final class BotController {
    /**
     * Never instantiated: every field and method is static, so there is exactly one bot per
     * client.
     */
    private BotController() {}

    public enum BotMode { OFF, VOICE, AI }

    /**
     * Mode as last set by begin(). getMode() reports OFF instead once expiresAt has passed, unless
     * a stop() run is active.
     */
    private static volatile BotMode mode = BotMode.OFF;
    /**
     * Wall-clock deadline of the current run in milliseconds. A value of 0 makes getMode() report
     * OFF at once, and stop() sets it to Long.MAX_VALUE.
     */
    private static volatile long expiresAt = 0L;
    /**
     * Requester of the current run. begin() turns a null name into the empty string.
     */
    private static volatile String user = "";
    /** Passed on to the goal rules and the narrator. */
    private static volatile boolean challenge = true;
    /** Requests from several people, played one after another. */
    private static final ArrayDeque<Object[]> pendingRequests = new ArrayDeque<>();

    /** Read-only snapshot of a queued request. */
    public record QueuedRequest(boolean voice, String who, int seconds) {
        /**
         * Bean-style getters next to the record's own accessors; each returns the same component.
         */
        public boolean isVoice() {
            return voice;
        }

        public String getWho() {
            return who;
        }

        public int getSeconds() {
            return seconds;
        }
    }

    /** @return the pending requests in order. */
    public static synchronized List<QueuedRequest> getQueued() {
        // Queue entries are untyped arrays laid out as {BotMode, who, seconds, challenge}. Only
        // the first three are read here. Copies are built under the class lock, so callers never
        // touch the live deque.
        List<QueuedRequest> out = new ArrayList<>();
        for (Object[] r : pendingRequests) {
            out.add(new QueuedRequest(r[0] == BotMode.VOICE, (String) r[1], (Integer) r[2]));
        }

        return out;
    }

    /** @return the request that is loading right now, or null. */
    public static synchronized QueuedRequest getCurrent() {
        // A single read of the field; null means no request is waiting on the model.
        Object[] c = startingRequest;

        return c == null ? null : new QueuedRequest(c[0] == BotMode.VOICE, (String) c[1], (Integer) c[2]);
    }

    /** Voice commands said by the player, waiting to be acted on. */
    private static final ConcurrentLinkedQueue<String> pendingVoice = new ConcurrentLinkedQueue<>();
    /** Chat asks from viewers, as {text, who}, waiting their turn to be done by the AI. */
    private static final ConcurrentLinkedQueue<String[]> pendingChat = new ConcurrentLinkedQueue<>();
    /** The goal a chat ask started, while it runs. */
    private static Task chatTask = null;
    /** When the asked goal is given up. */
    private static long chatDeadline = 0L;
    /** The name of the viewer who asked, shown before the goal's status. */
    private static String chatWho = "";
    /** A chat goal is given up after this long without it coming done. */
    private static final long CHAT_TIMEOUT_MS = 10_000L;
    /** The end of the last raw transcript heard, at most 60 characters. */
    public static volatile String heard = "";
    /** What the bot is doing right now. */
    public static volatile String status = "";
    public static volatile boolean idle = false;

    public static boolean isChallenge() {
        return challenge;
    }

    /**
     * @return blocks broken so far.
     */
    public static int getMinedCount() {
        // Reports GoalFactory.blocksBroken as it stands; the goal classes keep that count.
        return GoalFactory.blocksBroken;
    }

    /** True while the bot runs without a time limit after stop(). */
    private static volatile boolean stopped = false;

    public static boolean isStopped() {
        return stopped;
    }

    /**
     * Expiry is checked on every read, and nothing resets the mode field when time runs out.
     * Callers must go through this method rather than the field. During a stop() run the deadline
     * is ignored.
     */
    public static BotMode getMode() {
        if (!stopped && System.currentTimeMillis() >= expiresAt) return BotMode.OFF;

        return mode;
    }

    public static boolean isActive() {
        return getMode() != BotMode.OFF;
    }

    /**
     * A stop() run has no limit, so it reports 0 rather than the distance to Long.MAX_VALUE.
     * Example: a deadline 12,000 ms ahead gives 12000.
     */
    public static long remainingMs() {
        if (getMode() == BotMode.OFF || stopped) return 0L;

        return Math.max(0L, expiresAt - System.currentTimeMillis());
    }

    public static String getUser() {
        return user;
    }

    /** Result of a start request. */
    public enum StartStatus { STARTED, ADDED, WAITING, QUEUED }

    /**
     * Asks for the bot, or adds time to a running, waiting or queued request of the same mode.
     */
    public static synchronized StartStatus request(BotMode m, String who, int seconds, boolean chal) {
        // The same mode is already live, so both the deadline and the reported duration grow.
        // Seconds below 1 count as 1. The new requester and challenge flag are dropped. Example:
        // 30 s left plus a request for 20 leaves 50 s, and durationSec also grows by 20.
        if (m == getMode() && !stopped) {
            expiresAt += Math.max(1, seconds) * 1000L;
            durationSec += Math.max(1, seconds);

            return StartStatus.ADDED;
        }
        // The request waiting on the model gets the extra time in its seconds slot. Its requester
        // and challenge flag stay as first asked.
        Object[] c = startingRequest;
        if (c != null && c[0] == m) {
            c[2] = (Integer) c[2] + Math.max(1, seconds);

            return StartStatus.WAITING;
        }
        // Only the first queued entry of the same mode is extended, so requests of one mode pile
        // into a single entry.
        for (Object[] r : pendingRequests) {
            if (r[0] == m) {
                r[2] = (Integer) r[2] + Math.max(1, seconds);

                return StartStatus.QUEUED;
            }
        }
        // Starts directly only when nothing is live, loading or queued, so arrival order is kept.
        // Anything else goes to the back of the queue.
        if (getMode() == BotMode.OFF && startingRequest == null && pendingRequests.isEmpty()) {
            // Gives STARTED when begin() ran. It gives WAITING both when the request now waits on
            // the model and when startWhenReady dropped it because the local AI isn't running.
            return startWhenReady(new Object[]{m, who, seconds, chal}) ? StartStatus.STARTED : StartStatus.WAITING;
        }
        pendingRequests.add(new Object[]{m, who, seconds, chal});

        return StartStatus.QUEUED;
    }

    /**
     * Puts the running request back at the front of the queue and runs the AI without a time limit
     * until resume().
     */
    public static synchronized void stop(boolean chal) {
        // The interrupted run is saved at the queue head with its remaining whole seconds (at
        // least 5), its requester and its challenge flag, so it plays first after resume().
        // Example: 42,700 ms left is saved as 42 seconds. A run that is itself a stop() run is not
        // saved again.
        BotMode running = getMode();
        if (running != BotMode.OFF && !stopped) {
            int remain = (int) Math.max(5, (expiresAt - System.currentTimeMillis()) / 1000L);
            pendingRequests.addFirst(new Object[]{running, user, remain, challenge});
        }
        expiresAt = 0L;
        // begin() clears goals, queues and status for an AI run with no requester. Its 60-second
        // deadline is replaced right after.
        begin(BotMode.AI, "", 60, chal);
        // Set after begin(), together with the Long.MAX_VALUE deadline, so getMode() keeps
        // reporting AI until resume().
        stopped = true;
        expiresAt = Long.MAX_VALUE;
    }

    /** Ends the run stop() began, so the queue moves on. */
    public static synchronized void resume() {
        // Zeroing the deadline makes getMode() report OFF at once. The next onClientTick then releases
        // the controls, and tick() polls the saved request from the queue head.
        if (!stopped) return;
        stopped = false;
        expiresAt = 0L;
    }

    /** A request waiting for the local AI to become ready. */
    private static volatile Object[] startingRequest = null;
    /**
     * In-game time spent waiting for the model. tick() adds to it with each step capped at one
     * second.
     */
    private static long waitedMs = 0L;
    /**
     * Time of the previous tick() while a request waits, used to measure the step to add.
     */
    private static long lastTickMs = 0L;
    /**
     * AiService.getQueueSize() when the wait began. A FAILED state counts as final only once the
     * queue size has risen above it.
     */
    private static int retryBaseline = 0;
    /** The last message about a request that didn't start. */
    public static volatile String lastMessage = "";
    private static volatile long lastMessageMs = 0L;
    /** How long a request waits in game for the local AI before it is given up. */
    private static final long WAIT_LIMIT_MS = 180_000L;

    public static boolean hasStartingRequest() {
        return startingRequest != null;
    }

    /** Starts now if the model is ready, otherwise restarts the local AI in the background and waits for it. */
    private static boolean startWhenReady(Object[] s) {
        // Called with the class lock held, from request() or tick(). The array layout is {mode,
        // who, seconds, challenge}.
        Status st = AiService.getState();
        if (st == Status.READY) {
            begin((BotMode) s[0], (String) s[1], (Integer) s[2], (Boolean) s[3]);

            return true;
        }
        // No running local AI: the request is dropped rather than kept, and the requester is told
        // in chat.
        if (!AiService.isRunning()) {
            lastMessage = (s[0] == BotMode.VOICE ? "Voice Control" : "Robot assistant") + " from " + s[1]
                    + " didn't start. The local AI isn't installed.";
            lastMessageMs = System.currentTimeMillis();
            MineControl.LOGGER.warn("[bot] {}", lastMessage);
            sendChat("§c" + lastMessage);

            return false;
        }
        // The wait bookkeeping is reset before the request is published in startingRequest, so
        // tick() never measures against an earlier wait.
        waitedMs = 0L;
        lastTickMs = System.currentTimeMillis();
        retryBaseline = AiService.getQueueSize();
        startingRequest = s;
        // AiService.reset runs on its own daemon thread, so the client tick never blocks on it and
        // the thread can't keep the game alive at exit.
        Thread t = new Thread(AiService::reset, "minecontrol-ai-retry");
        t.setDaemon(true);
        t.start();
        MineControl.LOGGER.info("[bot] {} from {} waits for the local AI ({})", s[0], s[1], st);

        return false;
    }

    /** Runs while the bot is off. Starts a waiting request once the model is ready, gives up if it never will be. */
    private static synchronized void tick(Minecraft mc) {
        // Only acts while off; getMode() already treats an expired run as off.
        if (getMode() != BotMode.OFF) return;
        long now = System.currentTimeMillis();
        // Both starting a queued request and counting wait time need a live, unpaused world, so
        // nothing starts or times out from a menu.
        boolean inGame = mc.player != null && mc.level != null && mc.gameMode != null && !mc.isPaused();
        Object[] s = startingRequest;
        if (s == null) {
            if (inGame) {
                // At most one queued request is taken per tick. If it must wait on the model it
                // becomes startingRequest, and later ticks follow it.
                Object[] next = pendingRequests.poll();
                if (next != null) startWhenReady(next);
            }

            return;
        }
        // The step is capped at 1 s, and lastTickMs moves even outside the game. Example:
        // returning after 30 s in the menu adds only 1000 ms.
        if (inGame) waitedMs += Math.min(1000L, now - lastTickMs);
        lastTickMs = now;
        if (!inGame) return;
        Status st = AiService.getState();
        String who = s[0] == BotMode.VOICE ? "Voice Control" : "Robot assistant";
        // Model ready: the wait is cleared first, then the run begins and a chat line announces
        // it.
        if (st == Status.READY) {
            startingRequest = null;
            begin((BotMode) s[0], (String) s[1], (Integer) s[2], (Boolean) s[3]);
            sendChat(s[0] == BotMode.VOICE ? ("§bVoice Control §7from " + s[1] + ": now. Say what to do.")
                    : ("§dRobot assistant §7from " + s[1] + ": plays now."));

            return;
        }
        // There are three ways to give up. The local AI no longer runs; it reports UNSUPPORTED, or
        // FAILED after its queue size rose past the baseline; or more than WAIT_LIMIT_MS of
        // in-game waiting passed. Example: with a baseline of 2, FAILED with a queue size of 2
        // keeps waiting, while 3 gives up.
        boolean missing = !AiService.isRunning();
        boolean died = st == Status.UNSUPPORTED
                || (st == Status.FAILED && AiService.getQueueSize() > retryBaseline);
        boolean slow = waitedMs > WAIT_LIMIT_MS;
        if (missing || died || slow) {
            startingRequest = null;
            // The reason shown is the missing AI first, then a slow start that is still STARTING,
            // and otherwise the model's own state text from statusText.
            lastMessage = who + " from " + s[1] + " didn't start. "
                    + (missing ? "The local AI isn't installed."
                    : slow && st == Status.STARTING ? "The local AI took too long to start."
                    : statusText(""));
            lastMessageMs = now;
            MineControl.LOGGER.warn("[bot] {}", lastMessage);
            sendChat("§c" + lastMessage);
        }
    }

    /** Posts one line to the player's chat feed. */
    private static void sendChat(String text) {
        // mc.execute hands the message to the client thread, so background callers may use it. The
        // player is checked when the message runs, not when it is queued.
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.player != null) mc.player.sendSystemMessage(Component.literal(text));
        });
    }

    /**
     * Length of the current run in seconds as started, plus any time added by same-mode requests;
     * 30 until the first begin().
     */
    private static int durationSec = 30;

    public static int getDuration() {
        return durationSec;
    }

    /**
     * Resets all per-run state: requester, transcript, status, both input queues, chat and current
     * tasks, Narrator and VoiceCommands. Commands or asks from an earlier run therefore never
     * carry over. The deadline counts from now with at least 5 s. Example: a request for 3 s gets
     * a 5 s run. AiService.stop() is called last.
     */
    private static void begin(BotMode m, String who, int seconds, boolean chal) {
        challenge = chal;
        user = who == null ? "" : who;
        heard = "";
        status = m == BotMode.VOICE ? "Listening" : "Starting";
        pendingVoice.clear();
        pendingChat.clear();
        chatTask = null;
        currentTask = null;
        mode = m;
        durationSec = Math.max(5, seconds);
        expiresAt = System.currentTimeMillis() + durationSec * 1000L;
        Narrator.reset(chal);
        VoiceCommands.lastSnapshot = null;
        lastTaskKind = null;
        AiService.stop();
    }

    /** Clears the request queue and any request waiting on the model. */
    public static synchronized void reset() {
        // Only the queue and loading state are dropped. A live run that is not a stop() run keeps
        // going until its deadline, because mode is left as is.
        pendingRequests.clear();
        startingRequest = null;
        stopped = false;
        expiresAt = 0L;
    }

    // While true, goals leave the held item alone. A heard voice command clears it.
    static volatile boolean chatSuppressed = false;

    /**
     * Takes a chat ask into the pending queue while the AI plays.
     * The name rides along so the status can say whose ask it is.
     */
    public static void queueChat(String text, String who) {
        // Ignored unless the AI mode is live. Before adding, the queue is trimmed to two, so at
        // most three asks wait, with the oldest dropped first. A null name is shown as "chat".
        if (text == null || text.isBlank() || getMode() != BotMode.AI) return;
        while (pendingChat.size() > 2) pendingChat.poll(); // keep only the newest asks
        pendingChat.add(new String[]{text.trim(), who == null ? "chat" : who});
    }

    /** Takes a voice command heard from the player, and the raw transcript for the stream feed. */
    public static void hear(String text, String raw) {
        // A heard command clears chatSuppressed, so goals may change the held item again. Only the
        // last 60 characters of the transcript are kept. Example: a 75-character transcript keeps
        // its characters 15 to 74.
        if (text == null || text.isBlank()) return;
        chatSuppressed = false;
        if (raw != null) heard = raw.length() > 60 ? raw.substring(raw.length() - 60) : raw;
        pendingVoice.add(text.trim());
    }

    /**
     * Mode seen by the previous onClientTick, used to notice when a run starts or ends.
     */
    private static BotMode lastMode = BotMode.OFF;
    /**
     * Hotbar slot selected when the run began, restored by resetControls; -1 when none is saved.
     */
    private static int savedSlot = -1;
    /**
     * Task driven each tick. It is replaced only after cancelTask has run on the old one.
     */
    private static Task currentTask = null;
    /**
     * Ticks left before the AI chooses its goal again; 0 forces a choice on the next eligible
     * tick.
     */
    private static int taskCooldown = 0;
    /**
     * Consecutive ticks spent out of a world during a stop() run.
     */
    private static int deadTicks = 0;
    /**
     * Consecutive ticks on the death screen during a stop() run.
     */
    private static int respawnTicks = 0;
    /**
     * When a chat look last became a TurnGoal, limiting turns to one per fifteen seconds.
     */
    private static long lastTurnMs = 0L;
    // Where the bot has been, one position every ten ticks.
    static final ArrayDeque<Vec3> positionHistory = new ArrayDeque<>();
    /**
     * Counts running ticks and sets the 10-, 40- and 100-tick periods below.
     */
    private static int tickCounter = 0;
    /**
     * Broad kind of the last task, from modeName; begin() clears it.
     */
    private static String lastTaskKind = null;

    /**
     * Groups goal classes into broad kinds, so moving between two mining goals doesn't count as a
     * change of kind. Any other goal is known by its class name.
     */
    private static String modeName(Task t) {
        if (t instanceof GoalFactory.TunnelMineGoal || t instanceof GoalFactory.MineNearestGoal
                || t instanceof GoalFactory.MineBlockGoal) return "mine";
        if (t instanceof GoalFactory.ExploreGoal) return "explore";
        if (t instanceof GoalFactory.PillarGoal || t instanceof GoalFactory.WaterClutchGoal) return "escape";

        return t.getClass().getSimpleName();
    }

    // Where the bot was and what it had broken. If neither changes for a while, the bot is stuck
    // and it falls back to wandering.
    private static Vec3 lastPos = null;
    /**
     * Value of GoalFactory.blocksBroken when lastPos was taken. A change counts as progress.
     */
    private static int lastBlocksBroken = 0;
    /**
     * When the bot was last seen making progress.
     */
    private static long stuckSinceMs = 0L;
    /**
     * When the last tick failure was logged, so failures are logged at most every five seconds.
     */
    private static long lastErrorLogMs = 0L;

    // The block this bot has been digging, and since when. A deep dig stands still by design, so
    // standing still is not a sign of trouble while it is still busy on the same block.
    private static BlockPos lastTargetPos = null;
    /**
     * When lastTargetPos was first seen.
     */
    private static long targetSinceMs = 0L;

    /** Notes the block being dug, and how long it has been dug for. */
    private static void updateTarget() {
        // Called every AI tick. The timestamp moves only when the block changes, so digging the
        // same block keeps its start time. A null block clears the target, which makes targetStale
        // false.
        BlockPos p = GoalFactory.lastMinedBlock;
        if (p == null) {
            lastTargetPos = null;
            return;
        }
        if (!p.equals(lastTargetPos)) {
            lastTargetPos = p;
            targetSinceMs = System.currentTimeMillis();
        }
    }

    /** True while the current dig target was set less than the given time ago. */
    private static boolean targetStale(long ms) {
        // True when a target exists and was first seen within the last ms milliseconds. Example: a
        // target first seen 3 s ago gives true for both 5,000 and 20,000; at 8 s it gives true
        // only for 20,000.
        return lastTargetPos != null && System.currentTimeMillis() - targetSinceMs < ms;
    }

    /** Goals that may replace a dig that is still busy. */
    private static boolean isCritical(Task t) {
        // Flee, escape, wander and eat goals. These are the only ones that can take over from a
        // tunnel or block dig whose target is recent.
        return t instanceof GoalFactory.FleeGoal || t instanceof GoalFactory.WaterClutchGoal
                || t instanceof GoalFactory.PillarGoal || t instanceof GoalFactory.WanderGoal
                || t instanceof GoalFactory.EatGoal;
    }

    /** Runs every client tick. Drives the bot while it is running. */
    public static void onClientTick(Minecraft mc) {
        // Runs every client tick whether or not the bot is live. The mode is read once, so the
        // whole tick works from one value.
        BotMode live = getMode();
        LocalPlayer player = mc.player;

        // A stop() run ends once the player has been out of a world for a while.
        if (stopped && (player == null || mc.level == null)) {
            // More than 100 consecutive ticks out of a world end the stop() run.
            if (++deadTicks > 100) resume();
        } else deadTicks = 0;

        // With no run or no world, the first such tick after a run restores keys and the selected
        // slot. Queued requests are handled by tick() only when the mode itself is off, not just
        // the world.
        if (live == BotMode.OFF || player == null || mc.level == null || mc.gameMode == null) {
            if (lastMode != BotMode.OFF) resetControls(mc);
            lastMode = BotMode.OFF;
            if (live == BotMode.OFF) tick(mc);

            return;
        }
        // The player's slot is saved on the first live tick after being off.
        if (lastMode == BotMode.OFF) savedSlot = player.getInventory().getSelectedSlot();
        lastMode = live;

        // While stopped, the chat and command keys still open the chat screen.
        boolean stoppedBed = false;
        boolean openChat = false;
        // Key presses are drained before releaseAll. Every key is then released each tick, so only
        // what Controls sets at the end of this tick is held.
        if (stopped && mc.gui.screen() == null) {
            while (mc.options.keyChat.consumeClick()) stoppedBed = true;
            while (mc.options.keyCommand.consumeClick()) openChat = true;
        }
        KeyMapping.releaseAll();
        // The command key opens chat prefilled with a slash; the chat key opens it empty.
        if (openChat) mc.setScreenAndShow(new ChatScreen("/", false));
        else if (stoppedBed) mc.setScreenAndShow(new ChatScreen("", false));

        // While stopped, the bot respawns by itself after a while on the death screen.
        if (stopped && mc.gui.screen() instanceof DeathScreen) {
            // More than 60 ticks on the death screen respawns the player and drops the task; that
            // is about three seconds at the usual 20 ticks per second.
            if (++respawnTicks > 60) {
                respawnTicks = 0;
                player.respawn();
                currentTask = null;
            }
        } else respawnTicks = 0;

        // A fresh Controls each tick, so every key stays released unless something below sets it.
        Controls controls = new Controls();
        // One position every 10 ticks, at most 30 kept. The history covers the last 300 ticks, and
        // lastPosition() returns the oldest of them.
        if (++tickCounter % 10 == 0) {
            positionHistory.addLast(player.position());
            while (positionHistory.size() > 30) positionHistory.removeFirst(); // keeps the last 30
        }
        // One Context shared by every goal, helper and check in this tick; all of them write into
        // the same Controls.
        Context ctx = new Context(mc, player, mc.level, controls);
        try {
            // Not while a crafting task is running.
            if (tickCounter % 40 == 0 && !(currentTask instanceof CraftingHelper.CraftingTask)) CraftingHelper.equipArmor(ctx);
            // Every heard command is parsed in order, and each one that parses replaces the
            // current task, so the last understood command wins. Commands that don't parse are
            // dropped.
            if (live == BotMode.VOICE) {
                String cmd;
                while ((cmd = pendingVoice.poll()) != null) {
                    Task goal = GoalFactory.parseGoal(cmd, ctx);
                    if (goal != null) {
                        cancelTask(ctx);
                        currentTask = goal;
                    }
                }
                // A task that returns false is cancelled and cleared; nothing replaces it until
                // the next command.
                if (currentTask != null && !currentTask.tick(ctx)) {
                    cancelTask(ctx);
                    currentTask = null;
                }
                // Shows the task's own description, or the model's state while nothing runs.
                status = currentTask != null ? currentTask.describe() : statusText("Listening");
            } else {
                // AI mode: reflexes from GoalRules come first, then chat asks, then the normal
                // goal choice.
                long now = System.currentTimeMillis();
                updateTarget();
                // A flagged flee ends once the player is out of lava. Its cooldown is zeroed, so a
                // new goal can be chosen in this same tick.
                if (currentTask instanceof GoalFactory.FleeGoal f
                        && f.flagged && !player.isInLava()) {
                    cancelTask(ctx);
                    currentTask = null;
                    taskCooldown = 0;
                }
                // Asked for every tick; null means no reflex is needed now.
                Task emergency = GoalRules.chooseEmergencyGoal(ctx);
                // Chat asks wait while a reflex runs or a block was targeted in the last five seconds.
                if (emergency == null && !targetStale(5_000)) {
                    String[] req;
                    // All pending asks are drained, and each one that parses replaces the one
                    // before, so the newest understood ask drives with a deadline of 10 s from
                    // now. Asks that don't parse are dropped.
                    while ((req = pendingChat.poll()) != null) {
                        Task fromChat = GoalFactory.parseGoal(req[0], ctx);
                        if (fromChat == null) continue;
                        cancelTask(ctx);
                        currentTask = fromChat;
                        chatTask = fromChat;
                        chatWho = req[1];
                        chatDeadline = now + CHAT_TIMEOUT_MS;
                        Narrator.status = "chat";
                        Narrator.reply = req[1] + " asked";
                        MineControl.LOGGER.info("[bot] chat {} -> {}", req[1], req[0]);
                    }
                }
                // While an asked goal runs, the normal goal choice waits until it is done or times out.
                final boolean chatDriving = chatTask != null && currentTask == chatTask
                        && (now < chatDeadline) && emergency == null;
                // The ask no longer drives: its deadline passed, an emergency arrived, or another
                // task replaced it. The asked task is cancelled only if it is still current, and
                // the cooldown is zeroed so the normal choice runs at once.
                if (chatTask != null && !chatDriving) {
                    if (currentTask == chatTask) {
                        cancelTask(ctx);
                        currentTask = null;
                    }
                    chatTask = null;
                    taskCooldown = 0;
                }
                if (chatDriving) {
                    // An asked task that finishes early hands control straight back to the normal
                    // choice.
                    if (!currentTask.tick(ctx)) {
                        cancelTask(ctx);
                        currentTask = null;
                        chatTask = null;
                        taskCooldown = 0;
                    }
                } else {
                // A flagged flee may replace a running flee that isn't flagged, even though both
                // are the same class.
                boolean fleeEscalate =
                        emergency instanceof GoalFactory.FleeGoal f2 && f2.flagged
                                && (!(currentTask instanceof GoalFactory.FleeGoal cf) || !cf.flagged);
                // An emergency replaces the current task only when it is of a different class or
                // the flee escalates, so a running reflex of the same class is not restarted. The
                // cooldown of 10 delays the normal choice once the emergency ends.
                if (emergency != null
                        && (currentTask == null
                        || !currentTask.getClass().equals(emergency.getClass()) || fleeEscalate)) {
                    cancelTask(ctx);
                    currentTask = emergency;
                    taskCooldown = 10;
                    Narrator.status = "reflex";
                    Narrator.reply = GoalRules.reason;
                }
                // Without an emergency, the goal is chosen when no task runs or when the cooldown
                // counts down to zero. GoalRules returning the current instance keeps it running.
                if (emergency == null && (currentTask == null || --taskCooldown <= 0)) {
                    Task next = GoalRules.chooseGoal(ctx, challenge, currentTask);
                    // A dig whose block was targeted in the last five seconds is only replaced
                    // by a critical goal.
                    boolean suppress = next != null && next != currentTask
                            && targetStale(5_000) && !isCritical(next)
                            && (currentTask instanceof GoalFactory.TunnelMineGoal
                            || currentTask instanceof GoalFactory.MineBlockGoal);
                    // A replacement is made only for a different, non-null task that isn't held
                    // back by a busy dig.
                    if (next != null && next != currentTask && !suppress) {
                        cancelTask(ctx);
                        currentTask = next;
                    }

                    // The goal is chosen again only every ten ticks.
                    taskCooldown = 10;
                }
                // The current task runs once per tick. If it ends, the cooldown is zeroed so a new
                // goal comes next tick.
                if (currentTask != null && !currentTask.tick(ctx)) {
                    cancelTask(ctx);
                    currentTask = null;
                    taskCooldown = 0;
                }
                // A look asked for by the chat reactor: big turns become a turn goal at most every
                // fifteen seconds, pitch and hops apply directly.
                ChatReactor.Look look = ChatReactor.look.getAndSet(null);
                // getAndSet(null) takes each look only once. Example: yaw 30, with no flee, no
                // recent dig target, no emergency and the last turn 20 s ago, becomes a TurnGoal.
                // Yaw 10 never turns the bot, but its pitch and hop still apply.
                if (look != null) {
                    if (Math.abs(look.yaw()) >= 25f
                            && !(currentTask instanceof GoalFactory.FleeGoal)
                            && !targetStale(5_000)
                            && System.currentTimeMillis() - lastTurnMs > 15_000L
                            && emergency == null) {
                        lastTurnMs = System.currentTimeMillis();
                        cancelTask(ctx);
                        currentTask = new GoalFactory.TurnGoal(look.yaw());
                        taskCooldown = 12;
                    }
                    if (look.pitch() != 0f) {
                        // Pitch is nudged directly and clamped to the game's range of -90 to 90.
                        player.setXRot(Mth.clamp(player.getXRot() + look.pitch(), -90f, 90f));
                    }
                    if (look.hop() && player.onGround()) controls.jump = true;
                }
                // The flag is taken once. The goal is re-chosen next tick unless a turn is
                // running, and the narrator is asked for a fresh prediction.
                if (Narrator.redemptionPending) {
                    Narrator.redemptionPending = false;
                    // Let the turn finish before the next goal takes over.
                    if (!(currentTask instanceof GoalFactory.TurnGoal)) taskCooldown = 0;
                    Narrator.predictSituation(mc, challenge, status);
                }
                // The chat reactor asks for a fresh goal choice.
                if (ChatReactor.talking) {
                    // Consumed here, so each chat reaction causes one re-choice.
                    ChatReactor.talking = false;
                    if (!(currentTask instanceof GoalFactory.TurnGoal)) taskCooldown = 0;
                }
                }
                    // Stuck detection: no movement and nothing broken for six seconds means wandering off.
                long t = System.currentTimeMillis();
                // Moving more than 0.8 blocks from the saved spot, or a change in blocksBroken,
                // resets the stuck clock and the saved spot.
                if (lastPos == null || player.position().distanceTo(lastPos) > 0.8
                        || GoalFactory.blocksBroken != lastBlocksBroken) {
                    lastPos = player.position();
                    lastBlocksBroken = GoalFactory.blocksBroken;
                    stuckSinceMs = t;
                } else if (t - stuckSinceMs > 6_000
                        // A block targeted in the last twenty seconds still counts as progress.
                        && !targetStale(20_000)
                        && !(currentTask instanceof GoalFactory.WanderGoal)
                        && !(currentTask instanceof GoalFactory.FleeGoal)
                        && !(currentTask instanceof GoalFactory.EatGoal)
                        && !(currentTask instanceof CraftingHelper.CraftingTask)) {
                    // An asked goal gets twelve seconds instead of six.
                    if (currentTask != chatTask || t - stuckSinceMs > 12_000) {
                        // The log shows how long the bot stood still, the task's description and
                        // the block position.
                        MineControl.LOGGER.info("[bot] stuck {} s as '{}' at {}, getting unstuck",
                            (t - stuckSinceMs) / 1000, currentTask == null ? "-" : currentTask.describe(),
                            player.blockPosition().toShortString());
                    // Wander replaces the task with a 50-tick cooldown, so it runs a while before
                    // the next goal choice.
                    cancelTask(ctx);
                    currentTask = new GoalFactory.WanderGoal();
                    taskCooldown = 50;
                    Narrator.reply = "stuck, trying another way";
                    stuckSinceMs = t; // not immediately again
                    }
                }
                // A chat-asked task's status is prefixed with the viewer's name.
                status = currentTask == null ? "Thinking"
                        : currentTask == chatTask ? (chatWho + ": " + currentTask.describe())
                        : currentTask.describe();
                String kind = currentTask == null ? null : modeName(currentTask);

                // A change in the broad kind of task resets ChatReactor's request count; a switch
                // between goals of the same kind doesn't.
                if (kind != null && !kind.equals(lastTaskKind)) {

                    lastTaskKind = kind;
                    ChatReactor.resetRequestCount();
                }
                // The narrator's prediction refreshes every 10 ticks with the current status.
                if (tickCounter % 10 == 0) Narrator.predictSituation(mc, challenge, status);
                
                // Narration runs only while a task exists and the model reports READY.
                if (currentTask != null && AiService.getState() == Status.READY) {
                    Narrator.narrate(status, player);
                }
            }
            // Logs what the crosshair is on, every hundred ticks.
            if (tickCounter % 100 == 0) {
                // A block hit is shown as its position and block id path; other hits show their
                // type in lower case, and no hit shows a dash.
                HitResult hr = mc.hitResult;
                String hit = hr instanceof BlockHitResult bh
                        && hr.getType() == HitResult.Type.BLOCK
                        ? bh.getBlockPos().toShortString() + " "
                        + BuiltInRegistries.BLOCK
                        .getKey(mc.level.getBlockState(bh.getBlockPos()).getBlock()).getPath()
                        : hr == null ? "-" : hr.getType().name().toLowerCase();
                MineControl.LOGGER.info("[bot] {} '{}' at {} yaw {} pitch {} | hit {} | breaking {} attack {} destroying {} | broke {}",
                        live, status, player.blockPosition().toShortString(),
                        Math.round(player.getYRot()), Math.round(player.getXRot()),
                        hit,
                        GoalFactory.lastMinedBlock == null ? "-" : GoalFactory.lastMinedBlock.toShortString(),
                        attacking, mc.gameMode.isDestroying(), GoalFactory.blocksBroken);
            }
            // Back off instead of walking into something close ahead.
            if (live == BotMode.AI && controls.forward && !player.isInLava()
                    && GoalFactory.hasObstacleAhead(ctx, 0.9)) {
                // Runs after every goal has set controls, so it overrides their forward and
                // sprint. It is skipped in lava.
                controls.forward = false;
                controls.sprint = false;
                controls.back = true;
            }
        } catch (Throwable t) {
            // A failing tick must never take the client down. It is logged at most every five
            // seconds and the current task is dropped.
            long now = System.currentTimeMillis();
            // At most one log every five seconds, so a failure repeating each tick doesn't flood
            // the log.
            if (now - lastErrorLogMs > 5_000) {
                lastErrorLogMs = now;
                MineControl.LOGGER.warn("bot move failed: {}", t.toString(), t);
            }
            // The task is dropped without cancelTask, so the next tick chooses afresh.
            currentTask = null;
        }
        // Applied after the try, even when it failed, so every key is written from this tick's
        // Controls and none stays held from an earlier tick.
        controls.applyTo(mc.options);
    }

    /** Describes the local AI's state, or returns the given text when it is ready. */
    public static String statusText(String off) {
        // READY gives back the caller's text. Other states give a fixed phrase, and DOWNLOADING
        // adds progress as a whole percent. Example: progress 0.456 shows 46%.
        Status state = AiService.getState();
        String s;
        switch (state) {
            case READY: s = off; break;
            case STARTING: s = "Starting local AI"; break;
            case DOWNLOADING:
                s = "Setting up local AI " + Math.round(AiService.getProgress() * 100.0) + "%"; break;
            case FAILED: s = "Local AI failed: " + AiService.getModelName(); break;
            case UNSUPPORTED: s = "Local AI needs Windows"; break;
            default: s = "Local AI not installed"; break;
        }
        return s;
    }

    /**
     * lastMinedBlock is cleared first, so dig-target tracking forgets the old block. Task cancel
     * and stopDestroyBlock each swallow their own errors, so one failing doesn't skip the other or
     * the replacement that follows.
     */
    private static void cancelTask(Context c) {
        GoalFactory.lastMinedBlock = null;
        if (currentTask != null) {
            try {
                currentTask.cancel(c);
            } catch (Throwable ignored) {
            }
        }
        try {
            c.minecraft.gameMode.stopDestroyBlock();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs once when a run ends. It stops digging and item use, puts back the hotbar slot saved at
     * the start when it lies in 0..8, and clears per-run display state.
     */
    private static void resetControls(Minecraft mc) {
        try {
            if (mc.player != null && mc.gameMode != null) {
                mc.gameMode.stopDestroyBlock();
                if (mc.player.isUsingItem()) mc.gameMode.releaseUsingItem(mc.player);
                if (savedSlot >= 0 && savedSlot < 9) mc.player.getInventory().setSelectedSlot(savedSlot);
            }
        } catch (Throwable ignored) {
        }
        currentTask = null;
        savedSlot = -1;
        status = "";
        heard = "";
        attacking = false;
        KeyMapping.releaseAll();
        // Releases every key the bot held, then calls KeyMapping.setAll.
        KeyMapping.setAll();
    }

    /** Whether the bot held the attack key in the last tick. */
    public static volatile boolean attacking = false;

    /** An explicit set of movement decisions for this tick. */
    static final class Controls {
        /**
         * All start false; a goal sets only the keys it wants held this tick.
         */
        boolean forward, back, left, right, jump, sprint, sneak, use, attack;

        void applyTo(Options options) {
            // Every key is written each time, so false here releases a key an earlier tick held.
            // attacking mirrors the attack flag for readers outside the tick.
            options.keyUp.setDown(forward);
            options.keyDown.setDown(back);
            options.keyLeft.setDown(left);
            options.keyRight.setDown(right);
            options.keyJump.setDown(jump);
            options.keySprint.setDown(sprint);
            options.keyShift.setDown(sneak);
            options.keyUse.setDown(use);
            options.keyAttack.setDown(attack);
            attacking = attack;
        }
    }

    /** Everything about the world and the player a goal needs to see. */
    static final class Context {
        final Minecraft minecraft;
        final LocalPlayer player;
        final Level level;
        final Controls controls;

        Context(Minecraft mc, LocalPlayer player, Level level, Controls controls) {
            this.minecraft = mc;
            this.player = player;
            this.level = level;
            this.controls = controls;
        }

        /** Smoothly turn the view toward a target. Human-speed, with a bounded step per tick. */
        boolean aimAt(float targetYaw, float targetPitch, float maxStep) {
            // The yaw gap is wrapped to -180..180, so the turn takes the short way. Each axis
            // moves at most maxStep degrees, and pitch is clamped to -90..90. The method reports
            // arrival when both gaps were under 4 degrees before this step. Example: from yaw 170
            // toward -170 the gap is 20, so with maxStep 15 the yaw becomes 185 and it reports
            // false.
            float dyaw = Mth.wrapDegrees(targetYaw - player.getYRot());
            float dpit = targetPitch - player.getXRot();
            float newYaw = player.getYRot() + Mth.clamp(dyaw, -maxStep, maxStep);
            float newPit = Mth.clamp(player.getXRot() + Mth.clamp(dpit, -maxStep, maxStep), -90f, 90f);
            player.setYRot(newYaw);
            player.setXRot(newPit);
            player.setYHeadRot(newYaw);
            return Math.abs(dyaw) < 4f && Math.abs(dpit) < 4f;
        }

        boolean lookAt(Vec3 target, float maxStep) {
            Vec3 eye = player.getEyePosition();
            double dx = target.x - eye.x, dy = target.y - eye.y, dz = target.z - eye.z;
            // Yaw from atan2(dz, dx) minus 90 follows the game's convention that yaw 0 faces +z.
            // Pitch is negative when the target is above the eye. Example: a point straight ahead
            // on +z at eye height gives yaw 0 and pitch 0.
            float yaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90f;
            float pitch = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * (180.0 / Math.PI));
            return aimAt(yaw, pitch, maxStep);
        }

        BlockState blockAt(BlockPos p) {
            return level.getBlockState(p);
        }

        boolean isLavaAt(BlockPos p) {
            return level.getFluidState(p).is(FluidTags.LAVA);
        }

        boolean isWaterAt(BlockPos p) {
            return level.getFluidState(p).is(FluidTags.WATER);
        }

        /**
         * Solid, not bedrock, and with a hardness from 0 to under 50.
         */
        boolean isMineable(BlockPos p) {
            // Air and any block holding a fluid are excluded. A negative hardness, as unbreakable
            // blocks report, or a hardness of 50 and above makes a block not mineable.
            BlockState st = blockAt(p);
            if (st.isAir() || !st.getFluidState().isEmpty()) return false;
            if (st.is(Blocks.BEDROCK)) return false;
            float hardness = st.getDestroySpeed(level, p);

            return hardness >= 0f && hardness < 50f;
        }

        /** True if any neighbouring block is lava. */
        boolean touchesLiquid(BlockPos p) {
            // Only lava is checked, on all six faces.
            for (Direction d : Direction.values()) {
                if (isLavaAt(p.relative(d))) return true;
            }

            return false;
        }

        /**
         * Moves the best item onto the hotbar and selects it. The whole inventory is searched only
         * while no container is open, otherwise just the hotbar.
         */
        boolean selectBestItem(ToDoubleFunction<ItemStack> score) {
            var inv = player.getInventory();
            // True when the open menu is the player's own inventory, meaning no container is open.
            // All 36 main slots are then searched, and otherwise only the 9 hotbar slots.
            boolean menuOpen = player.containerMenu == player.inventoryMenu;
            int best = -1;
            // Starting at 0 means only positive scores can win, so nothing is selected when no
            // item qualifies.
            double bestScore = 0.0;
            for (int i = 0; i < (menuOpen ? 36 : 9); i++) {
                ItemStack st = inv.getItem(i);
                if (st.isEmpty()) continue;
                double v = score.applyAsDouble(st);
                if (v <= 0) continue;
                // Example: two equal pickaxes scoring 4 in slots 20 and 3 give 4 and 4.000001, so
                // slot 3 wins.
                if (i < 9) v += 1e-6; // ties go to the hotbar, so no swap is needed
                if (v > bestScore) {
                    bestScore = v;
                    best = i;
                }
            }
            if (best < 0) return false;
            // swapToHotbar's result becomes the selected slot.
            inv.setSelectedSlot(CraftingHelper.swapToHotbar(this, best));

            return true;
        }

        /** Selects the item that breaks the given block fastest. */
        void selectTool(BlockState target) {
            // chatSuppressed leaves the held item alone until a voice command clears it.
            if (BotController.chatSuppressed) return;
            // Only items faster than bare hands, with a speed above 1, count, and each is scored
            // by its speed.
            selectBestItem(st -> st.getDestroySpeed(target) > 1.0f ? st.getDestroySpeed(target) : 0);
        }

        /** Selects a sword, or else an axe. */
        void selectWeapon() {
            if (BotController.chatSuppressed) return;
            selectBestItem(st -> {
                // Matched on the item's string form, so any item whose id contains "sword"
                // outranks any whose id contains "_axe".
                String id = st.getItem().toString().toLowerCase(Locale.ROOT);

                if (id.contains("sword")) return 10;
                if (id.contains("_axe")) return 8;

                return 0;
            });
        }

        boolean hasFood() {
            var inv = player.getInventory();
            // Checks all 36 main slots whether or not a container is open.
            for (int i = 0; i < 36; i++) if (inv.getItem(i).has(DataComponents.FOOD)) return true;

            return false;
        }

        boolean hasBlockItem() {
            var inv = player.getInventory();
            for (int i = 0; i < 36; i++) if (inv.getItem(i).getItem() instanceof BlockItem) return true;

            return false;
        }

        boolean hasWaterBucket() {
            var inv = player.getInventory();
            for (int i = 0; i < 36; i++) if (inv.getItem(i).is(Items.WATER_BUCKET)) return true;

            return false;
        }

        <T extends Entity> List<T> nearbyEntities(Class<T> cls, double range) {
            // The box grows by range on every side. The player and dead entities are left out, and
            // the list is sorted nearest first.
            AABB box = player.getBoundingBox().inflate(range);
            List<T> list = level.getEntitiesOfClass(cls, box, e -> e != player && e.isAlive());
            list.sort(Comparator.comparingDouble(e -> e.distanceToSqr(player)));

            return list;
        }

        /** How many blocks below the feet are free, up to max, stopping at a solid block or a fluid. */
        int airDepth(BlockPos feet, int max) {
            // Checks the blocks 1..max below the feet and stops at the first one that isn't air or
            // that holds a fluid, returning how many free blocks lay above it. Example: feet at y
            // 64, air at 63 and 62, stone at 61 gives 2.
            for (int i = 0; i < max; i++) {
                BlockState s = blockAt(feet.below(i + 1));
                if (!s.isAir() && s.getFluidState().isEmpty()) return i;

                if (!s.getFluidState().isEmpty()) return i;
            }

            return max;
        }

        /** The oldest remembered position, or null. */
        Vec3 lastPosition() {
            // The oldest of up to 30 samples, so up to about 300 ticks back.
            return BotController.positionHistory.isEmpty() ? null : BotController.positionHistory.peekFirst();
        }
    }

    /** One behaviour, driven one tick at a time. */
    interface Task {
        /** @return false once the task is finished or should be abandoned. */
        boolean tick(Context ctx);

        /**
         * No-op by default; cancelTask calls it before a task is replaced or dropped.
         */
        default void cancel(Context ctx) {
        }

        String describe();
    }

    // Shared geometry helpers used by the goal classes.

    static double horizontalDistance(Entity e, Vec3 pos) {
        // Ignores height; only x and z count.
        double dx = e.getX() - pos.x, dz = e.getZ() - pos.z;

        return Math.sqrt(dx * dx + dz * dz);
    }

    static float yawTo(Entity e, Vec3 pos) {
        double dx = pos.x - e.getX(), dz = pos.z - e.getZ();

        // Uses the same yaw convention as lookAt.
        return (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90f;
    }

    static boolean isHostile(Entity e) {
        return e instanceof Monster;
    }

    static boolean isBossType(Entity e) {
        // Compared on the registry id's path only, so the namespace is ignored.
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath();

        return id.equals("warden") || id.equals("wither") || id.equals("giant") || id.equals("ender_dragon");
    }

    static String typeName(Entity e) {
        // Keeps the text after the last dot of the type's string form and turns underscores into
        // spaces. Example: "entity.minecraft.zombie_villager" gives "zombie villager".
        String id = e.getType().toString();
        int i = id.lastIndexOf('.');

        return (i >= 0 ? id.substring(i + 1) : id).replace('_', ' ');
    }

    static boolean matchesType(Entity e, String typeFilter) {
        // A null or blank filter matches every entity. Otherwise it is a case-insensitive
        // substring match on the type's string form.
        return typeFilter == null || typeFilter.isBlank()
                || e.getType().toString().toLowerCase(Locale.ROOT)
                .contains(typeFilter.toLowerCase(Locale.ROOT));
    }

    static ThreadLocalRandom random() {
        return ThreadLocalRandom.current();
    }

    static boolean isAnimal(Entity e) {
        return e instanceof Animal;
    }

    static boolean isItemDrop(Entity e) {
        return e instanceof ItemEntity;
    }

    static boolean isCreeper(Entity e) {
        return e instanceof Creeper;
    }

    static boolean isLiving(Entity e) {
        return e instanceof LivingEntity;
    }
}
