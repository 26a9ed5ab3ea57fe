package stream.landmark.minecontrol.snapshot;

import java.util.Set;

/**
 * Decides which action the bot records each tick from the dominant voted
 * action, its confidence, the judgment it came from and how long the current
 * action has held.
 * <ul>
 *   <li>routine switches need {@link #SWITCH_THRESHOLD} consecutive agreeing
 *       votes, confidence of at least 0.55 and an expired dwell floor
 *       ({@link #durationFor});</li>
 *   <li>{@code INSTANT_ACTIONS = {flee, build_escape}} switch on one vote
 *       with confidence of at least 0.5 and no dwell floor;</li>
 *   <li>{@code IDLE_ACTIONS = {look_around, idle, explore}} — more than two
 *       consecutive idle adoptions swap in the preferred action, else the
 *       fallback.</li>
 * </ul>
 * All methods are synchronized on the instance.
 */
final class ActionSelector {

    /** Consecutive agreeing votes a routine switch needs before it commits. */
    static final int SWITCH_THRESHOLD = 3;

    private static final Set<String> INSTANT_ACTIONS = Set.of("flee", "build_escape");
    private static final Set<String> IDLE_ACTIONS = Set.of("look_around", "idle", "explore");

    /** Dwell floor before a non-instant switch may commit (so goals get
     *  time to finish). */
    static long durationFor(String action) {
        return switch (action) {
            case "mine"                 -> 3000;
            case "explore", "go_to"     -> 4000;
            case "idle", "look_around"  -> 1500;
            default                      -> 2000;
        };
    }

    /** Idle-repeat tracking for directly adopted actions. */
    private String idleCandidate;
    private int idleCandidateCount;
    private String currentAction;
    /** Time when the current action was last committed, so
     *  {@link #durationFor} can hold it briefly before a switch. */
    private long actionStartMillis;
    private String switchCandidate;
    private int switchCount;
    /** Judgment id last counted, so one judgment is never counted twice. */
    private long lastSeenMillis;

    synchronized void reset() {
        currentAction = null;
        switchCandidate = null;
        switchCount = 0;
        lastSeenMillis = 0;
        actionStartMillis = 0;
        idleCandidate = null;
        idleCandidateCount = 0;
    }

    /** Current action without mutating. */
    synchronized String getCurrentAction() { return currentAction; }

    /** Pick the action to record this tick.
     *
     *  @param dominant the dominant voted action, or null for none.
     *  @param dominantConf confidence of {@code dominant}.
     *  @param sampleId the judgment this vote came from; a repeated id is
     *         not counted again.
     *  @param nowMillis current time, used for the dwell floors.
     *  @param gone when true the dominant action is adopted directly instead
     *         of going through vote counting.
     *  @param preferred replacement after repeated idle adoptions, used when
     *         it is not itself an idle action.
     *  @param fallback replacement after repeated idle adoptions when
     *         {@code preferred} cannot be used.
     *  @return the action to record; null when there is no dominant action
     *         and {@code gone} is set. */
    synchronized String chooseAction(String dominant, double dominantConf,
                                     long sampleId, long nowMillis,
                                     boolean gone,
                                     String preferred, String fallback) {
        if (dominant == null) return gone ? null : currentAction;

        if (currentAction != null && !gone) {
            // Same as the held action: clear any pending switch.
            if (dominant.equals(currentAction)) {
                switchCandidate = null;
                switchCount = 0;
                lastSeenMillis = sampleId;
                return currentAction;
            }
            // Same judgment as last counted: hold.
            if (sampleId == lastSeenMillis) return currentAction;
            lastSeenMillis = sampleId;

            // Count consecutive votes for the same dominant.
            if (dominant.equals(switchCandidate)) switchCount++;
            else { switchCandidate = dominant; switchCount = 1; }

            boolean instant = INSTANT_ACTIONS.contains(dominant);
            int needed = instant ? 1 : SWITCH_THRESHOLD;
            double minConf = instant ? 0.5 : 0.55;
            if (switchCount >= needed && dominantConf >= minConf
                    && (instant || nowMillis - actionStartMillis >= durationFor(currentAction))) {
                currentAction = dominant;
                actionStartMillis = nowMillis;
                switchCandidate = null;
                switchCount = 0;
            }
            return currentAction;
        }

        // No held action, or gone: adopt directly, swapping out repeated idles.
        if (IDLE_ACTIONS.contains(dominant)) {
            if (dominant.equals(idleCandidate)) idleCandidateCount++;
            else { idleCandidate = dominant; idleCandidateCount = 1; }
            if (idleCandidateCount > 2) {
                String swap = preferred != null && !IDLE_ACTIONS.contains(preferred) ? preferred : fallback;
                if (swap != null) {
                    dominant = swap;
                    idleCandidate = null; idleCandidateCount = 0;
                }
            }
        } else {
            idleCandidate = null;
            idleCandidateCount = 0;
        }
        currentAction = dominant;
        actionStartMillis = nowMillis;
        switchCandidate = null;
        switchCount = 0;
        lastSeenMillis = sampleId;
        return currentAction;
    }
}
