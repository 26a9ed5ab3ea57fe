/*
 * Turns microphone audio into bot commands: each client tick opens or closes capture, and each
 * finished capture is transcribed on one background thread, then parsed and handed to
 * BotController.hear. Parsing lowercases the transcript and keeps only what follows the last
 * spoken correction. It then splits the line into up to five clauses, ranks each clause against
 * the intent descriptions, and reads target, count, direction, degrees, hint, item and face slots
 * from its words. Steps are joined with " ; " and actions that run together with " + ", alongside
 * a readable plan. The volatile static fields carry results between the tick thread, the
 * transcription thread and readers of lastSnapshot or lastHeard.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

public final class VoiceCommands {
    private VoiceCommands() {}

    /** Ranking of an utterance's first clause, with the plan read from the whole utterance. */
    public record Snapshot(String[] keys, double[] probs, String heard, long at, String plan, int more, double rest) {
        public String[] getKeys() { return keys; }
        public double[] getProbs() { return probs; }
        public String getHeard() { return heard; }
        public long getAt() { return at; }
        public String getPlan() { return plan; }
        public int getMore() { return more; }
        public double getRest() { return rest; }
    }

    /**
     * Replaced after every parsed transcript by handleTranscript, which runs on the
     * minecontrol-stt thread; it is volatile so readers on other threads see the new value.
     */
    public static volatile Snapshot lastSnapshot = null;
    public static volatile boolean listening = false;          // hear and log, but only act in voice mode
    /**
     * Raw transcript of the latest capture, set before parsing, so it also holds lines that
     * produce no command.
     */
    public static volatile String lastHeard = "";
    /**
     * Chooses the ranking rules that handleTranscript passes to parseSpeech; parseUtterance always
     * uses the non-fuzzy rules.
     */
    public static volatile boolean fuzzyMatching = true;
    public static volatile boolean micRequested = false;       // keeps the mic open outside both modes

    /**
     * A single daemon thread, so transcriptions run in arrival order off the game thread and never
     * keep the JVM alive.
     */
    private static final ExecutorService sttExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "minecontrol-stt");
        t.setDaemon(true);
        return t;
    });
    /**
     * Set while a non-forced transcription is queued or running; other non-forced captures are
     * dropped until it clears.
     */
    private static final AtomicBoolean transcribing = new AtomicBoolean(false);
    /**
     * Last command line sent to the bot, used to drop an immediate repeat; cleared whenever voice
     * mode is off and after any forced send.
     */
    private static volatile String lastLine = "";

    /**
     * Called every client tick to open or close the mic and to catch the moment speech begins;
     * when StoreConfig.hasStore() is true it returns without calling startCapture at all.
     */
    public static void onClientTick() {
        if (StoreConfig.hasStore()) return;
        boolean voiceMode = BotController.getMode() == BotController.BotMode.VOICE;
        // the mic stays open in voice mode, while listening, or when requested.
        VoiceCapture.startCapture(voiceMode || listening || micRequested,
                VoiceCommands::captureAndTranscribe);
        // Leaving voice mode forgets the last sent line, so the same command spoken after
        // returning is not taken as a repeat.
        if (!voiceMode) lastLine = "";
        // refresh the look-scan when speech starts, while voice mode or listening has the mic.
        boolean on = VoiceCapture.speaking;
        // Rising edge only: comparing with audioWasOn from the previous tick means one scan per
        // speech start, not one per tick while speaking. Scan failures are swallowed so the tick
        // keeps going.
        if (on && !audioWasOn && (voiceMode || listening)) {
            try { LookSnapshot.latest = LookSnapshot.scan(Minecraft.getInstance()); } catch (Throwable ignored) {}
        }
        audioWasOn = on;
    }
    /**
     * Speaking state seen on the previous tick; only onClientTick reads and writes it.
     */
    private static boolean audioWasOn = false;

    /**
     * Checks mode and AI readiness when the capture is delivered: a capture arriving after voice
     * mode and listening are both off, or before AiService is READY, is discarded untranscribed.
     */
    private static void captureAndTranscribe(byte[] wavBytes, Boolean forceSend) {
        if (BotController.getMode() != BotController.BotMode.VOICE && !listening) return;
        if (AiService.getState() != AiService.Status.READY) return;
        // one transcription at a time, unless the capture was force-sent
        if (!forceSend && !transcribing.compareAndSet(false, true)) return;

        // Forced captures bypass the gate and queue behind any running job on the single thread;
        // they never set or clear the flag.
        sttExecutor.submit(() -> {
            try {
                LookSnapshot ls = LookSnapshot.latest;                       // read once — the shared scan
                // The look summary goes to transcribe only when the scan is fresh; otherwise it
                // gets null.
                String look = ls != null && ls.isFresh() ? ls.summary() : null;
                String line = StubBuild.transcribe(wavBytes, look);
                if (line == null) return; // no transcript
                // Set before parsing, so it reflects the transcript even when parsing yields
                // nothing.
                lastHeard = line;
                handleTranscript(line, forceSend);
            } finally {
                // Only the job that claimed the gate releases it, so a forced job never clears a
                // non-forced job's claim.
                if (!forceSend) transcribing.set(false);
            }
        });
    }

    // ── heard line → bot command ────────────────────────────────────────
    //
    // The utterance is split into clauses in spoken order; each clause is ranked
    // against the intent list, mapped to actions and read for slots (target /
    // direction / count / degrees / place hint / item).

    public static String heardJson(String s) { return "{\"heard\": " + jsonString(s) + "}"; }

    /**
     * heard is the cleaned line, line the command string, plan the readable steps joined by ",
     * then ", first the first clause's ranking carrying the arrow-joined plan, and logged one
     * entry per clause.
     */
    public record ParseResult(String heard, String line, String plan, Snapshot first, List<VoiceLog.Clause> logged) {
        public String getHeard() { return heard; }
        public String getLine() { return line; }
        public String getPlan() { return plan; }
        public Snapshot getFirst() { return first; }
        public List<VoiceLog.Clause> getLogged() { return logged; }
    }

    /** Parses a transcript without fuzzy matching. */
    public static ParseResult parseUtterance(String heard) {
        // Returns null for a line that is empty after cleaning, or when no scorer gives a ranking.
        return parseSpeech(heard, false);
    }

    /**
     * The snapshot and the forced-send label are stored before the mode checks. Listening outside
     * voice mode therefore still records and labels what was heard, but nothing reaches the bot.
     */
    static void handleTranscript(String heard, boolean forceSend) {
        ParseResult r = parseSpeech(heard, fuzzyMatching);
        if (r == null) return;
        lastSnapshot = r.first();
        if (forceSend) VoiceLog.logUtterance(r.heard(), r.logged());
        if (listening && BotController.getMode() != BotController.BotMode.VOICE) return; // transcript only
        if (r.line().isEmpty()) return;

        // Two captures in a row that produce the same line send once; lastLine is updated before
        // the duplicate return so the guard keeps tracking.
        boolean duplicate = r.line().equals(lastLine);
        lastLine = forceSend ? "" : r.line(); // a forced send never blocks the next repeat
        if (duplicate) return;
        BotController.hear(r.line(), r.heard());
    }

    static ParseResult parseSpeech(String heard, boolean fuzzyMatchingEnabled) {
        // Quotes become spaces and each run of . ! ? becomes ", ", so sentences turn into clauses;
        // whitespace collapses and edge commas go. Example: "Jump. Then mine!" becomes "jump, then
        // mine" before stripCorrections.
        String line = stripCorrections(heard.toLowerCase(Locale.ROOT)
                    .replaceAll("\"", " ").replaceAll("\\s*[.!?]+\\s*", ", ").replaceAll("\\s+", " ")
                    .replaceAll("^[,\\s]+|[,\\s]+$", "").trim());
        if (line.isEmpty()) return null;
        // keys.get(i) is read as the intent scored at probs[i], so keyList and entriesToLines must
        // list the intents in the same order.
        var intents = BotPrompts.intentDescriptions;
        List<String> keys = BotPrompts.keyList(intents);
        List<String> descs = BotPrompts.entriesToLines(intents);
        List<String> acts = new ArrayList<>();
        List<List<String>> actKeys = new ArrayList<>();
        List<String> plans = new ArrayList<>();
        List<VoiceLog.Clause> clauseLog = new ArrayList<>();
        Snapshot first = null;
        // Last concrete target and its hint, carried forward so a later clause saying "it" acts on
        // the same thing.
        String prevTgt = null, prevHint = null;
        // Kept parallel to acts, actKeys and plans: per step, "1" when the step has no fixed end,
        // and the clause that opened it.
        List<String> nowFlags = new ArrayList<>();
        List<String> nowClauses = new ArrayList<>();
        for (Clause c : splitClauses(line)) {
            String clause = c.text();
            // the intent head ranks first; the /parse question is the fallback.
            double[] p = VoiceHead.score(heardJson(clause), descs);
            // The general scorer gets the clause with a fixed question when VoiceHead gives
            // nothing; if both return null the whole utterance is abandoned, even after earlier
            // clauses parsed.
            if (p == null) p = StubBuild.score(
                    heardJson(clause),
                    "What does the speaker want the Minecraft bot to do right now? Their latest words win.", descs);
            if (p == null) return null; // no ranking at all
            double[] probs = p;
            Integer[] order = new Integer[probs.length];
            for (int i = 0; i < order.length; i++) order[i] = i;
            // Indices sorted by descending probability; only the five best are kept in topKeys and
            // topProbs. Example: probs {0.1, 0.6, 0.3} give order {1, 2, 0}.
            Arrays.sort(order, (a, b) -> Double.compare(probs[b], probs[a]));
            int topN = Math.min(5, order.length);
            String[] topKeys = new String[topN];
            double[] topProbs = new double[topN];
            for (int i = 0; i < topN; i++) {
                topKeys[i] = keys.get(order[i]);
                topProbs[i] = probs[order[i]];
            }
            Slots rawSlots = extractTarget(clause);
            Slots slots = rawSlots;
            // Example: "mine the stone then place it" gives the second clause the target stone; a
            // hint spoken in that clause wins over the carried one. Only a concrete, non-"it"
            // target updates the carry.
            if ("it".equals(slots.target) && prevTgt != null) slots = slots.withTarget(prevTgt).withHint(slots.hint != null ? slots.hint : prevHint);
            if (slots.target != null && !"it".equals(slots.target)) { prevTgt = slots.target; prevHint = slots.hint; }
            // "look at the guy" means face him. Don't let ordinary mining preference hijack that speech.
            List<String> selectedActs = slots.face && slots.target != null ? new ArrayList<>(List.of("face")) : mapVerbToAction(selectActions(topKeys, topProbs, clause, fuzzyMatchingEnabled), topKeys, topProbs, clause);
            // Every ranked clause is logged, even one with no action, with its first selected
            // action or an empty string.
            clauseLog.add(new VoiceLog.Clause(clause, topKeys, topProbs, selectedActs.isEmpty() ? ""
                    : selectedActs.get(0)));
            // Only the first clause fills the snapshot; more counts ranked intents from index 4 on
            // with probability of at least 0.01, and rest sums them.
            if (first == null) {
                int more = 0; double rest = 0;
                for (int i = 4; i < order.length; i++) if (probs[order[i]] >= 0.01) { more++; rest += probs[order[i]]; }
                first = new Snapshot(topKeys, topProbs, line, System.currentTimeMillis(), "", more, rest);
            }
            // A clause with no action still fills the log and snapshot but adds no step.
            if (selectedActs.isEmpty()) continue;
            Slots sl = slots;
            int i = acts.size() - 1;
            // i is the previous step. The clause joins that step when the splitter marked it
            // together, when the two form one jump plus one movement, or when the previous step
            // needs clarification and all pairs are compatible. Example: "walk forward and jump"
            // ranked move_forward then jump merges.
            boolean together = i >= 0 && (c.together()
                    || isJumpMovePair(actKeys.get(i), selectedActs)
                    || (nowFlags.get(i).equals("1") && allCompatible(actKeys.get(i), selectedActs)));
            Map<String, Double> candidates = buildCandidates(selectedActs, topKeys, topProbs, clause);
            List<String> candidateKeys = new ArrayList<>(candidates.keySet());

            // The amount scorer for a merged step sees both clauses joined by " while ".
            String mergedClause = together && !nowClauses.isEmpty() ? nowClauses.get(nowClauses.size() - 1) + " while " + clause : clause;
            // Each candidate is formatted with its inferred amount scaled by its share, and the
            // pieces are joined with " + ".
            String action = String.join(" + ", candidates.entrySet().stream().map(e -> formatWithAmount(e.getKey(), inferAmount(e.getKey(), sl, mergedClause), e.getValue())).toList());
            // A clause repeating the previous step apart from counts is skipped, so "jump, jump"
            // adds one step.
            if (i >= 0 && sameIgnoringCount(acts.get(i), action)) continue; // echo of the same clause
            if (together) {
                acts.set(i, acts.get(i) + " + " + action);
                actKeys.get(i).addAll(candidateKeys);
                plans.set(i, plans.get(i) + " + " + describeActions(candidateKeys, sl));
            } else {
                // A new step appends to all four per-step lists, keeping them the same length for
                // the index i used above.
                acts.add(action);
                nowClauses.add(clause);
                actKeys.add(new ArrayList<>(candidateKeys));
                nowFlags.add(needsClarification(candidateKeys, sl) ? "1" : "0");
                plans.add(describeActions(candidateKeys, sl));
            }
        }
        if (first == null) return null;
        // Copies the first ranking with a fresh timestamp and the plan joined by arrows.
        Snapshot logged = new Snapshot(first.getKeys(), first.getProbs(), line, System.currentTimeMillis(), String.join(" → ", plans), first.getMore(), first.getRest());
        return new ParseResult(line, String.join(" ; ", acts), String.join(", then ", plans), logged, clauseLog);
    }

    // ── action selection from the classifier's ranking ───────────────────
    // Fuzzy: the first ranked intent that isn't "none" wins; stop/undo only count when the clause
    // says a stop word.
    static List<String> selectActions(String[] topKeys, double[] topProbs, String clause, boolean fuzzyChooser) {
        List<String> selected = new ArrayList<>();
        if (fuzzyChooser) {
            // Fuzzy mode always skips none, and skips stop and undo unless the clause holds a stop
            // word. Example: ranking {stop, jump} for "jump up" selects jump.
            boolean negated = stopPattern.matcher(clause).find();
            int first = 0;
            while (first < topKeys.length && (topKeys[first].equals("none")
                    || (!negated && (topKeys[first].equals("stop") || topKeys[first].equals("undo"))))) first++;
            if (first >= topKeys.length) return selected;
            selected.add(topKeys[first]);
            // A runner-up is added only if it is not none, reaches 0.20 alone and 0.60 with the
            // leader, and isJumpCompatible accepts the pair, e.g. move_forward 0.45 with mine
            // 0.25.
            if (first + 1 < topKeys.length && !topKeys[first + 1].equals("none")
                    && topProbs[first] + topProbs[first + 1] >= 0.60
                    && topProbs[first + 1] >= 0.20
                    && isJumpCompatible(topKeys[first], topKeys[first + 1]))
                selected.add(topKeys[first + 1]);
            return selected;
        }
        // Non-fuzzy: when none leads, the runner-up is taken only at 0.15 or more and with an
        // action verb in the clause. Index 1 is read unchecked, so at least two ranked keys are
        // needed here.
        if (topKeys[0].equals("none") && topProbs[1] >= 0.15 && hasActionVerb(clause)) selected.add(topKeys[1]);
        else if (!topKeys[0].equals("none")) {
            // Otherwise the leader wins alone at 0.45. Below that, a compatible pair reaching 0.60
            // is taken together, else the leader alone at 0.30 or with an action verb. Example:
            // mine 0.35 and fight 0.30 sum to 0.65, isJumpCompatible rejects them, so mine is
            // kept.
            if (topProbs[0] >= 0.45) selected.add(topKeys[0]);
            else if (topProbs[0] + topProbs[1] >= 0.60 && isJumpCompatible(topKeys[0], topKeys[1])) {
                selected.add(topKeys[0]); selected.add(topKeys[1]);
            } else if (topProbs[0] >= 0.30 || hasActionVerb(clause))
                selected.add(topKeys[0]);
        }
        return selected;
    }

    /**
     * Returns one clause's actions with each share of the leader's probability, leader first at
     * 1.0. Unless the leader is a kind that stands alone, ranked extras that clear the thresholds
     * and combine with every chosen action are added, up to three in total; insertion order makes
     * the leader format first.
     */
    static Map<String, Double> buildCandidates(List<String> primary, String[] keys, double[] probs, String clause) {
        Map<String, Double> actions = new LinkedHashMap<>();
        if (primary.isEmpty()) return actions;
        String first = primary.get(0);
        double firstProb = 0;
        for (int i = 0; i < keys.length; i++) if (keys[i].equals(first)) firstProb = probs[i];
        // If the leader is not in the ranking, the top probability is used as the divisor.
        if (firstProb <= 0) firstProb = probs[0];
        actions.put(first, 1.0);
        for (int i = 1; i < primary.size(); i++) {
            double prob = 0;
            for (int j = 0; j < keys.length; j++) if (keys[j].equals(primary.get(i))) prob = probs[j];
            // A further primary missing from the ranking gets a full share of 1.
            actions.put(primary.get(i), prob > 0 ? Math.min(1, prob / firstProb) : 1);
        }
        // These leaders never gain extra actions.
        if (Set.of("stop", "face", "select", "craft", "undo", "none").contains(first)) return actions;

        for (int i = 0; i < keys.length && actions.size() < 3; i++) {
            String key = keys[i]; double prob = probs[i];
            if (actions.containsKey(key) || Set.of("none", "stop", "undo").contains(key)) continue;
            // An extra needs at least 0.15 and at least 35% of the leader; blocked kinds also need
            // a 0.60 share, and standalone kinds never join.
            if (prob < 0.15 || prob < 0.35 * firstProb) continue;
            double share = Math.min(1, prob / firstProb);
            if (standaloneActions.contains(key) || (lowConfidenceBlocked.contains(key) && share < 0.60)) continue;
            boolean compatible = true;
            // conflicts returns true when two actions can run together, so a single false rejects
            // the key. Example: move_forward at 0.5 and jump at 0.3 give share 0.6 and pass,
            // yielding {move_forward: 1.0, jump: 0.6}.
            for (String existing : actions.keySet()) if (!conflicts(existing, key)) { compatible = false; break; }
            if (compatible) actions.put(key, share);
        }
        return actions;
    }

    /**
     * Actions that pair in conflicts only with a jump action, and that buildCandidates never adds
     * as extras.
     */
    private static final Set<String> standaloneActions = Set.of(
            "go_to", "climb", "ride", "explore", "flee", "build_escape",
            "pick_up", "undo", "dance", "turn_around");
    /**
     * Kinds that join as extras only with a share of at least 0.60.
     */
    private static final Set<String> lowConfidenceBlocked = Set.of(
            "mine", "fight", "use", "place", "eat", "select", "swim", "craft");
    /**
     * Opposite pairs, which conflicts reports as unable to run together.
     */
    private static final Map<String, String> oppositeActions = Map.of(
            "move_forward", "move_back", "move_back", "move_forward",
            "move_left", "move_right", "move_right", "move_left",
            "turn_left", "turn_right", "turn_right", "turn_left",
            "look_up", "look_down", "look_down", "look_up");

    /** True when a and b can run at the same time. */
    static boolean conflicts(String a, String b) {
        // Examples: move_forward with move_left is true (forward plus strafe), move_forward with
        // move_back false, turn_left with look_up true, mine with fight false.
        if (a.equals(b) || b.equals(oppositeActions.get(a))) return false;
        // A standalone action pairs only with something containing jump.
        if (standaloneActions.contains(a) || standaloneActions.contains(b)) return a.contains("jump") || b.contains("jump");
        // One jump action pairs with anything here; two jump actions never pair.
        if (a.contains("jump") || b.contains("jump")) return !(a.contains("jump") && b.contains("jump"));
        boolean aMove = movementActions.contains(a), bMove = movementActions.contains(b);
        // A movement with a non-movement, e.g. sprint with mine, is true.
        if (aMove != bMove) return true;
        if (aMove) {
            boolean aForward = a.equals("move_forward") || a.equals("move_back") || a.equals("sprint");
            boolean bForward = b.equals("move_forward") || b.equals("move_back") || b.equals("sprint");
            boolean aStraffe = a.equals("move_left") || a.equals("move_right");
            boolean bStraffe = b.equals("move_left") || b.equals("move_right");
            // Two movements pair only as forward, back or sprint with a strafe, or when either is
            // crouch.
            return (aForward && bStraffe) || (aStraffe && bForward)
                    || a.equals("crouch") || b.equals("crouch");
        }
        return (a.startsWith("turn") && b.startsWith("look")) || (a.startsWith("look") && b.startsWith("turn"));
    }

    /** Formats an action and its slots as a command; "build_escape" is written as "pillar". */
    static String formatAction(String action, Slots slots) {
        // Example: mine with dir down, target stone and count 3 formats as "mine down @stone x3";
        // turn_left with 90 degrees as "turn_left ^90", since turns and looks never take a count.
        action = switch (action) { case "build_escape" -> "pillar"; default -> action; };
        // With a face slot and a target, a turn or look becomes face, which then takes the
        // @target.
        if (slots.face && slots.target != null && (action.startsWith("turn") || action.startsWith("look"))) action = "face";
        StringBuilder sb = new StringBuilder(action);
        if ((action.equals("mine") || action.equals("swim")) && slots.dir != null) sb.append(' ').append(slots.dir);
        if (slots.target != null
                && Set.of("fight", "go_to", "use", "mine", "pick_up", "climb", "face", "ride").contains(action))
            sb.append(" @").append(slots.target);
        // A hint is appended for every action.
        if (slots.hint != null) sb.append(" ~").append(slots.hint);
        if (slots.item != null && (action.equals("select") || action.equals("craft"))) sb.append(" #").append(slots.item);
        if (slots.degrees != null && (action.startsWith("turn") || action.startsWith("look"))) sb.append(" ^").append(slots.degrees);
        if (slots.count != null && !action.startsWith("turn") && !action.startsWith("look")) sb.append(" x").append(slots.count);
        return sb.toString();
    }

    /** Ask the scorer for the size of an action when the clause didn't carry it. */
    static Slots inferAmount(String action, Slots slots, String clause) {
        // An action with no amount scale, or whose clause already set that amount, keeps its
        // slots.
        BotPrompts.ChoiceScale scale = BotPrompts.scaleForAction(action);
        if (scale == null) return slots;
        boolean turning = scale == BotPrompts.turnAmountScale || scale == BotPrompts.lookAmountScale;
        if (turning ? slots.degrees != null : slots.count != null) return slots;
        // Scores the clause against the scale's options and takes the expected value, a negative
        // option value counting as 30. Example: probabilities 0.5 and 0.5 over values 4 and -1
        // give 2 + 15 = 17, rounded and floored at 1.
        double[] probs = StubBuild.score(heardJson(clause), scale.getQuestion(), scale.getOptions());
        if (probs == null) return slots;
        double expected = 0;
        for (int i = 0; i < probs.length; i++) {
            // A negative option at 0.60 or more leaves the amount unset.
            if (scale.getValues()[i] < 0 && probs[i] >= 0.60) return slots;
            expected += probs[i] * (scale.getValues()[i] < 0 ? 30 : scale.getValues()[i]);
        }
        int amount = (int) Math.max(1, Math.round(expected));
        return turning ? slots.withDegrees(amount) : slots.withCount(amount);
    }

    /**
     * Scales the action's full amount by its share; a share of about 1 formats unchanged. With no
     * spoken amount the full value is 90 degrees for turns and looks, 8 on the move-distance
     * scale, 3 on the jump-count scale and 6 otherwise, so jump at share 0.6 on the jump-count
     * scale gives round(1.8) = 2.
     */
    static String formatWithAmount(String action, Slots slots, double share) {
        if (share >= 0.999) return formatAction(action, slots);
        BotPrompts.ChoiceScale scale = BotPrompts.scaleForAction(action);
        if (scale == null) return formatAction(action, slots);
        boolean turning = scale == BotPrompts.turnAmountScale || scale == BotPrompts.lookAmountScale;
        Integer full = turning ? slots.degrees : slots.count;
        if (full == null) full = turning ? 90 :
                scale == BotPrompts.moveDistanceScale ? 8 : scale == BotPrompts.jumpCountScale ? 3 : 6;
        int amount = (int) Math.max(1, Math.round(full * share));
        return formatAction(action, turning ? slots.withDegrees(amount) : slots.withCount(amount));
    }

    // ── compound splitter ────────────────────────────────────────────────
    record Clause(String text, boolean together) {
        public String getText() { return text; }
        public boolean isTogether() { return together; }
    }

    /**
     * Splits at spoken connectors and marks each clause together when the connector before it was
     * while, at the same time or as you; a bare "and" or "then" left between connectors is
     * dropped. Example: "jump while you move forward" gives "jump" and "you move forward", the
     * second marked together.
     */
    static List<Clause> splitClauses(String line) {
        List<Clause> clauses = new ArrayList<>();
        var connectors = Pattern.compile("\\s*(?:,\\s*(?:and\\s+|then\\s+)?|\\s+and then\\s+|\\s+then\\s+|\\s+after that\\s+|\\s+and\\s+|\\s+while\\s+|\\s+at the same time(?:\\s+as)?\\s+|\\s+as you\\s+)\\s*")
                .matcher(line);
        int start = 0;
        boolean nextSame = false;
        while (connectors.find()) {
            String part = line.substring(start, connectors.start()).trim();
            if (!part.isEmpty() && !part.equals("and") && !part.equals("then")) clauses.add(new Clause(part, nextSame));
            String marker = connectors.group().trim();
            // The flag is set from this connector and applied to the clause that follows it.
            nextSame = marker.startsWith("while") || marker.startsWith("at the same time") || marker.startsWith("as you");
            start = connectors.end();
            // After five clauses the rest of the line is dropped.
            if (clauses.size() == 5) break;
        }
        // A trailing "at the same time" is cut from the last clause but still marks it together.
        String rest = line.substring(start).trim().replaceAll(" at the same time$", "");
        if (!rest.isEmpty() && clauses.size() < 5) clauses.add(new Clause(rest, nextSame || line.endsWith("at the same time")));
        // When nothing survives, the whole line becomes the single clause.
        if (clauses.isEmpty()) clauses.add(new Clause(line, false));
        return clauses;
    }

    /** True when two action strings differ only in their repetition count ("jump x3" vs "jump x6"). */
    static boolean sameIgnoringCount(String a, String b) {
        // Every " x" followed by digits is removed from both strings, including counts inside " +
        // "-joined actions.
        return a.replaceAll(" x\\d+", "").equals(b.replaceAll(" x\\d+", ""));
    }

    /** True for actions without a fixed end: bare mining, held keys, moves without a count. */
    static boolean needsClarification(List<String> acts, Slots s) {
        // A flagged step lets the next clause merge into it when all actions are compatible. mine
        // needs a target, or a direction when the target is only "it"; moves need a count.
        for (String a : acts) {
            if (a.equals("mine") && (s.target == null || ("it".equals(s.target) && s.dir == null))) return true; // what to mine / which way
            if (Set.of("hold_jump", "sprint", "crouch", "dance", "explore").contains(a)) return true;
            if (a.startsWith("move_") && s.count == null) return true; // distance
        }
        return false;
    }

    /**
     * True unless some pair is rejected by both isJumpCompatible and conflicts with no jump on
     * either side; any jump action makes its pairs pass.
     */
    static boolean allCompatible(List<String> a, List<String> b) {
        for (String x : a) for (String y : b)
            if (!isJumpCompatible(x, y) && !conflicts(x, y) && !y.contains("jump") && !x.contains("jump"))
                return false;
        return true;
    }

    /**
     * The scorer learned actions, but people talk in verbs. If one is explicit, make that verb the
     * primary action. Otherwise keep the learned candidate rather than inventing noise.
     */
    static List<String> mapVerbToAction(List<String> primary, String[] topKeys, double[] topProbs, String clause) {
        // Only the first verb in the clause counts. Example: "break the glass" maps to mine; if
        // mine is ranked at 0.08 or more it replaces the first selected action, or becomes the
        // only one when none was selected.
        var m = verbPattern.matcher(clause);
        if (!m.find()) return primary;
        String verb = switch (m.group(1)) {
            case "dig", "mine", "break", "chop", "tunnel" -> "mine";
            case "kill", "attack", "hit", "punch", "fight", "bonk", "smack", "slap" -> "fight";
            case "ride", "mount", "saddle" -> "ride";
            case "place", "put", "fill", "plug" -> "place";
            case "eat" -> "eat";
            case "open" -> "use";
            case "equip", "select", "switch to", "pull out" -> "select";
            case "craft", "make" -> "craft";
            case "swim" -> "swim";
            case "climb" -> "climb";
            default -> null;
        };
        if (verb == null || primary.contains(verb)) return primary;
        for (int i = 0; i < topKeys.length; i++)
            if (topKeys[i].equals(verb) && topProbs[i] >= 0.08) {
                List<String> updated = new ArrayList<>(primary);
                if (updated.isEmpty()) updated.add(verb); else updated.set(0, verb);
                return updated;
            }
        // ride is chosen even when the ranking lacks it.
        if (verb.equals("ride")) return new ArrayList<>(List.of("ride"));
        return primary;
    }

    /**
     * Stop words that let stop or undo win in fuzzy selection.
     */
    private static final Pattern stopPattern = Pattern.compile("\\b(stop|freeze|halt|wait|hold on|hang on|chill|undo|go back|cancel|quit)\\b");
    private static final Pattern verbPattern = Pattern.compile("\\b(dig|mine|break|chop|tunnel|kill|attack|hit|punch|fight|bonk|smack|slap|ride|mount|saddle|place|put|fill|plug|eat|open|equip|select|switch to|pull out|swim|climb|craft|make)\\b");

    /** Splits on plain connectors only, into at most four parts. */
    static List<String> splitSimple(String line) {
        // Uses splitClauses' sequential connectors without the simultaneous ones.
        var parts = line.split("\\s*(?:,\\s*(?:and\\s+|then\\s+)?|\\s+and then\\s+|\\s+then\\s+|\\s+after that\\s+|\\s+and\\s+)\\s*");
        List<String> out = new ArrayList<>();
        for (String p : parts) { p = p.trim(); if (!p.isEmpty() && !p.equals("and") && !p.equals("then")) out.add(p); if (out.size() == 4) break; }
        if (out.isEmpty()) out.add(line);
        return out;
    }

    /**
     * True only for one jump action and one movement, in either order, e.g. [jump] and
     * [move_forward].
     */
    static boolean isJumpMovePair(List<String> a, List<String> b) {
        if (a.size() != 1 || b.size() != 1) return false;
        var backKeys = Set.of("jump", "hold_jump");
        var moveKeys = Set.of("move_forward", "move_back", "move_left", "move_right", "sprint", "swim");
        return (backKeys.contains(a.get(0)) && moveKeys.contains(b.get(0)))
            || (moveKeys.contains(a.get(0)) && backKeys.contains(b.get(0)));
    }

    /**
     * Builds the plan text from the first action: select and craft show their item, turns and
     * looks their degrees, targeted actions the target as described by a fresh look scan,
     * otherwise the first two actions humanized.
     */
    static String describeActions(List<String> actions, Slots slots) {
        String a = humanize(actions.get(0));
        if (slots.item != null && (actions.get(0).equals("select") || actions.get(0).equals("craft")))
            return actions.get(0) + " " + slots.item;
        if (slots.degrees != null && (a.startsWith("turn") || a.startsWith("look"))) return a + " " + slots.degrees + "°";
        if (slots.target != null && !"it".equals(slots.target)) {
            LookSnapshot ls = LookSnapshot.latest;
            // The tool flag passed to find is true for mine, use or go_to on a word not in
            // mobWords.
            boolean tool = (actions.get(0).equals("mine") || actions.get(0).equals("use") || actions.get(0).equals("go_to")) && !mobWords.contains(slots.target);
            // With no fresh scan or no match, the spoken target word is shown as is.
            LookSnapshot.Target t = ls != null && ls.isFresh() ? ls.find(slots.target, tool, slots.hint) : null;
            return a + " " + (t != null ? LookSnapshot.describe(t) : slots.target)
                + (slots.hint != null ? " (" + slots.hint + ")" : "");
        }
        return actions.size() > 1 ? a + " + " + humanize(actions.get(1)) : a;
    }

    /**
     * isJumpCompatible pairs any of these with any combinableActions entry.
     */
    private static final Set<String> movementActions = Set.of(
            "move_forward", "move_back", "move_left", "move_right",
            "jump", "hold_jump", "swim", "sprint", "crouch");
    private static final Set<String> combinableActions = Set.of(
            "mine", "fight", "look_up", "look_down", "turn_left", "turn_right", "use", "place", "select");

    /** True if the clause starts with an action verb, or has one after a leading filler word. */
    static boolean hasActionVerb(String text) {
        String low = text.toLowerCase(Locale.ROOT).trim();
        // lookingAt requires the verb at the very start; after a leading filler word it may appear
        // anywhere. Example: "please mine it" passes, "the stone" does not.
        return actionPattern.matcher(low).lookingAt()
            || (low.matches("^(you|bot|now|ok|okay|yo|hey|please|just|then|and)\\b.*")
                && actionPattern.matcher(low).find());
    }

    static boolean isJumpCompatible(String a, String b) {
        // Example: move_forward with mine is true, jump with move_forward true, jump with
        // hold_jump false because both contain jump.
        if ((movementActions.contains(a) && combinableActions.contains(b))
                || (combinableActions.contains(a) && movementActions.contains(b))) return true;
        boolean aJump = a.equals("jump") || a.equals("hold_jump");
        boolean bJump = b.equals("jump") || b.equals("hold_jump");
        return (aJump || bJump) && movementActions.contains(a) && movementActions.contains(b)
                && !a.equals(b) && (!a.contains("jump") || !b.contains("jump"));
    }

    /**
     * Longer phrases come first in the alternation, so "no wait" matches as one correction rather
     * than as "no".
     */
    private static final Pattern correctionPattern = Pattern.compile(
            "\\b(no wait|wait no|wait wait|no no no|no no|wait|no|nah|actually|scratch that|never ?mind)\\b[, ]*",
            Pattern.CASE_INSENSITIVE);

    /**
     * Verbs that hasActionVerb looks for and that stripCorrections carries across a correction.
     */
    private static final Pattern actionPattern = Pattern.compile(
            "\\b(hit|kill|attack|punch|fight|mine|dig|break|chop|go|run|walk|move|turn|look|jump|eat|open|grab|pick|" +
            "collect|place|put|build|pillar|tower|back|stop|explore|follow|use|flee|strafe|take|climb|" +
            "crouch|squat|sneak|sprint|swim|dance|spin|do|get|make|try|hold|keep|sit|hide|throw|drop|swing|shoot|" +
            "poop|shit|piss|bag|tbag)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Replaces "the other way" with the opposite of the last direction spoken.
     */
    private static final Map<String, String> oppositeDirections = Map.of(
            "left", "right", "right", "left", "up", "down", "down", "up",
            "forward", "back", "back", "forward");

    /** Keeps only what follows the last spoken correction ("no wait", "actually", ...). */
    static String stripCorrections(String line) {
        line = line.trim();
        Matcher correction = correctionPattern.matcher(line);
        int lastStart = -1, lastEnd = -1; String lastWord = null;
        // Only the last correction matters; the text after it replaces the whole line.
        while (correction.find()) { lastStart = correction.start(); lastEnd = correction.end(); lastWord = correction.group(1).toLowerCase(Locale.ROOT); }
        if (lastStart < 0) return line;
        String rest = line.substring(lastEnd).replaceAll("^[\\s,.!?]+|[\\s,.!?]+$", "");
        // With nothing after the correction, a negating word such as no, nah or no wait turns the
        // line into "stop"; wait, actually and the others keep the line unchanged.
        if (rest.isEmpty()) return Set.of("no wait", "wait no", "wait wait", "no no no", "no no", "no", "nah").contains(lastWord) ? "stop" : line;
        if (rest.toLowerCase(Locale.ROOT).matches(".*\\bother way\\b.*")) {
            // The direction search covers the line before the correction.
            Matcher turn = Pattern.compile("\\b(left|right|up|down|forward|back)\\b", Pattern.CASE_INSENSITIVE)
                    .matcher(line.substring(0, lastStart));
            String last = null; while (turn.find()) last = turn.group(1).toLowerCase(Locale.ROOT);
            if (last != null) rest = rest.replaceAll("(?i)\\b(the )?other way\\b", oppositeDirections.get(last));
        }
        // A leading "not ...," phrase is dropped, e.g. "not the cow, the pig" becomes "the pig",
        // unless that leaves nothing.
        String stripped = rest.replaceFirst("(?i)^not [^,]*,\\s*", "");
        if (!stripped.isEmpty()) rest = stripped;
        // "no wait, hit them" often doesn't repeat the verb that was thrown out.
        if (!actionPattern.matcher(rest).find()) {
            // Example: "go left no wait the other way" keeps "the other way", turns it into
            // "right", and since "right" has no action verb, prefixes the last verb before the
            // correction, giving "go right".
            Matcher dropped = actionPattern.matcher(line.substring(0, lastStart));
            String verb = null; while (dropped.find()) verb = dropped.group(1);
            if (verb != null) rest = verb + " " + rest;
        }
        return rest;
    }

    // ── slot extraction from the spoken clause ──────────────────────────

    record Slots(String target, Integer count, String dir, Integer degrees, String hint, String item, boolean face) {
        /**
         * Each with method returns a copy with one field replaced.
         */
        Slots withTarget(String v) { return new Slots(v, count, dir, degrees, hint, item, face); }
        Slots withHint(String v) { return new Slots(target, count, dir, degrees, v, item, face); }
        Slots withCount(Integer v) { return new Slots(target, v, dir, degrees, hint, item, face); }
        Slots withDegrees(Integer v) { return new Slots(target, count, dir, v, hint, item, face); }
        public String getTarget() { return target; }
        public Integer getCount() { return count; }
        public String getDir() { return dir; }
        public Integer getDegrees() { return degrees; }
        public String getHint() { return hint; }
        public String getItem() { return item; }
        public boolean isFace() { return face; }
    }

    /**
     * Creature words read as targets; they never take a colour prefix, and guy, dude and player
     * become "it".
     */
    private static final List<String> mobWords = List.of("creeper", "zombie", "skeleton", "cow", "pig",
            "spider", "bee", "chicken", "sheep", "enderman", "witch", "slime", "villager", "wolf", "horse",
            "donkey", "mule", "camel", "llama", "strider", "boat", "minecart",
            "warden", "wither", "blaze", "phantom", "drowned", "husk", "stray",
            "player", "guy", "dude");
    /**
     * Block and place words read as targets; these can take a colour or wood prefix.
     */
    private static final List<String> blockWords = List.of("chest", "stone", "rock", "tree", "trunk", "log", "wood", "planks",
            "dirt", "ore", "diamond", "iron", "gold", "coal", "copper", "emerald", "redstone", "lapis",
            "door", "sand", "gravel", "grass", "leaves", "leaf", "furnace", "bed", "table",
            "glass", "wool", "flower", "water", "lava", "ice", "snow", "clay",
            "deepslate", "netherrack", "obsidian", "island", "shore", "block", "animal", "mob");
    // joined to a block-concept word forms a compound's name ("dark oak tree" → dark_oak_log)
    private static final Set<String> colorWords = Set.of("oak", "birch", "spruce", "jungle",
            "acacia", "cherry", "mangrove", "bamboo", "crimson", "warped",
            "white", "orange", "magenta", "yellow", "lime", "pink", "gray",
            "grey", "cyan", "purple", "blue", "brown", "green", "red", "black",
            "mossy", "cobbled", "polished");
    /**
     * Item slot words; the first token that matches, with or without a trailing s, wins.
     */
    private static final List<String> itemWords = List.of("pickaxe", "axe", "sword", "shovel", "spade", "hoe", "bow",
            "crossbow", "trident", "shield", "torch", "bucket", "food", "bread", "steak", "beef", "porkchop", "apple",
            "carrot", "potato", "blocks", "block", "dirt", "cobblestone", "planks", "boat", "pearl", "flint", "stick",
            "table", "workbench", "furnace", "chest", "ladder", "door", "bed", "fence", "bowl", "arrow", "helmet",
            "chestplate", "leggings", "boots");
    /**
     * Any of these sets the target to "it" when no noun target was found.
     */
    private static final Set<String> pronounWords = Set.of("it", "that", "this", "them", "him", "her", "there", "those", "these");
    private static final Map<String, Integer> numberWords = Map.ofEntries(
            Map.entry("one", 1), Map.entry("two", 2), Map.entry("three", 3), Map.entry("four", 4),
            Map.entry("five", 5), Map.entry("six", 6), Map.entry("seven", 7), Map.entry("eight", 8),
            Map.entry("nine", 9), Map.entry("ten", 10), Map.entry("twelve", 12), Map.entry("fifteen", 15),
            Map.entry("twenty", 20), Map.entry("thirty", 30), Map.entry("forty", 40), Map.entry("forty five", 45),
            Map.entry("ninety", 90));

    /**
     * A water phrase sets the hint and is cut from the clause, so water or island is not also read
     * as the target.
     */
    private static final Pattern waterPattern = Pattern.compile(
            "\\b(?:on|across|over|past|to|onto|at|near|by)\\s+(?:the\\s+|that\\s+|this\\s+)?(?:other side(?: of the (?:water|river|lake|ocean))?|island|water|river|lake|ocean|sea)\\b");
    private static final Pattern farPattern = Pattern.compile(
            "\\b(over there|way over|far|farther|further|furthest|farthest|distant|in the distance)\\b");
    private static final Pattern nearPattern = Pattern.compile(
            "\\b(closest|nearest|close|nearby|near you|right here|next to you|in front of you)\\b");
    // "chop it down" is a mining phrase, not a downward direction.
    private static final Pattern downPattern = Pattern.compile("\\b(chop|cut|knock|take|tear|bring)\\s+(\\w+\\s+)?down\\b");
    /**
     * Sets the face flag, matched on the clause before any phrase is cut.
     */
    private static final Pattern facePattern = Pattern.compile(
            "\\b(look at|looking at|face|facing|turn to|turn toward|turn towards|look toward|look towards|point at)\\b");
    /**
     * Example: "turn 450 degrees" reads 450, capped to 360 below.
     */
    private static final Pattern degreesPattern = Pattern.compile("(\\d+)\\s*(?:degrees?|°)");

    static Slots extractTarget(String spoken) {
        String clause = spoken.toLowerCase(Locale.ROOT);
        String hint = null;
        // Hints are checked in the order water, far, near, left, right; only the first match sets
        // the hint.
        var wm = waterPattern.matcher(clause);
        if (wm.find()) { hint = "water"; clause = clause.substring(0, wm.start()) + " " + clause.substring(wm.end()); clause = clause.trim(); }
        else if (farPattern.matcher(clause).find()) hint = "far";
        else if (nearPattern.matcher(clause).find()) hint = "near";
        else if (clause.matches(".*\\b(on the|to the|to your) left\\b.*|.*\\bleft one\\b.*")) hint = "left";
        else if (clause.matches(".*\\b(on the|to the|to your) right\\b.*|.*\\bright one\\b.*")) hint = "right";

        // degrees are read and cut out before tokenizing
        Integer degrees = null;
        var dm = degreesPattern.matcher(clause);
        if (dm.find()) {
            degrees = Math.min(360, Integer.parseInt(dm.group(1)));
            // The degree phrase is cut so its number is not read again as a count.
            clause = clause.substring(0, dm.start()) + " " + clause.substring(dm.end());
        }

        List<String> tokens = new ArrayList<>();
        Matcher m = Pattern.compile("[a-z']+|\\d+").matcher(clause);
        while (m.find()) tokens.add(m.group());

        String target = null;
        for (int i = 0; i < tokens.size(); i++) {
            String t = tokens.get(i);
            // Drops a trailing s so plurals such as zombies match.
            String singular = t.replaceAll("s$", "");
            String candidate = (mobWords.contains(t) || blockWords.contains(t)) ? t
                    : (mobWords.contains(singular) || blockWords.contains(singular)) ? singular : null;
            if (candidate == null) continue;
            // A candidate is skipped when not, no or don't is among the two tokens before it; the
            // first candidate that is not negated wins.
            boolean negated = false;
            for (int j = Math.max(0, i - 2); j < i; j++)
                if (tokens.get(j).equals("not") || tokens.get(j).equals("no") || tokens.get(j).equals("don't")) negated = true;
            if (negated || target != null) continue;
            target = candidate;
            // Example: "chop down the dark oak tree" finds tree after dark oak and builds
            // dark_oak_log; "birch leaf" gives birch_leaves.
            String color = i >= 2 && tokens.get(i - 2).equals("dark") && tokens.get(i - 1).equals("oak") ? "dark_oak"
                    : i >= 2 && tokens.get(i - 2).equals("pale") && tokens.get(i - 1).equals("oak") ? "pale_oak"
                    : i >= 1 && colorWords.contains(tokens.get(i - 1)) ? tokens.get(i - 1) : null;
            if (color == null || mobWords.contains(candidate)) continue;
            String base = Set.of("tree", "trunk", "wood", "log").contains(candidate) ? "log"
                    : candidate.equals("leaf") ? "leaves" : candidate;
            target = color + "_" + base;
        }
        // person words ("the guy", "the player") resolve like a pronoun
        if (target != null && (target.equals("guy") || target.equals("dude") || target.equals("player"))) target = "it";
        if (target == null) for (String t : tokens) if (pronounWords.contains(t)) { target = "it"; break; }

        String item = null;
        for (String t : tokens) if (itemWords.contains(t) || itemWords.contains(t.replaceAll("s$", ""))) {
            item = itemWords.contains(t) ? t : t.replaceAll("s$", "");
            break;
        }

        // a count is a digit or a small-number word — but "one" only counts when it plainly quantifies
        // something ("one block", "one more").
        Integer count = null;
        // The last number token wins and digits are capped at 64. Example: "mine 100 blocks" gives
        // 64, "walk one step" gives 1, a lone "one" gives no count.
        for (String t : tokens) {
            if (t.matches("\\d+")) { count = Math.min(64, Integer.parseInt(t)); continue; }
            if (numberWords.containsKey(t) && (!t.equals("one") || clause.matches(".*\\bone (block|time|step|more)\\b.*"))) count = numberWords.get(t);
        }

        // chop it down / take it down / knock it down don't set a downward direction.
        String dir = !downPattern.matcher(clause).find() && (tokens.contains("down") || tokens.contains("below")) ? "down"
                : tokens.contains("up") || tokens.contains("above") ? "up" : null;
        // down wins over up, but a phrase like "chop it down" blocks down and leaves dir unset.
        return new Slots(target, count, dir, degrees, hint, item, facePattern.matcher(spoken.toLowerCase(Locale.ROOT)).find());
    }

    // ── formatting helpers ──────────────────────────────────────────────

    private static String formatPercent(double d) { return Math.round(d * 100) + "%"; }

    /**
     * Example: move_forward becomes "move forward".
     */
    private static String humanize(String key) { return key.replace('_', ' '); }

    private static String jsonString(String s) {
        // Backslashes are escaped before quotes, so the backslash added for a quote is not
        // doubled.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
