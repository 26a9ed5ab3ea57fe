/*
 * Scores a sentence against the intent list with a linear head over per-intent embedding rows, and
 * retrains that head in the background from logged corrections. score loads a saved head lazily
 * through loadHead. startTraining runs run on a daemon thread, which embeds the corrections and
 * the basic phrases, fine-tunes from the bundled head with Adam, and writes and installs the
 * result only if it passes the accuracy and agreement gates. weights, bias and temperature are
 * shared between caller threads and the trainer, and are replaced together under the class lock;
 * reset drops them so that score returns null again.
 */
package stream.landmark.minecontrol.snapshot;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import stream.landmark.minecontrol.MineControl;

/**
 * A learned head that scores a spoken sentence against the intent entries.
 *
 * It is trained on top of the bundled head from the logged corrections. A
 * trained head is only saved when it is no worse on the corrections and still
 * agrees with the bundled head on a set of basic phrases; otherwise the old
 * one keeps going.
 */
public final class VoiceHead {

    private VoiceHead() {}

    // Progress text, written from the trainer thread
    public static volatile String status = "";
    /**
     * Set on the caller thread before the trainer starts and cleared in its finally block, so a
     * startTraining call made while a run is in progress returns at once.
     */
    public volatile static boolean training = false;

    private static final String HEAD_FILE = "voice-head.json";

    /**
     * Null means there is no learned head, and score then returns null. It must be as long as
     * every feature row, because logits multiplies row entries by weights index for index.
     */
    private static volatile float[] weights = null;
    private static volatile float bias = 0f;
    /**
     * Every logit is divided by this. It is 1 when the saved file has no temperature key, which
     * leaves logits unscaled.
     */
    private static volatile float temperature = 1f;
    /**
     * Set before the read is attempted, so a missing or unreadable file is looked for only once
     * per run of the program. reset and a finished training also set it, so the file is not read
     * again.
     */
    private static boolean loaded = false;

    /** Loads the learned head once; true if one is available */
    public static synchronized boolean loadHead() {
        if (!loaded) {
            loaded = true;
            try {
                Path p = AiService.getDataDir().resolve(HEAD_FILE);
                if (Files.exists(p)) {
                    JsonObject o = JsonParser.parseString(Files.readString(p)).getAsJsonObject();
                    weights = toFloats(o.getAsJsonArray("weight"));
                    bias = o.get("bias").getAsFloat();
                    temperature = o.has("temperature") ? o.get("temperature").getAsFloat() : 1f;
                }
            } catch (Exception ignored) {
                // Any read or parse failure, including a missing key, leaves no head rather than a
                // half-filled one.
                weights = null;
            }
        }
        return weights != null;
    }

    /** What the learned head thinks, null until one exists */
    static double[] score(String sentence, List<String> intentEntries) {
        // Each feature row belongs to one intent entry, so the returned probabilities line up with
        // intentEntries by index and sum to 1. The result is null when no head is loaded or the
        // embedding is unavailable.
        float[] w;
        float b, temp;
        synchronized (VoiceHead.class) {
            if (!loadHead()) return null;
            w = weights; b = bias; temp = temperature;
        }
        float[][] features = StubBuild.embed(sentence,
                "What does the speaker want the Minecraft bot to do right now? Their latest words win.",
                intentEntries);
        return features == null ? null : softmax(logits(features, w, b, temp));
    }

    /** Deletes the learned head: reverts to the bundled one */
    public static synchronized void reset() {
        // Setting loaded keeps loadHead from looking for the file again, so score returns null
        // until a new head is trained.
        try { Files.deleteIfExists(AiService.getDataDir().resolve(HEAD_FILE)); } catch (Exception ignored) {}
        weights = null;
        loaded = true;
        status = "Back to the original.";
    }

    /** One training row: per-intent features, label index, whether the label is right, weight, optional soft targets */
    record Sample(float[][] features, int label, boolean positive, double weight, double[] soft) {}

    /** Common phrases whose bundled-head predictions are kept as soft targets while training */
    private static final String[] BASICS = {
            "jump", "stop", "mine", "mine the tree", "dig down", "attack the zombie",
            "kill it", "run", "sprint forward", "go left", "strafe right", "turn left", "turn right a little",
            "turn around", "look up", "look down", "walk forward", "back up", "eat something", "open the chest",
            "pick up the items", "place a block", "pillar up", "swim", "crouch", "climb over that",
            "go to the tree", "select the sword", "explore", "run away", "undo that", "hold jump",
            "do a little dance", "thanks for the follow", "what is up guys", "lol chat is wild", "hello everyone",
            "that was crazy", "i need a drink", "follow me on twitter"};

    /** Trains a new head on a background thread */
    public static void startTraining() {
        // A second call while a run is in progress returns at once. Why a run ended early is
        // reported only through status, and any exception or error is logged there without
        // reaching the caller.
        if (training) return;
        training = true;
        Thread t = new Thread(() -> {
            try {
                run();
            } catch (Throwable t2) {
                status = "Training stopped: " + t2.getMessage();
                MineControl.LOGGER.warn("voice training failed", t2);
            } finally {
                training = false;
            }
        }, "minecontrol-voice-train");
        // A daemon thread, so an unfinished run does not keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    private static void run() throws Exception {
        // Every early return leaves the saved head untouched and only updates status.
        if (AiService.getState() != AiService.Status.READY) { status = "The local AI isn't running."; return; }
        VoiceLog.flushSettled();
        List<VoiceLog.Sample> corrections = VoiceLog.samples();

        List<String> intentKeys = BotPrompts.keyList(BotPrompts.intentDescriptions);
        List<String> intentEntries = BotPrompts.entriesToLines(BotPrompts.intentDescriptions);

        // Corrections whose key is not an intent mode are skipped
        List<Sample> corrs = new ArrayList<>();
        int embedded = 0;
        for (VoiceLog.Sample s : corrections) {
            // k becomes the label index. The keys come from the same descriptions as
            // intentEntries, so k matches the order of the feature rows.
            int k = intentKeys.indexOf(s.getKey());
            if (k < 0) continue;
            status = "Reading your examples " + (++embedded) + " / " + corrections.size();
            float[][] f = StubBuild.embed(VoiceCommands.heardJson(s.getText()),
                    "What does the speaker want the Minecraft bot to do right now? Their latest words win.",
                    intentEntries);
            // A null embedding abandons the whole run and discards the rows already read.
            if (f == null) { status = "Jev stopped answering."; return; }
            corrs.add(new Sample(f, k, s.isPositive(), s.getWeight(), null));
        }
        long paid = corrs.stream().filter(x -> x.positive && x.weight >= 1.0).count();
        // Only corrections whose key matched an intent count here, so four intent corrections
        // logged among many other keys still stop the run.
        if (corrs.size() < 5) {
            status = "Needs at least 5 examples (has " + corrs.size() + "). Talk to it, then fix a few on this screen.";
            return;
        }

        // Train on top of the bundled head
        JsonObject original = JsonParser.parseString(Files.readString(
                AiService.getDataDir().resolve("tinyjev-1.7b-head.json"))).getAsJsonObject();
        // The bundled weights are both the starting point and the L2 anchor. The bundled file is
        // required: a read failure ends the run through the thread's catch.
        float[] start = toFloats(original.getAsJsonArray("weight"));
        float startBias = original.get("bias").getAsFloat();
        float temperature = original.has("temperature") ? original.get("temperature").getAsFloat() : 1f;

        // Basic phrases keep the bundled head's predictions as soft targets
        double before = accuracy(corrs, start, startBias, temperature);
        // This is the sum, not the mean, of the correction weights. Each basic row gets that sum
        // spread over the basics, with a floor of 0.5. For example, 20 corrections of weight 1
        // over the 40 basics give 20 / 40 = 0.5, so the basics together weigh as much as the
        // corrections.
        double meanWeight = corrs.stream().mapToDouble(Sample::weight).sum();
        List<Sample> old = new ArrayList<>();
        for (String base : BASICS) {
            status = "Reading the basics " + (old.size() + 1) + " / " + BASICS.length;
            float[][] f = StubBuild.embed(VoiceCommands.heardJson(base),
                    "What does the speaker want the Minecraft bot to do right now? Their latest words win.",
                    intentEntries);
            if (f == null) { status = "Jev stopped answering."; return; }
            // The soft target is the bundled head's own distribution for the phrase, which pulls
            // the new head toward the old answers on these phrases.
            old.add(new Sample(f, /* unused for soft targets */ -1, true,
                    Math.max(0.5, meanWeight / BASICS.length),
                    softmax(logits(f, start, startBias, temperature))));
        }
        List<Sample> data = new ArrayList<>(corrs);
        data.addAll(old);

        // Adam on weighted cross-entropy, with an L2 pull back toward the bundled weights
        int dim = start.length;
        // Parameters are held as doubles for the updates and copied to floats each epoch for
        // logits. The bias sits at index dim in the gradient and moment arrays.
        double[] w = new double[dim];
        for (int i = 0; i < dim; i++) w[i] = start[i];
        double b = startBias;
        double[] mw = new double[dim + 1], vw = new double[dim + 1];
        double eta = 0.003, l2 = 0.02, beta1 = 0.9, beta2 = 0.999;
        int epochs = 200;
        // Full batch: each epoch computes one gradient over all rows and takes one Adam step. t
        // starts at 1 so the bias corrections 1 - beta^t are never zero.
        for (int t = 1; t <= epochs; t++) {
            double[] g = new double[dim + 1];
            double batch = 0;
            float[] wf = new float[dim];
            for (int j = 0; j < dim; j++) wf[j] = (float) w[j];
            for (Sample s : data) {
                double[] p = softmax(logits(s.features, wf, (float) b, temperature));
                // p has one entry per intent, so c indexes both the class and its feature row.
                for (int c = 0; c < p.length; c++) {
                    // t2 is the derivative of the row's loss with respect to logit c. For basics
                    // it is p minus the soft target. For positive corrections it is p minus the
                    // one-hot label, so p = [0.7, 0.2, 0.1] with label 0 gives [-0.3, 0.2, 0.1].
                    // For negative rows it is the derivative of -log(1 - p[label]), which works
                    // out to p[label] at the label and -p[c]*p[label]/(1 - p[label]) elsewhere,
                    // with the divisor floored at 1e-6.
                    double t2 = s.soft != null ? p[c] - s.soft[c]
                            : s.positive ? p[c] - (c == s.label ? 1.0 : 0.0)
                            // Negative rows push probability away from their label
                            : c == s.label ? p[c] * (1 - p[c]) / Math.max(1e-6, 1 - p[s.label])
                            : -p[c] * p[s.label] / Math.max(1e-6, 1 - p[s.label]);
                    // Scaled by the row weight, and by 1/temperature because each logit is divided
                    // by temperature.
                    double d = t2 * (s.weight / temperature);
                    float[] features = s.features[c];
                    // Logit c depends on the weights only through feature row c, and every logit
                    // shares the one bias, so the bias gradient is the sum of d.
                    for (int j = 0; j < dim; j++) g[j] += d * features[j];
                    g[dim] += d;
                }
                // batch sums the row weights, so the gradient below is a weighted mean. It is
                // positive because basic rows weigh at least 0.5.
                batch += s.weight;
            }
            for (int j = 0; j <= dim; j++) {
                // The L2 term is the gradient of l2 * (w - start)^2 and is left off the bias.
                double gr = g[j] / batch + (j < dim ? 2 * l2 * (w[j] - start[j]) : 0);
                mw[j] = beta1 * mw[j] + (1 - beta1) * gr;
                vw[j] = beta2 * vw[j] + (1 - beta2) * gr * gr;
                // Bias-corrected Adam step. The 1e-8 keeps the division finite while the second
                // moment is still zero.
                double step = eta * (mw[j] / (1 - Math.pow(beta1, t)))
                        / (Math.sqrt(vw[j] / (1 - Math.pow(beta2, t))) + 1e-8);
                if (j < dim) w[j] -= step; else b -= step;
            }
            // Status is updated every 20 epochs; epoch 60, for example, shows 30%.
            if (t % 20 == 0) status = "Training " + (t * 100 / epochs) + "%";
        }

        float[] trained = new float[dim];
        for (int j = 0; j < dim; j++) trained[j] = (float) w[j];
        // Filtering out the soft rows leaves exactly the corrections, so after is measured on the
        // same rows as before.
        double after = accuracy(data.stream().filter(x -> x.soft == null).toList(),
                trained, (float) b, temperature);
        // Keep the new head only if it is no worse on the corrections and still agrees on the basics
        double gated = softAgreement(old, trained, (float) b, temperature);
        // Both gates must pass: accuracy may not drop, and at least 36 of the 40 basics must keep
        // the bundled head's top intent. The 1e-9 keeps equal accuracies from failing through
        // rounding.
        if (after + 1e-9 < before || gated < 0.9) {
            status = "Training didn't help. Kept the old one.";
            return;
        }

        // Copying the bundled JSON keeps its temperature and any other keys, so loadHead later
        // reads the same temperature that training used.
        JsonObject out = original.deepCopy();
        JsonArray arr = new JsonArray();
        for (float v : trained) arr.add(v);
        out.add("weight", arr);
        out.addProperty("bias", b);
        // This count includes the basic rows; the status line below reports only the corrections.
        out.addProperty("trained_on", data.size());
        Files.writeString(AiService.getDataDir().resolve(HEAD_FILE), new Gson().toJson(out));
        // The head is written to disk first, then the fields are swapped together under the class
        // lock that loadHead and reset also hold.
        synchronized (VoiceHead.class) {
            weights = trained; bias = (float) b; VoiceHead.temperature = temperature; loaded = true;
        }
        status = "Learned from " + (data.size() - old.size()) + " examples.";
    }

    /** Share of rows whose top intent matches the top soft target */
    private static double softAgreement(List<Sample> data, float[] w, float b, float temperature) {
        // Ties go to the lowest index on both sides, and an empty list counts as full agreement.
        int ok = 0;
        for (Sample s : data) {
            double[] p = softmax(logits(s.features, w, b, temperature));
            int mine = 0, theirs = 0;
            for (int c = 1; c < p.length; c++) {
                if (p[c] > p[mine]) mine = c;
                if (s.soft[c] > s.soft[theirs]) theirs = c;
            }
            if (mine == theirs) ok++;
        }
        return data.isEmpty() ? 1.0 : ok / (double) data.size();
    }

    /**
     * A positive row counts as right when its top intent is the label, a negative row when its top
     * intent is not the label. An empty list scores 0.
     */
    private static double accuracy(List<Sample> data, float[] w, float b, float temperature) {
        int right = 0;
        for (Sample s : data) {
            double[] p = softmax(logits(s.features, w, b, temperature));
            int best = 0;
            for (int c = 1; c < p.length; c++) if (p[c] > p[best]) best = c;
            if (s.positive == (best == s.label)) right++;
        }
        return data.isEmpty() ? 0 : right / (double) data.size();
    }

    /**
     * One logit per feature row: the dot product with the shared weights plus bias, divided by
     * temperature.
     */
    static double[] logits(float[][] features, float[] w, float b, float temperature) {
        double[] z = new double[features.length];
        for (int c = 0; c < features.length; c++) {
            double dot = 0;
            float[] f = features[c];
            for (int j = 0; j < f.length; j++) dot += f[j] * w[j];
            z[c] = (dot + b) / temperature;
        }
        return z;
    }

    /**
     * Subtracting the max before exp keeps large logits from overflowing without changing the
     * result. For example, [1000, 999] becomes [0, -1], which gives about [0.73, 0.27]. At least
     * one logit is needed.
     */
    static double[] softmax(double[] z) {
        double max = z[0];
        for (double v : z) max = Math.max(max, v);
        double sum = 0;
        double[] p = new double[z.length];
        for (int i = 0; i < z.length; i++) { p[i] = Math.exp(z[i] - max); sum += p[i]; }
        for (int i = 0; i < z.length; i++) p[i] /= sum;
        return p;
    }

    /**
     * A non-numeric entry throws here, which loadHead turns into no head.
     */
    private static float[] toFloats(JsonArray array) {
        float[] out = new float[array.size()];
        for (int i = 0; i < out.length; i++) out[i] = array.get(i).getAsFloat();
        return out;
    }

    /**
     * Rounds a fraction to a whole percent, so 0.904 gives 90%.
     */
    private static String pct(double value) {
        return Math.round(value * 100) + "%";
    }
}
