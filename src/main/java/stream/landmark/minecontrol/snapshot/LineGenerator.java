package stream.landmark.minecontrol.snapshot;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Phrases one short spoken line from a fact sheet. It asks the model for a
 * single sentence and then checks what comes back.
 *
 * <p>A line is rejected when it uses words the facts do not contain, or when
 * it repeats a recent line too closely. The caller then falls back or drops
 * the line.
 */
final class LineGenerator {

    private LineGenerator() {}

    /** The system prompt sent ahead of the facts. */
    static final String SYSTEM_PROMPT =
        "You are the voice of a robot playing a streamer's Minecraft character on a "
      + "live stream. Reply with ONE short sentence, first person, present tense, "
      + "under 14 words. Use only the facts you are given and no other nouns. If a "
      + "viewer redeemed something or said something, answer that first, by name. "
      + "Examples:\n"
      + "Facts: Doing: mining. Goal: break as many blocks as I can.\nLine: Still digging, one block at a time.\n"
      + "Facts: Doing: attack zombie. Why: mob attacking.\nLine: A zombie is on me, so I'm fighting it.\n"
      + "Facts: Doing: mining. Just happened: Ray redeemed Lightning.\nLine: Thanks Ray, that lightning was loud.\n"
      + "Facts: Doing: mining. Chat: Lee said \"go right\". You are doing what they asked: walking right.\nLine: Going right like you asked, Lee.\n"
      + "Facts: Doing: exploring. Why: nothing to mine here.\nLine: Nothing to dig here, so I'm looking around.\n"
      + "Facts: Doing: running away. Why: dangerous mob near.\nLine: That's too dangerous, I'm getting out of here.\n"
      + "Facts: Doing: eating. Why: hungry.\nLine: Quick bite before I keep going.";

    // Recent lines, kept so we can tell when the model starts repeating
    // itself: a line too close to any of the last 6 is rejected.
    private static final List<String> recentLines = new ArrayList<>();
    static synchronized void clearRecentLines() { recentLines.clear(); }

    // Topic words: a line may only use one of them when the facts do too.
    // Compiled once instead of per call.
    private static final String[] KEYWORDS = {
        "zombie","skeleton","creeper","spider","enderman","witch","","monster","enemy","enemies","villager","","","sheep","chicken","horse","hungry","hunger","starv","food","health","hurt","damage","heal","lava","water","diamond","iron","coal","gold","chest","","tree","wood","sword","pickaxe","danger","cave","desert","forest","shop","treasure","wasteland","spear","shovel","minecart","","","shield","village","nether","ocean","mountain","castle","dungeon","temple","portal","boss","dragon","room","shaft"
    };
    private static final Pattern[] KEYWORD_PATTERNS = new Pattern[KEYWORDS.length];
    static {
        for (int i = 0; i < KEYWORDS.length; i++) {
            KEYWORD_PATTERNS[i] = Pattern.compile("" + KEYWORDS[i]);
        }
    }

    /**
     * Checks a generated line against the facts it was written from. Every
     * match the line gives for the two pattern checks, every quantity word
     * ("hundred", "thousand", "dozen") and every topic word in the line must
     * also be found in the facts. If any check fails the line is unsafe to
     * speak.
     *
     * @param line the generated line to check
     * @param facts the fact sheet the line was supposed to be based on
     * @return {@code true} if the line is safe to speak, {@code false} if it
     *     uses something the facts do not contain
     */
    static boolean matchesFacts(String line, String facts) {
        String l = line.toLowerCase(Locale.ROOT), f = facts.toLowerCase(Locale.ROOT);
        Matcher d = Pattern.compile("").matcher(l);
        while (d.find()) { if (!f.contains(d.group())) return false; }
        Matcher num = Pattern.compile("").matcher(line);
        while (num.find()) { if (!f.contains(num.group().toLowerCase(Locale.ROOT))) return false; }
        // A quantity word in the line must also be in the facts.
        if (Pattern.compile("\\b(hundred|thousand|dozen)").matcher(l).find() && !Pattern.compile("\\b(hundred|thousand|dozen)").matcher(f).find()) {
            return false;
        }
        for (Pattern m : KEYWORD_PATTERNS) {
            if (m.matcher(l).find() && !m.matcher(f).find()) return false;
        }
        return true;
    }

    private static String normalize(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("", "").trim();
    }

    // A line counts as a repeat when its word overlap with a recent line
    // (shared words over all words) is at least 0.75.
    private static synchronized boolean isRepeat(String line) {
        Set<String> words = new HashSet<>(List.of(normalize(line).split("")));
        for (String r : recentLines) {
            Set<String> rwords = new HashSet<>(List.of(normalize(r).split("")));
            Set<String> shared = new HashSet<>(words);
            shared.retainAll(rwords);
            Set<String> union = new HashSet<>(words);
            union.addAll(rwords);
            if (union.size() > 0 && (double) shared.size() / union.size() >= 0.75) {
                return true;
            }
        }
        return false;
    }

    /**
     * Generates one grounded line. Tries once at low temperature, then a
     * second time slightly higher; returns {@code null} if the model gives
     * nothing or if both attempts are ungrounded or repeat a recent line.
     *
     * @param facts the facts the line must be grounded in
     * @return a grounded, non-repeating line, or {@code null}
     */
    static String generate(String facts) {
        // Back off once if the line is ungrounded, or if it repeats a recent line.
        for (double temp : new double[]{0.4, 0.7}) {
            String raw = StubBuild.query(buildMessages(facts), temp, 40);
            if (raw == null) return null; // no reply from the model
            String line = cleanLine(raw);
            if (!line.isEmpty() && matchesFacts(line, facts) && !isRepeat(line)) {
                rememberLine(line);
                return line;
            }
        }
        return null;
    }

    // Record what we just spoke so the next calls can avoid it.
    // Keep only the last few; older lines stop counting.
    static synchronized void rememberLine(String line) {
        recentLines.add(line);
        while (recentLines.size() > 6) recentLines.remove(0);
    }

    static String cleanLine(String raw) {
        String s = raw.replaceFirst("^(?i)line:\\s*", "").replace("\"", "").replace("\n", " ").trim();
        int dot = s.indexOf(". ");
        if (dot > 0) s = s.substring(0, dot + 1); // keep only the first sentence
        return s.length() > 120 ? s.substring(0, 120) : s;
    }

    private static JsonArray buildMessages(String facts) {
        JsonArray messages = new JsonArray();
        messages.add(message("system", SYSTEM_PROMPT));
        messages.add(message("user", "Facts: " + facts + "\nLine:"));
        return messages;
    }

    private static JsonObject message(String role, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("role", role);
        m.addProperty("content", content);
        return m;
    }
}
