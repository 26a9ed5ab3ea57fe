/*
 * Keeps a log of recognised voice utterances split into clauses, and infers whether each clause's
 * action was kept from whether a correction followed. logUtterance records each utterance in
 * memory (newest 60) and in voice.jsonl. flushSettled, also run at JVM shutdown, appends
 * utterances past the repair window to voice-settled.jsonl. samples merges hand labels from
 * labels.json with those inferred outcomes into weighted training samples. All state sits in
 * static fields guarded by synchronizing on the class.
 */
package stream.landmark.minecontrol.snapshot;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import stream.landmark.minecontrol.MineControl;

public final class VoiceLog
{

    private VoiceLog()
    {
    }

    /**
     * One command clause. tokens and scores are parallel arrays, and toJson indexes both by the
     * length of tokens. An empty action means nothing was done, so the clause is never settled or
     * sampled. kept stays null until decided; label and kept are volatile so writes made under the
     * class lock are visible to other threads.
     */
    public static final class Clause
    {
        public final String text;
        public final String[] tokens;
        public final double[] scores;
        public final String action;

        public volatile String label = null;
        public volatile Boolean kept = null;

        Clause(String text, String[] tokens, double[] scores, final String action)
        {
            this.text = text;
            this.tokens = tokens;
            this.scores = scores;
            this.action = action;
        }
    }

    public record Utterance(long at, String heard, List<Clause> clauses)
    {
        public long getAt()
        {
            return this.at;
        }

        public String getHeard()
        {
            return this.heard;
        }

        public List<Clause> getClauses()
        {
            return this.clauses;
        }
    }

    /**
     * recent holds the newest utterance last. settled holds the utterances already written to the
     * settled file and compares by identity, so two utterances with equal contents are still
     * tracked separately.
     */
    private final static Deque<Utterance> recent = new ArrayDeque<>();
    private final static Set<Utterance> settled = Collections.newSetFromMap(new IdentityHashMap<>());

    // A follow-up utterance within this time can still mark the previous actions as rejected
    private final static long REPAIR_WINDOW_MS = 8_000;

    private static final Gson gson = new Gson();

    // Openings that signal the user is correcting the previous command
    private final static Pattern negationPattern;

    static
    {
        // The shutdown hook writes out settled utterances that would otherwise be lost on exit.
        Runtime.getRuntime().addShutdownHook(new Thread(VoiceLog::flushSettled, "minecontrol-voicelog"));
        // Anchored at the start with a word boundary after: "no, the left one" and "never mind"
        // match, "nobody" does not. Matching is case-sensitive.
        negationPattern = Pattern.compile("^(no|nah|wait|stop|not that|wrong|other way|actually|never ?mind)\\b");
    }

    /**
     * Lazily loaded by loadLabels; null only until the first call.
     */
    private static Map<String, String> labels = null;

    // True once labels.json has been read completely or found missing.
    private static boolean labelsLoaded = false;

    static Path logDir()
    {
        return AiService.getDataDir().resolve("logs");
    }

    public static synchronized void logUtterance(final String heard, final List<Clause> clauses)
    {
        final long now = System.currentTimeMillis();
        final Utterance previous = recent.peekLast();

        if (previous != null && now - previous.getAt() < REPAIR_WINDOW_MS)
        {
            // Only the immediately previous utterance is judged. For example, "mine that" at 0 ms
            // followed by "no the left one" at 3000 ms marks its acted clauses rejected, and any
            // other reply within the window marks them kept.
            final boolean negated = negationPattern.matcher(heard.trim()).find();

            for (final Clause clause : previous.getClauses())
            {
                if (clause.kept == null && !clause.action.isEmpty())
                    clause.kept = !negated;
            }
        }

        // Runs after the repair check, so utterances still inside the window are judged by
        // negation first. Only those 8 seconds or older are defaulted to kept.
        settleStale(now);

        final Utterance utterance = new Utterance(now, heard, clauses);
        recent.addLast(utterance);

        while (recent.size() > 60)
            settled.remove(recent.removeFirst());

        // voice.jsonl captures the utterance as first heard, usually before any outcome is known;
        // outcomes reach voice-settled.jsonl through flushSettled.
        appendLine("voice.jsonl", toJson(utterance));
    }

    /** Actions that went uncorrected past the repair window count as kept. */
    private static void settleStale(final long now)
    {
        // Walks the whole recent list, not only the oldest entry, setting every undecided acted
        // clause past the window to kept.
        for (final Utterance utterance : recent)
        {
            if (now - utterance.getAt() < REPAIR_WINDOW_MS)
                continue;

            for (final Clause clause : utterance.getClauses())
            {
                if (clause.kept == null && !clause.action.isEmpty())
                    clause.kept = true;
            }
        }
    }

    public static synchronized List<Utterance> recentUtterances()
    {
        settleStale(System.currentTimeMillis());
        // Returns a copy of the list, but the Clause objects inside are shared and still mutable.
        return new ArrayList<>(recent);
    }

    public static synchronized Map<String, String> loadLabels()
    {
        if (labels == null || !labelsLoaded)
        {
            // The map is assigned before reading, so an unreadable file leaves an empty or partly
            // filled map that is read again on the next call. Callers get the live map.
            labels = new LinkedHashMap<>();

            try
            {
                final Path file = logDir().resolve("labels.json");

                if (Files.exists(file))
                {
                    for (final var entry : JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                            .entrySet())
                    {
                        labels.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }

                labelsLoaded = true;
            }
            catch (final Exception e)
            {
                MineControl.LOGGER.warn("voice labels unreadable: {}", e.toString());
            }
        }

        return labels;
    }

    public static synchronized void saveLabel(final Clause clause, String key)
    {
        clause.label = key;
        // A later label for the same clause text replaces the earlier one. The whole map is then
        // rewritten to labels.json, unless that file could not be read.
        loadLabels().put(clause.text, key);

        if (!labelsLoaded)
            return;

        final JsonObject json = new JsonObject();

        for (final var entry : labels.entrySet())
            json.addProperty(entry.getKey(), entry.getValue());

        try
        {
            Files.createDirectories(logDir());
            Files.writeString(logDir().resolve("labels.json"), gson.toJson(json));
        }
        catch (final IOException e)
        {
            MineControl.LOGGER.warn("voice labels not saved: {}", e.toString());
        }
    }

    /**
     * Weight 1.0 marks a hand label, 0.3 an inferred kept outcome and 0.5 an inferred rejection.
     */
    public record Sample(String text, String key, boolean positive, double weight)
    {
        public String getText()
        {
            return this.text;
        }

        public String getKey()
        {
            return this.key;
        }

        public boolean isPositive()
        {
            return this.positive;
        }

        public double getWeight()
        {
            return this.weight;
        }
    }

    /**
     * Gathers training samples: explicit labels at full weight, then inferred outcomes from the settled
     * log and recent utterances, keeping only the newest 400 inferred ones.
     */
    public static synchronized List<Sample> samples()
    {
        final List<Sample> all = new ArrayList<>();

        for (final var entry : loadLabels().entrySet())
            all.add(new Sample(entry.getKey(), entry.getValue(), true, 1.0));

        // A malformed line ends in the catch, after any of its earlier clauses have already been
        // added.
        for (final String line : readSettledLines())
        {
            try
            {
                for (final JsonElement element : JsonParser.parseString(line).getAsJsonObject()
                        .getAsJsonArray("clauses"))
                {
                    final JsonObject clause = element.getAsJsonObject();
                    final String text = clause.get("text").getAsString();
                    final String action = clause.get("did").getAsString();

                    // Clauses without an action, clauses whose text has a hand label (the label
                    // wins), and undecided clauses are skipped.
                    if (action.isEmpty() || labels.containsKey(text) || !clause.has("kept"))
                        continue;

                    all.add(new Sample(text, action, clause.get("kept").getAsBoolean(),
                            clause.get("kept").getAsBoolean() ? 0.3 : 0.5));
                }
            }
            catch (final Exception ignored)
            {
            }
        }

        // Adds in-memory outcomes not yet flushed; utterances in settled are skipped because the
        // file lines above already cover them.
        for (final Utterance utterance : recent)
        {
            for (final Clause clause : utterance.getClauses())
            {
                if (settled.contains(utterance) || clause.action.isEmpty() || clause.kept == null
                        || labels.containsKey(clause.text))
                {
                    continue;
                }

                all.add(new Sample(clause.text, clause.action, clause.kept, clause.kept ? 0.3 : 0.5));
            }
        }

        final List<Sample> confirmed = new ArrayList<>();
        List<Sample> inferred = new ArrayList<>();

        // Splits by weight: hand labels go to confirmed, everything else to inferred.
        for (final Sample sample : all)
            (sample.getWeight() >= 1.0 ? confirmed : inferred).add(sample);

        // File lines come before in-memory ones, so the tail is the newest. With 450 inferred
        // samples, the first 50 are dropped.
        if (inferred.size() > 400)
            inferred = inferred.subList(inferred.size() - 400, inferred.size());

        confirmed.addAll(inferred);
        return confirmed;
    }

    public static synchronized void flushSettled()
    {
        final long now = System.currentTimeMillis();
        settleStale(now);

        final StringBuilder block = new StringBuilder();

        for (final Utterance utterance : recent)
        {
            // Writes only utterances past the repair window that have not been flushed before, so
            // each is appended once.
            if (settled.contains(utterance) || now - utterance.getAt() < REPAIR_WINDOW_MS)
                continue;

            block.append(toJson(utterance)).append('\n');
            settled.add(utterance);
        }

        // trim drops the final newline because appendLine adds one; an empty block writes nothing.
        appendLine("voice-settled.jsonl", block.toString().trim());
    }

    private static List<String> readSettledLines()
    {
        // A missing or unreadable file yields an empty list, and blank lines are removed before
        // returning.
        final List<String> lines = new ArrayList<>();

        try
        {
            final Path file = logDir().resolve("voice-settled.jsonl");

            if (Files.exists(file))
                lines.addAll(Files.readAllLines(file, StandardCharsets.UTF_8));
        }
        catch (final IOException ignored)
        {
        }

        lines.removeIf(String::isBlank);
        return lines;
    }

    private static String toJson(final Utterance utterance)
    {
        final JsonObject object = new JsonObject();
        object.addProperty("at", utterance.getAt());
        object.addProperty("heard", utterance.getHeard());

        final JsonArray clauses = new JsonArray();

        for (final Clause clause : utterance.getClauses())
        {
            final JsonObject element = new JsonObject();
            element.addProperty("text", clause.text);
            element.addProperty("did", clause.action);

            // kept is written only once decided, which is why samples checks has("kept") when
            // reading back.
            if (clause.kept != null)
                element.addProperty("kept", clause.kept);

            final JsonArray top = new JsonArray();

            for (int i = 0; i < clause.tokens.length; i++)
            {
                final JsonArray pair = new JsonArray();
                pair.add(clause.tokens[i]);
                // Scores are rounded to three decimals: 0.87654 becomes 877 and then 0.877.
                pair.add(Math.round(clause.scores[i] * 1000) / 1000.0);
                top.add(pair);
            }

            element.add("top", top);
            clauses.add(element);
        }

        object.add("clauses", clauses);
        return gson.toJson(object);
    }

    private static void appendLine(String file, final String line)
    {
        // Null or blank input writes nothing.
        if (line == null || line.isBlank())
            return;

        try
        {
            Files.createDirectories(logDir());
            // CREATE with APPEND makes the file on first use and adds to it afterwards. I/O
            // failures are only logged at debug level.
            Files.writeString(logDir().resolve(file), line + "\n", StandardCharsets.UTF_8,
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        }
        catch (final IOException e)
        {
            MineControl.LOGGER.debug("voice log: {}", e.toString());
        }
    }
}
