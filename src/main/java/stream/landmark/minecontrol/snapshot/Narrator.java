/*
 * Builds a plain-text description of the bot's surroundings from the client world, has the model
 * score it against a fixed set of situations, and turns the freshest score into an action request
 * and a spoken line. predictSituation reads the world on the calling thread, then scores on a
 * single daemon worker guarded by jevBusy and publishes the sorted result in latest.
 * situationSummary reads latest, sums probabilities per action and hands the winner to the
 * planner. narrate composes a facts line from the action, reason, goal, redemption and chat, and
 * generates a sentence on a second worker. reset starts a session; recordRedemption and recordChat
 * clear the repeat and gap checks so the next narrate call can speak at once.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Scores the bot's situation with the model, turns the scores into an action request, and
 * narrates what the bot is doing.
 */
public final class Narrator {

    /**
     * Holds only static state and methods, so no instance is ever made.
     */
    private Narrator() {}

    // --- workers ---

    private static final ExecutorService jevExecutor =
            Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "minecontrol-jev"); t.setDaemon(true); return t; });
    /**
     * Narration has its own single daemon thread, so a slow line never delays scoring, and neither
     * worker keeps the JVM alive on exit.
     */
    private static final ExecutorService narratorExecutor =
            Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "minecontrol-narrator"); t.setDaemon(true); return t; });
    /**
     * True while a scoring job is queued or running; predictSituation returns early while it is
     * set, so at most one job is pending.
     */
    private static final AtomicBoolean jevBusy = new AtomicBoolean(false);
    /**
     * True while a line is being generated; narrate drops calls rather than queueing them while it
     * is set.
     */
    private static final AtomicBoolean narrating = new AtomicBoolean(false);
    /**
     * Epoch millis of the last accepted narration; zero lets the next narrate pass the 8-second
     * gap at once.
     */
    private static long lastNarrationAt = 0L;
    /**
     * The action|why key of the last voiced facts; clearing it makes the repeat check pass.
     */
    private static String lastFactsKey = "";

    /**
     * Keeps the current action across calls to situationSummary, and is cleared by reset.
     */
    private static final ActionSelector planner = new ActionSelector();

    /** Clears all session state and sets the goal for the chosen mode. */
    public static void reset(boolean breakOnly) {
        planner.reset();
        LineGenerator.clearRecentLines();
        RobotEyes.clearDescription();
        recentBlocks.clear();
        // -1 means no baseline, so the first tracked count is taken as the start rather than
        // counted as a broken block.
        lastBlockKind = -1;
        // A zero sinceBlockChange is stamped on the first trackAction call; actionStartedAt starts
        // the dwell timer now.
        sinceBlockChange = 0; lastAction = ""; actionStartedAt = System.currentTimeMillis();
        latest = null;
        narration = "";
        lastFactsKey = "";
        status = "";
        reply = "";
        goal = breakOnly ? "Break as many blocks as I can" : "Explore, loot and stay alive";
        ChatReactor.reset();
    }

    // --- scoring ---

    public static void predictSituation(Minecraft mc, boolean breakOnly, String currentAction) {
        // Skips scoring when the model is off or a job is already in flight; compareAndSet claims
        // the slot atomically.
        if (!StubBuild.isEnabled() || !jevBusy.compareAndSet(false, true)) {
            return;
        }
        final String surroundings;
        try {
            // The mined count and action are sampled here on the calling thread, before the
            // description is built, so its progress clause includes this sample.
            trackAction(BotController.getMinedCount(), currentAction);
            surroundings = describeSurroundings(mc, breakOnly, currentAction);
        } catch (Throwable t) {
            jevBusy.set(false);
            return;
        }
        Map<String, String> options = breakOnly
                ? BotPrompts.situationsBasic : BotPrompts.situationsFull;
        String question = breakOnly
                ? "The Minecraft bot's only job is breaking blocks. What is stopping it from mining right now?"
                : "Which situation is the Minecraft bot in right now?";
        // Only the model call runs on the worker; the description, options and question are
        // captured as fixed values first.
        jevExecutor.submit(() -> {
            try {
                double[] probs = StubBuild.score(
                        surroundings, question, BotPrompts.entriesToLines(options));
                // A null result means no score, and latest keeps its previous value.
                if (probs == null) {
                    return;
                }
                List<String> names = BotPrompts.keyList(options);
                // Sorts indices rather than values so each probability stays paired with its key;
                // Arrays.sort on objects is stable, so ties keep the options' order. Example:
                // probs {0.1, 0.7, 0.2} give order {1, 2, 0}.
                Integer[] order = new Integer[probs.length];
                for (int i = 0; i < order.length; i++) {
                    order[i] = i;
                }
                java.util.Arrays.sort(order, (x, y) -> Double.compare(probs[y], probs[x]));
                String[] orderedKeys = new String[order.length];
                double[] orderedProbs = new double[order.length];
                for (int i = 0; i < order.length; i++) {
                    // Relies on keyList returning keys in the same order as the lines passed to
                    // score, since probs are indexed in that order.
                    orderedKeys[i] = names.get(order[i]);
                    orderedProbs[i] = probs[order[i]];
                }
                // Published through the volatile field, so readers on other threads see the whole
                // new Prediction.
                latest = new Prediction(orderedKeys, orderedProbs,
                        System.currentTimeMillis(), breakOnly);
            } finally {
                // Released in every case, including when score throws or returns null.
                jevBusy.set(false);
            }
        });
    }

    // --- the bet as a request ---

    /**
     * Turns the latest prediction, if fresh and for the same mode, into the action the planner
     * should run, or null when there is none. Situations map through
     * {@link BotPrompts#basicActions} / {@link BotPrompts#fullActions} onto action labels.
     */
    public static String situationSummary(boolean breakOnly, boolean canChallenge) {
        // Reads the volatile field once so every check below uses the same Prediction.
        Prediction p = latest;
        // A prediction older than 3000 ms or made in the other mode is ignored: with challenges
        // allowed there is nothing to request, otherwise the planner's current action is kept.
        if (p == null || p.isChallenge() != breakOnly
                || System.currentTimeMillis() - p.getAt() > 3000) {
            return canChallenge ? null : planner.getCurrentAction();
        }

        // Collapse situations onto actions, summing their probabilities, add the chat weights,
        // and keep the runner-up.
        Map<String, String> keyMap = breakOnly ? BotPrompts.basicActions : BotPrompts.fullActions;
        // Example: situations a 0.4 and b 0.2 both mapping to mine and c 0.3 mapping to flee give
        // mine 0.6 and flee 0.3; situations with no mapped action drop out.
        java.util.Map<String, Double> votes = new java.util.HashMap<>();
        for (int i = 0; i < p.getKeys().length; i++) {
            String action = keyMap.get(p.getKeys()[i]);
            if (action != null) {
                votes.merge(action, p.getProbs()[i], Double::sum);
            }
        }
        // Chat weights are added on top of the model's mass, so a sum can exceed 1.0.
        ChatReactor.addWeightsTo(votes);
        String top = null;
        // Starting at 0 leaves top null when no vote is above zero; equal votes go to whichever
        // entry the HashMap yields first.
        double topProb = 0;
        for (Map.Entry<String, Double> e : votes.entrySet()) {
            if (e.getValue() > topProb) {
                topProb = e.getValue();
                top = e.getKey();
            }
        }
        String runnerUp = null;
        // A runner-up must carry more than 5% of the mass, otherwise it stays null.
        double runnerUpProb = 0.05;
        for (Map.Entry<String, Double> e : votes.entrySet()) {
            if (!e.getKey().equals(top) && e.getValue() > runnerUpProb) {
                runnerUpProb = e.getValue();
                runnerUp = e.getKey();
            }
        }

        // The top action is only offered when it carries at least 30% of the mass.
        boolean gateClear = top != null && topProb >= 0.3;
        // Below the 30% gate the planner gets a null top but still sees topProb, the prediction
        // time and the runner-up; in break mode "mine" is passed as the last argument, otherwise
        // null.
        String request = planner.chooseAction(
                gateClear ? top : null, topProb, p.getAt(), System.currentTimeMillis(),
                canChallenge, runnerUp, breakOnly ? "mine" : null);
        // A null request leaves status and reply unchanged.
        if (request == null) {
            return null;
        }
        // Capped at 100% because chat weights can lift the sum above 1, e.g. 1.3 shows as "Jev
        // 100%"; clearing reply lets narrate take its reason from the prediction again.
        status = "Jev " + formatPercent(Math.min(1.0, topProb));
        reply = "";
        return request;
    }

    /** A probability as a readable percentage — e.g. 0.876 -> "88%". */
    static String formatPercent(double p) {
        // Math.round rounds halves up, so 0.125 gives 12.5 and then "13%".
        return Math.round(p * 100) + "%";
    }

    /**
     * keys and probs are sorted together, highest first, so topKey and topProb read index 0 and
     * need non-empty arrays; challenge holds the breakOnly mode the scoring ran in. The accessors
     * return the held arrays themselves, so callers share them.
     */
    public record Prediction(String[] keys, double[] probs, long at, boolean challenge) {
        public String topKey() { return keys[0]; }
        public double topProb() { return probs[0]; }
        public String[] getKeys() { return keys; }
        public double[] getProbs() { return probs; }
        public long getAt() { return at; }
        public boolean isChallenge() { return challenge; }
    }

    /**
     * Written by the scoring worker and by reset; null means no prediction yet this session.
     */
    public static volatile Prediction latest = null;

    /** The bot's goal for this run, told to the model with every line. */
    public static volatile String goal = "";

    /** Last scoring status, e.g. "Jev 88%". */
    public static volatile String status = "";

    /** When set, used as the reason given to the narrator. */
    public static volatile String reply = "";

    // --- redemption: one viewer action, surfaced as the thing to talk about this turn ---

    public record Redemption(String user, String what, long at) {
        public String getUser() { return user; }
        public String getWhat() { return what; }
        public long getAt() { return at; }
    }
    /**
     * Only the latest redemption is kept; a new one replaces it, and redemptionSummary stops
     * reporting it after 12 seconds.
     */
    public static volatile Redemption redemption = null;

    /** Set when a redemption is recorded. */
    public static volatile boolean redemptionPending = false;

    public static void recordRedemption(String user, String what) {
        // Null user or item get placeholders so the summary always reads as a full sentence.
        redemption = new Redemption(user == null ? "someone" : user, what == null ? "a Skill" : what,
                System.currentTimeMillis());
        redemptionPending = true;
        // Clearing both the facts key and the time forces the next narrate call past the repeat
        // and gap checks.
        lastFactsKey = "";
        lastNarrationAt = 0L;
    }

    // --- chat: the last message the bot read, awaiting a line ---

    public record ChatMessage(String user, String text, String doing, long at) {
        public String getUser() { return user; }
        public String getText() { return text; }
        public String getDoing() { return doing; }
        public long getAt() { return at; }
    }
    /**
     * Only the latest message is kept; narrate clears it once it has been put into a facts line.
     */
    private static volatile ChatMessage chatMessage = null;

    /** When a chat message was last voiced, so idle chatter waits before forcing a new line. */
    private static long chatAt = 0;

    /**
     * A viewer message the bot perceived. When the bot has acted on it, {@code doing} is the
     * action, and the narration names it.
     */
    public static void recordChat(String user, String text, String doing) {
        long now = System.currentTimeMillis();
        chatMessage = new ChatMessage(user == null ? "chat" : user, text, doing, now);
        // A request the bot answered is worth a line immediately; idle chatter waits for the
        // floor rather than bypassing it.
        if (doing != null || now - chatAt > 6000) {
            // Example: an idle message 4 s after the last voiced chat only replaces chatMessage;
            // at 7 s it also resets the repeat and gap checks.
            lastFactsKey = "";
            lastNarrationAt = 0L;
        }
    }

    private static String chatSummary() {
        ChatMessage c = chatMessage;
        // Messages older than 10 s are not mentioned; the text is cut to 120 characters to keep
        // the facts short.
        if (c == null || System.currentTimeMillis() - c.getAt() > 10000) {
            return "";
        }
        String text = c.getText().length() > 120 ? c.getText().substring(0, 120) : c.getText();
        return " Chat: " + c.getUser() + " said \"" + text + "\"."
                + (c.getDoing() != null
                    ? " You are doing what they asked: " + c.getDoing() + "."
                    : " Reply to them.");
    }

    private static String redemptionSummary() {
        Redemption r = redemption;
        // A redemption stays in the facts for 12 s, both here and in describeSurroundings.
        if (r == null || System.currentTimeMillis() - r.getAt() > 12000) {
            return "";
        }
        return " Just happened: " + r.getUser() + " redeemed " + r.getWhat() + ".";
    }

    /**
     * The last generated line, at most 120 characters; empty until a generation succeeds.
     */
    public static volatile String narration = "";

    /**
     * Turns the current action and its reason into one spoken sentence, skipping repeats of the
     * same facts and keeping a minimum gap between lines.
     */
    public static void narrate(String action, net.minecraft.client.player.LocalPlayer player) {
        long now = System.currentTimeMillis();

        Prediction pred = latest;
        // A set reply wins; otherwise the top situation's label, except for the two idle
        // situations, which give an empty reason.
        String why = !reply.isEmpty() ? reply
                : (pred != null && !pred.topKey().equals("nothing_keep_mining")
                        && !pred.topKey().equals("nothing_happening"))
                    ? BotPrompts.labelFor(pred.topKey())
                    : "";

        // What the facts say decides whether there is anything new to voice at all.
        String key = action + "|" + why;
        // Identical facts within 25 s are skipped; after 25 s the same facts may be voiced again.
        if (key.equals(lastFactsKey) && now - lastNarrationAt < 25000) {
            return;       // same situation: the previous sentence is still true, say nothing
        }
        // Even with new facts, lines are at least 8 s apart and only one generation runs at a
        // time. Example: new facts 5 s after the last line are dropped, not queued, and come up
        // again on a later call.
        if (now - lastNarrationAt < 8000 || !StubBuild.isReady()
                || !narrating.compareAndSet(false, true)) {
            return;
        }
        // Key and time are stamped before generation, so a line that fails still counts against
        // the repeat and gap checks.
        lastFactsKey = key;
        lastNarrationAt = now;

        String facts = "Doing: " + action.toLowerCase(java.util.Locale.ROOT)
                + (why.isEmpty() ? "" : ". Why: " + why.toLowerCase(java.util.Locale.ROOT))
                + ". Goal: " + goal.toLowerCase(java.util.Locale.ROOT) + "."
                + redemptionSummary()
                + chatSummary();
        // A chat message gets spoken once.
        if (!chatSummary().isEmpty()) {
            // Cleared on the calling thread before the worker runs; facts already holds the chat
            // text.
            chatMessage = null;
            chatAt = now;
        }

        narratorExecutor.submit(() -> {
            try {
                // LineGenerator is tried first; only a null result sends the facts to the model
                // prompt below.
                String line = LineGenerator.generate(facts);
                if (line == null) {
                    // Fall back to prompting the model directly.
                    line = StubBuild.synthesize(
                            "You are the voice of a robot playing a streamer's Minecraft character "
                            + "on a live stream. Reply with ONE short sentence, first person, "
                            + "present tense, under 14 words. Use only the facts you are given and "
                            + "no other nouns. If a viewer redeemed something or said something, "
                            + "answer that first, by name. Examples:\n"
                            + "Facts: Doing: mining. Goal: break as many blocks as I can.\n"
                            + "Line: Still digging, one block at a time.\n"
                            + "Facts: Doing: attack zombie. Why: mob attacking.\n"
                            + "Line: A zombie is on me, so I'm fighting it.\n"
                            + "Facts: Doing: mining. Just happened: Ray redeemed Lightning.\n"
                            + "Line: Thanks Ray, that lightning was loud.\n"
                            + "Facts: Doing: mining. Chat: Lee said \"go right\". "
                            + "You are doing what they asked: walking right.\n"
                            + "Line: Going right like you asked, Lee.\n"
                            + "Facts: Doing: exploring. Why: nothing to mine here.\n"
                            + "Line: Nothing to dig here, so I'm looking around.\n"
                            + "Facts: Doing: running away. Why: dangerous mob near.\n"
                            + "Line: That's too dangerous, I'm getting out of here.\n"
                            + "Facts: Doing: eating. Why: hungry.\n"
                            + "Line: Quick bite before I keep going.",
                        "Facts: " + facts + "\nLine:");
                    if (line != null) {
                        // The model's reply is cleaned, dropped when empty or when matchesFacts
                        // rejects it, and remembered only when kept.
                        line = LineGenerator.cleanLine(line);
                        if (line.isEmpty() || !LineGenerator.matchesFacts(line, facts)) {
                            line = null;
                        } else {
                            LineGenerator.rememberLine(line);
                        }
                    }
                }
                if (line != null) {
                    // Lines from either path are cut to 120 characters before being published in
                    // narration and passed to StubBuild.onChat.
                    if (line.length() > 120) {
                        line = line.substring(0, 120);
                    }
                    narration = line;
                    StubBuild.onChat(line);
                }
            } finally {
                // Released in finally so a thrown generation error doesn't block all later
                // narration.
                narrating.set(false);
            }
        });
    }


    // --- surroundings ---

    /** Recent samples of the mined count over the last ten seconds — {epochMillis, count}. */
    private static final ArrayDeque<long[]> recentBlocks = new ArrayDeque<>();
    /** Last mined count seen; -1 before the first sample. */
    private static int lastBlockKind = -1;
    /** Epoch millis the mined count last changed, and epoch millis the current action began. */
    private static long sinceBlockChange = 0, actionStartedAt = 0;
    /**
     * Lower-cased label of the current action; a change restarts actionStartedAt.
     */
    private static String lastAction = "";

    /**
     * Called with the mined count, named actionId here; a change from a known previous count
     * stamps sinceBlockChange. Each call adds a {time, count} sample and drops those older than 10
     * s, so the deque spans the last ten seconds of calls.
     */
    static void trackAction(int actionId, String label) {
        long now = System.currentTimeMillis();
        if (actionId != lastBlockKind) {
            if (lastBlockKind >= 0) {
                // Skipped on the first sample, where -1 means there is no baseline to compare
                // with.
                sinceBlockChange = now;   // a block broke
            }
            lastBlockKind = actionId;
        }
        // The first call after reset starts the dry timer now, so dry time counts from the session
        // start.
        if (sinceBlockChange == 0) {
            sinceBlockChange = now;
        }
        recentBlocks.addLast(new long[]{now, actionId});
        // Example: samples at 0, 4 and 11 s leave only 4 and 11 after the call at 11 s.
        while (!recentBlocks.isEmpty() && now - recentBlocks.peekFirst()[0] > 10000) {
            recentBlocks.removeFirst();
        }
        String normalized = label == null ? "" : label.toLowerCase(java.util.Locale.ROOT);
        if (!normalized.equals(lastAction)) {
            lastAction = normalized;
            actionStartedAt = now;
        }
    }

    /**
     * Describes the bot's situation as plain facts for the model: time of day, hazards, its own
     * condition, mobs, crosshair, progress, items, view, hotbar and current action.
     */
    static String describeSurroundings(Minecraft mc, boolean breakMode, String action) {
        // Assumes mc.player and mc.level are set; a failure anywhere in here is caught by
        // predictSituation.
        LocalPlayer player = mc.player;
        Level level = mc.level;
        StringBuilder sb = new StringBuilder();
        long now = System.currentTimeMillis();

        int health = Math.round(player.getHealth());
        int hunger = player.getFoodData().getFoodLevel();
        BlockPos feet = player.blockPosition();

        // Time of day, from dusk onward; written before the danger clauses.
        long day = level.getOverworldClockTime() % 24000;
        // The clock modulo 24000 gives the tick within the day; ticks below 12000 add nothing.
        // Example: 12500 is dusk, 20000 night, 23500 dawn.
        if (day >= 12000) {
            sb.append("It is ").append(day < 13500 ? "dusk" : day < 23000 ? "night" : "dawn")
              .append(". ");
        }

        // --- what can actually hurt it ---
        java.util.List<String> hazards = new ArrayList<>();
        // Scans a 7x4x7 box from two below the feet to one above and stops at the first lava found
        // in loop order, which is not always the nearest.
        lava: for (int dy = -2; dy <= 1; dy++) {
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    BlockPos p = feet.offset(dx, dy, dz);
                    if (level.getFluidState(p).is(FluidTags.LAVA)) {
                        // Example: lava at dx 2, dy -1, dz 2 gives round(sqrt(9)) = 3 blocks; it
                        // is called below only when dy < 0 and it is at most one block to the
                        // side.
                        int d = (int) Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz));
                        hazards.add("lava " + d + " blocks "
                                + (dy < 0 && Math.abs(dx) + Math.abs(dz) <= 1
                                   ? "below" : relativeDirection(player, Vec3.atCenterOf(p))));
                        break lava;   // one is enough
                    }
                }
            }
        }
        int drop = 0;
        // Counts air blocks straight down from the one under the feet, up to 24; drop stays 0 when
        // standing on something.
        for (int d = 1; d <= 24; d++) {
            if (!level.getBlockState(feet.below(d)).isAir()) {
                break;
            }
            drop = d;
        }
        // Only drops of six blocks or more are reported.
        if (drop >= 6) {
            hazards.add("drop of " + drop + " blocks below");
        }
        if (!hazards.isEmpty()) {
            sb.append("Danger touching the bot: ")
              .append(String.join(", ", hazards)).append(". ");
        }

        // --- the bot's own condition ---
        java.util.List<String> conditions = new ArrayList<>();
        if (player.isOnFire()) {
            conditions.add("on fire");
        }
        if (player.isUnderWater()) {
            conditions.add("underwater");
        }
        if (player.hasEffect(MobEffects.BLINDNESS) || player.hasEffect(MobEffects.DARKNESS)) {
            conditions.add("blinded");
        }
        if (player.hasEffect(MobEffects.LEVITATION)) {
            conditions.add("levitating");
        }
        if (player.isPassenger()) {
            conditions.add("riding and can't get off");
        }
        // Falling means airborne with vertical speed below -0.5 blocks per tick, so small hops are
        // not reported.
        if (!player.onGround() && player.getDeltaMovement().y < -0.5) {
            conditions.add("in the air, falling");
        }
        if (player.hurtTime > 0) {
            conditions.add("just took damage");
        }
        if (!conditions.isEmpty()) {
            sb.append("The bot is ").append(String.join(", ", conditions)).append(". ");
        }

        // --- mobs, with the ones that can kill the bot named as such ---
        java.util.List<String> attackers = new ArrayList<>();
        java.util.List<String> lethal = new ArrayList<>();
        // Monsters in a box grown 14 blocks each way; severe kinds are listed up to two at any
        // distance in that box, others only within 8 blocks and up to four.
        for (LivingEntity m : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(14), e -> e != player && e.isAlive()
                        && e instanceof net.minecraft.world.entity.monster.Monster)) {
            double dist = m.distanceTo(player);
            String kind = entityName(m);
            // Severe means a Creeper instance or one of four registry names matched exactly.
            boolean severe = m instanceof net.minecraft.world.entity.monster.Creeper
                    || kind.equals("warden") || kind.equals("wither")
                    || kind.equals("giant") || kind.equals("ender_dragon");
            String desc = kind.replace('_', ' ') + " " + (int) Math.round(dist) + " blocks "
                    + relativeDirection(player, m.position());
            if (severe) {
                if (lethal.size() < 2) {
                    lethal.add(desc);
                }
            } else if (dist <= 8 && attackers.size() < 4) {
                attackers.add(desc);
            }
        }
        java.util.List<String> creatures = new ArrayList<>();
        // Any living entity that is not a Monster, such as animals or other players, in an 8-block
        // box; only the first three returned are listed.
        for (LivingEntity m : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(8),
                e -> e != player && e.isAlive()
                        && !(e instanceof net.minecraft.world.entity.monster.Monster))) {
            if (creatures.size() >= 3) {
                break;
            }
            creatures.add(entityName(m).replace('_', ' ') + " "
                    + Math.round(m.distanceTo(player)) + " blocks "
                    + relativeDirection(player, m.position()));
        }
        for (String l : lethal) {
            sb.append("DANGER: a ").append(l).append(" and could kill the bot. ");
        }
        if (!attackers.isEmpty()) {
            // Several attackers on low health is reported as danger.
            if (health <= 8 && attackers.size() > 1) {
                // Example: health 6 with a zombie and a skeleton both close gives this DANGER
                // form; one attacker at the same health gives the plain form plus the low-health
                // line below.
                sb.append("DANGER: health is low and ")
                  .append(attackers.size()).append(" mobs are attacking: ")
                  .append(String.join(", ", attackers)).append(". ");
            } else {
                sb.append("Attacking mobs close: ").append(String.join(", ", attackers)).append(". ");
            }
        }
        if (!creatures.isEmpty()) {
            sb.append("Animals close: ").append(String.join(", ", creatures)).append(". ");
        }

        // 8 of 20 or less counts as low; health was rounded, so 7.6 shows as 8.
        if (health <= 8) {
            sb.append("Health is low (").append(health).append(" of 20). ");
        }
        boolean food = false;
        // Scans inventory slots 0 to 35, the hotbar and main storage, and stops at the first stack
        // with a food component.
        for (int i = 0; i < 36 && !food; i++) {
            food = player.getInventory().getItem(i).has(DataComponents.FOOD);
        }
        // Low hunger with no food in those slots adds nothing.
        if (hunger <= 6 && food) {
            sb.append("Hunger is low (").append(hunger).append(" of 20) and food is in the inventory. ");
        }

        // --- the crosshair: what is being interacted with ---
        HitResult hit = mc.hitResult;
        // A block result of type MISS falls through to the last branch, which reports the nearest
        // block instead.
        if (hit instanceof BlockHitResult bh && hit.getType() == HitResult.Type.BLOCK) {
            BlockState aimed = level.getBlockState(bh.getBlockPos());
            // Distance from the eyes to the block's centre, rounded to whole blocks.
            int d = (int) Math.round(Vec3.atCenterOf(bh.getBlockPos())
                    .distanceTo(player.getEyePosition()));
            sb.append("Crosshair: ").append(blockName(aimed)).append(' ').append(d)
              .append(" blocks away (block). ");
        } else if (hit instanceof EntityHitResult eh) {
            sb.append("Crosshair: ").append(entityName(eh.getEntity())).append(' ')
              .append(Math.round(eh.getEntity().distanceTo(player)))
              .append(" blocks away (entity). ");
        } else {
            sb.append("Crosshair: nothing. ");
            String near = nearestBlockDescription(level, player);
            if (near != null) {
                sb.append("Nearest block: ").append(near).append(". ");
            }
        }

        // --- has anything broken lately ---
        long dryFor = sinceBlockChange == 0 ? 0 : (now - Math.max(sinceBlockChange, actionStartedAt)) / 1000;
        // dryFor counts seconds from the later of the last count change and the action start, so
        // switching action restarts it; e.g. a break 12 s ago and an action begun 5 s ago give 5.
        // brokenRecently is the newest count minus the oldest in the window, floored at 0 if the
        // count went down.
        long brokenRecently = 0;
        if (!recentBlocks.isEmpty()) {
            brokenRecently = Math.max(0, recentBlocks.peekLast()[1] - recentBlocks.peekFirst()[1]);
        }
        // Eight or more dry seconds take priority over the recent count and are shown capped at
        // 99.
        if (dryFor >= 8) {
            sb.append("No block broken for ").append(Math.min(dryFor, 99)).append(" seconds. ");
        } else if (brokenRecently > 0) {
            sb.append("Broke ").append(brokenRecently)
              .append(brokenRecently == 1 ? " block" : " blocks")
              .append(" in the last 10 seconds. ");
        }

        // --- items lying around ---
        java.util.List<String> loot = new ArrayList<>();
        // The first five live item entities in an 8-block box, each as name and stack size, e.g.
        // "cobblestone x3".
        for (ItemEntity ie : level.getEntitiesOfClass(ItemEntity.class,
                player.getBoundingBox().inflate(8), e -> e.isAlive())) {
            if (loot.size() >= 5) {
                break;
            }
            ItemStack s = ie.getItem();
            loot.add(itemName(s) + " x" + s.getCount());
        }
        if (!loot.isEmpty()) {
            sb.append("Items on the ground: ").append(String.join(", ", loot)).append(". ");
        }

        // --- ores and chests straight ahead ---
        java.util.List<String> seen = new ArrayList<>();
        Vec3 look = player.getLookAngle();
        // Samples points 2 to 8 blocks along the look vector from the eyes, plus the blocks one
        // above and below each, stopping after three finds; names match by substring, and the same
        // name at the same step is listed once.
        for (int step = 2; step <= 8 && seen.size() < 3; step++) {
            Vec3 p = player.getEyePosition().add(look.scale(step));
            for (int dy = -1; dy <= 1 && seen.size() < 3; dy++) {
                String n = blockName(level.getBlockState(
                        BlockPos.containing(p.x, p.y + dy, p.z)));
                if (n.contains("ore") || n.contains("chest") || n.contains("diamond")) {
                    String entry = n + " at " + step + " blocks front";
                    if (!seen.contains(entry)) {
                        seen.add(entry);
                    }
                }
            }
        }
        if (!seen.isEmpty()) {
            sb.append("In view: ").append(String.join(", ", seen)).append(". ");
        }

        // --- the robot's own eyes ---
        String roboView = RobotEyes.recentDescription();
        if (!roboView.isEmpty()) {
            // Avoid a double period when the description already ends with one.
            sb.append("View: ").append(roboView).append(roboView.endsWith(".") ? " " : ". ");
        }

        // --- the hotbar ---
        java.util.List<String> carrying = new ArrayList<>();
        // Hotbar slots 0 to 8; the count is shown only above one, e.g. "torch x12".
        for (int i = 0; i < 9; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (!s.isEmpty()) {
                carrying.add(itemName(s) + (s.getCount() > 1 ? " x" + s.getCount() : ""));
            }
        }
        if (!carrying.isEmpty()) {
            sb.append("Inventory: ").append(String.join(", ", carrying)).append(". ");
        }

        // Seconds on the current action, capped at 99; the redemption clause, if still fresh, goes
        // last.
        if (action != null && !action.isBlank()) {
            sb.append("Doing: ").append(action.toLowerCase(java.util.Locale.ROOT))
              .append(" for ").append(Math.min(99, (now - actionStartedAt) / 1000)).append(" seconds.");
        }
        String red = redemptionSummary();
        if (!red.isEmpty()) {
            sb.append(red);
        }
        // trim removes the trailing space left after the last clause.
        return sb.toString().trim();
    }

    /** Nearest solid block around the bot, with its distance and direction. */
    static String nearestBlockDescription(Level level, LocalPlayer player) {
        BlockPos feet = player.blockPosition();
        Vec3 eyes = player.getEyePosition();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Scans a 17x10x17 box from 4 below to 5 above the feet, skipping air, blocks holding any
        // fluid and blocks without a collision shape; the nearest by squared distance from the
        // eyes wins, the first found on ties.
        for (BlockPos p : BlockPos.betweenClosed(feet.offset(-8, -4, -8), feet.offset(8, 5, 8))) {
            BlockState s = level.getBlockState(p);
            if (s.isAir() || !s.getFluidState().isEmpty() || s.getCollisionShape(level, p).isEmpty()) {
                continue;
            }
            double d = Vec3.atCenterOf(p).distanceToSqr(eyes);
            if (d < bestD) {
                bestD = d;
                // betweenClosed reuses one mutable position while iterating, so the winner is
                // copied with immutable().
                best = p.immutable();
            }
        }
        if (best == null) {
            return null;
        }
        // Offsets are taken from the feet while the distance is from the eyes. Example: the block
        // just under the feet has dy -1 and dx, dz 0, giving below; a block two or more above the
        // feet and at most one to the side gives above.
        int dx = best.getX() - feet.getX(), dy = best.getY() - feet.getY(), dz = best.getZ() - feet.getZ();
        String rel = dy < 0 && Math.abs(dx) + Math.abs(dz) <= 1
                ? "below" : dy >= 2 && Math.abs(dx) + Math.abs(dz) <= 1
                ? "above" : relativeDirection(player, Vec3.atCenterOf(best));
        return blockName(level.getBlockState(best)) + " "
                + (int) Math.round(Math.sqrt(bestD)) + " blocks " + rel;
    }

    /** Where a point sits relative to the way the player is facing. */
    static String relativeDirection(LocalPlayer player, Vec3 point) {
        // The angle to the point in the x/z plane is shifted by 90 degrees and the yaw so that 0
        // means straight ahead, then folded into -180..180. Example: yaw 0 and a point at +z give
        // 90 degrees and off 0, front; a point at -x gives 180 degrees and off 90, right.
        double toPoint = Math.toDegrees(Math.atan2(point.z - player.getZ(), point.x - player.getX()));
        double off = (((toPoint - 90 - player.getYRot()) % 360) + 540) % 360 - 180;
        if (Math.abs(off) <= 45) {
            return "front";
        }
        if (Math.abs(off) >= 135) {
            return "behind";
        }
        // At the boundaries exactly 45 degrees counts as front and exactly 135 as behind.
        return off > 0 ? "right" : "left";
    }

    static String blockName(BlockState s) {
        // getPath drops the namespace, so minecraft:stone gives "stone"; entityName and itemName
        // work the same way on their registries.
        return net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath();
    }

    static String entityName(Entity e) {
        return net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath();
    }

    static String itemName(ItemStack stack) {
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
    }

}
