package stream.landmark.minecontrol.snapshot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import stream.landmark.minecontrol.MineControl;
import stream.landmark.minecontrol.StringDecoder;

public class ModConfig {

    public static final int SCHEMA_VERSION = 1;

    public static final String DEFAULT_API_BASE = StringDecoder.decode("");

    /** Read at construct time, so the -Dminecontrol.apiBase property also applies to a config file without an apiBase key. */
    public String apiBase = System.getProperty("minecontrol.apiBase", StringDecoder.decode(""));
    public String token = "";
    public boolean startSeen = false;
    public boolean spawnMap = true;

    /** True when the selected mode is "off" (skills off). */
    public boolean isOffMode() { return "off".equalsIgnoreCase(mode); }
    public boolean devBuild = false;
    /** Ids that passed the AI test. */
    public java.util.Set<String> aiTestOk = new java.util.HashSet<>();
    public boolean paidEventsAddBlocks = true;
    public boolean subsAddBlocks = false;
    public boolean paidBlocksRedeemOnly = false;
    /** Death-ladder scale; non-positive or NaN becomes 1, then clamped to 0.1-10 on load. */
    public double deathLadderScale = 1.0;
    public Map<String, Integer> deathLadderOverrides = new HashMap<>();
    public String mode = MODE_CHALLENGE;
    public static final String MODE_CHALLENGE = "challenge";
    public static final String MODE_CASUAL = "casual";
    public static final String MODE_FILL_THE_PIT = "fill_the_pit";
    public static final String MODE_PARKOUR = "parkour";
    public static final String MODE_OFF = "off";
    /** Normalizes a mode key; null or unknown values map to challenge. */
    private static String parseMode(String m) {
        if (m == null) return MODE_CHALLENGE;
        return switch (m.toLowerCase(java.util.Locale.ROOT)) {
            case "casual" -> MODE_CASUAL;
            case MODE_FILL_THE_PIT -> MODE_FILL_THE_PIT;
            case MODE_PARKOUR -> MODE_PARKOUR;
            case MODE_CHALLENGE -> MODE_CHALLENGE;
            case MODE_OFF -> MODE_OFF;
            default -> MODE_CHALLENGE;
        };
    }
    /** True when the selected mode is Parkour. */
    public boolean isParkourMode() { return MODE_PARKOUR.equalsIgnoreCase(mode); }
    /** Parkour viewer opt-in; off by default. */
    public boolean parkourAutoBot = false;
    /** Fill the Pit — wins needed for victory; clamped to 1-100 on load (below 1 becomes 10). */
    public int fillPitGoalWins = 10;
    /** Fill the Pit — per-world pit configuration, keyed by world id, stored as a serialized string. */
    public Map<String, String> worldPitConfig = new HashMap<>();

    public String getWorldPitConfig(String worldId) {
        return worldPitConfig == null ? null : worldPitConfig.get(worldId);
    }
    public void setWorldPitConfig(String worldId, String json) {
        if (worldPitConfig == null) worldPitConfig = new HashMap<>();
        worldPitConfig.put(worldId, json);
    }
    /** Parkour — wins needed for victory; clamped to 1-100 on load (below 1 becomes 10). */
    public int parkourWinsGoal = 10;
    /** Per-world game mode, keyed by world id; values are normalized by parseMode. */
    public Map<String, String> worldModes = new HashMap<>();
    public String getWorldMode(String worldId) { return worldModes == null ? null : worldModes.get(worldId); }
    public void setWorldMode(String worldId, String mode) { if (worldModes == null) worldModes = new HashMap<>(); worldModes.put(worldId, parseMode(mode)); }

    /** Modes whose brief the player has hidden. */
    public Map<String, Boolean> modeBriefsHidden = new HashMap<>();
    public boolean isModeBriefHidden(String m) {
        return modeBriefsHidden != null && Boolean.TRUE.equals(modeBriefsHidden.get(m));
    }
    public void setModeBriefHidden(String m, boolean hidden) {
        if (modeBriefsHidden == null) modeBriefsHidden = new HashMap<>();
        if (hidden) modeBriefsHidden.put(m, Boolean.TRUE);
        else modeBriefsHidden.remove(m);
    }
    /** Display-safe friendly mode name — "Skills off" for off; unknown keys are returned unchanged. */
    public static String modeLabel(String m) {
        return switch (m == null ? "" : m) {
            case MODE_CHALLENGE -> "BlockBusters";
            case MODE_CASUAL -> "Play with Skills";
            case MODE_FILL_THE_PIT -> "Fill the Pit";
            case MODE_PARKOUR -> "Parkour";
            case MODE_OFF -> "Skills off";
            default -> m;
        };
    }
    /** True when the selected mode is BlockBusters (challenge). */
    public boolean isChallengeMode() { return MODE_CHALLENGE.equalsIgnoreCase(mode); }

    public String activeChallengeWorld = null;
    /** Blocks one cent buys; clamped to 1-100 on load. */
    public int blocksPerCent = 1;
    // cents per block; clamped to 1-10 on load
    public int centsPerBlock = 1;

    /** How fast the pause menu scrolls; clamped to 0.1..5 on load. */
    public double menuScrollSpeed = 0.75;

    // starting balance in blocks; at least 1
    public long startingBlocks = 10000L;

    // ---- reset goal ----
    /** Master toggle for resets. */
    public boolean resetGoalEnabled = true;
    /** Base goal amount (blocks); at least 1000. */
    public long resetGoalBaseBlocks = 50000L;
    /** How the goal grows each wave: "double" (default) or "add" (adds
     *  {@link #resetGoalGrowthBlocks} per wave). Anything else falls back to "double". */
    public String resetGoalGrowth = "double";
    /** Linear growth step (blocks) when {@link #resetGoalGrowth} is "add"; at least 1000. */
    public long resetGoalGrowthBlocks = 50000L;
    /** Optional cap for the goal (blocks); 0 = uncapped, values under 1000 become 0. */
    public long resetGoalCapBlocks = 0L;

    /** Remaining-blocks percent at or below which a death counts as a reset death. */
    public int resetTriggerPct = 20;
    /** Max resets per run; 0 = unlimited. */
    public int maxResets = 0;

    /** Port of the local relay. */
    public int distortRelayPort = 47810;
    /** Microphone name; "" = the system default input. */
    public String voiceMic = "";
    /** Mic gain. Linear: 1.0 = unity. */
    public float voiceGain = 1.0f;
    /** Voice trigger threshold in decibels (negative; 0 = full scale). */
    public float voiceThresholdDb = -42.0f;
    /** Seconds a bot run lasts. */
    public int botSeconds = 60;
    public boolean voiceEverything = true;

    /** Master on/off for visual & audio effects; forced back on by sanitize() on every load. */
    public boolean effectsEnabled = true;
    public boolean hudEnabled = true;
    public boolean deathRewardsEnabled = true;
    public boolean bedrockEscape = true;
    /** Flat streak-bonus preference. */
    public boolean streakBonusesEnabled = true;

    /** Per-mode overrides of {@link #streakBonusesEnabled}; null = follow the flat preference. */
    public Boolean streakBonusesCasual = null;
    public Boolean streakBonusesParkour = null;
    public Boolean streakBonusesPit = null;
    /** True when streak bonuses currently apply — the active mode's override if set, else the flat
     *  preference. */
    public boolean isStreakBonusEnabled() {
        if (isFillThePitMode()) return streakBonusesPit != null ? streakBonusesPit : streakBonusesEnabled;
        if (isParkourMode()) return streakBonusesParkour != null ? streakBonusesParkour : streakBonusesEnabled;
        if (MODE_CASUAL.equalsIgnoreCase(mode)) return streakBonusesCasual != null ? streakBonusesCasual : streakBonusesEnabled;
        return streakBonusesEnabled;
    }

    /** Fill the Pit countdown; null = enabled. Seconds below 1 fall back to 10 and are capped at 60. */
    public Boolean pitCountdownEnabled = null;
    public int pitCountdownSeconds = 10;
    public boolean isPitCountdownEnabled() { return pitCountdownEnabled == null || pitCountdownEnabled; }
    public int getPitCountdownSeconds() { return pitCountdownSeconds < 1 ? 10 : Math.min(60, pitCountdownSeconds); }

    /** Whether explosions spawn at the crosshair block. */
    public boolean explosionsOnCrosshair = false;

    // ---- HUD layout ----

    /** Per-overlay placement: enabled flag, position and scale. */
    public static class HudPlacement {
        public boolean enabled = true;
        public int x, y;
        public float scale = 1.0f; // per-overlay scale; clamped to [0.5, 2.5] on load
        public HudPlacement() {}
        public HudPlacement(boolean e, int x, int y) { this(e, x, y, 1.0f); }
        public HudPlacement(boolean e, int x, int y, float scale) { this.enabled = e; this.x = x; this.y = y; this.scale = scale; }
    }
    /** Allowed per-overlay scale range. */
    public static final float SCALE_MIN = 0.5f;
    public static final float SCALE_MAX = 2.5f;
    public static float clampScale(float s) { return s < SCALE_MIN ? SCALE_MIN : (s > SCALE_MAX ? SCALE_MAX : s); }

    /** Overlay key → placement. */
    public Map<String, HudPlacement> hudLayout = new HashMap<>();

    public HudPlacement getHudPlacement(String key) { return hudLayout == null ? null : hudLayout.get(key); }
    public void setHudPlacement(String key, HudPlacement h) {
        if (hudLayout == null) hudLayout = new HashMap<>();
        hudLayout.put(key, h);
    }

    /** Config schema version (0 = pre-versioning file). Bump SCHEMA_VERSION and add a migrateStep case
     *  when a field is renamed, repurposed or removed — see migrate(). Gson fills new fields with defaults. */
    public int schemaVersion = 0;

    // ---- update check ------------------------------------------------------
    /** The mod version this config last ran under. */
    public String lastSeenVersion = "";
    /** Whether to check for a newer build. */
    public boolean updateCheck = true;
    /** When the last check ran (epoch-ms). */
    public long updateCheckAt = 0;
    /** The newest version the last check found, and where to get it. */
    public String updateFoundVersion = "";
    public String updateFoundUrl = "";
    public boolean linkedOnce = false;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static transient Path path;
    /** The file on disk could not be read: it is kept as it is, so nothing is saved over it. */
    private transient boolean keepUnreadableFile;

    // The running MineControl version, resolved once from Fabric Loader metadata.
    private static transient String runningVersion;
    /** The installed mod version, or "unknown". */
    public static String getRunningVersion() {
        if (runningVersion == null) {
            runningVersion = net.fabricmc.loader.api.FabricLoader.getInstance()
                    .getModContainer("minecontrol")
                    .map(c -> c.getMetadata().getVersion().getFriendlyString())
                    .orElse("unknown");
        }
        return runningVersion;
    }

    /** True when the selected mode is Fill the Pit. */
    public boolean isFillThePitMode() { return MODE_FILL_THE_PIT.equalsIgnoreCase(mode); }

    /** Whether explosions land on the crosshair block. */
    public boolean isExplosionsOnCrosshair() { return explosionsOnCrosshair; }
    public void setExplosionsOnCrosshair(boolean v) { this.explosionsOnCrosshair = v; }

    /**
     * True once this client holds a token with the expected prefix and a non-blank API base.
     */
    public boolean isApiReady() {
        return token != null && !token.isEmpty() && token.startsWith(StringDecoder.decode(""))
            && apiBase != null && !apiBase.isBlank();
    }

    /**
     * Re-reads the token (and the API base, when set) from disk into this config — RAM only, nothing here
     * writes. Returns true when the token changed.
     */
    public synchronized boolean reloadToken() {
        Path source = getConfigPath();
        try {
            if (!Files.exists(source)) return false;
            ModConfig disk = GSON.fromJson(Files.readString(source), ModConfig.class);
            if (disk == null || disk.token == null || disk.token.isBlank()) return false;
            boolean uuidChanged = !disk.token.equals(this.token);
            this.token = disk.token; // copied as-is
            if (disk.apiBase != null && !disk.apiBase.isBlank()) this.apiBase = disk.apiBase;
            return uuidChanged;
        } catch (Exception e) {
            MineControl.LOGGER.debug(StringDecoder.decode(""), e.toString());
            return false;
        }
    }

    public static Path getConfigPath() {
        if (path == null) {
            path = FabricLoader.getInstance().getConfigDir().resolve("minecontrol.json");
        }
        return path;
    }

    public static ModConfig load() {
        Path p = getConfigPath();
        boolean unreadable = false;
        try {
            if (Files.exists(p)) {
                String json = Files.readString(p);
                ModConfig cfg = GSON.fromJson(json, ModConfig.class);
                if (cfg != null) {
                    cfg.migrate();

                    // -Dminecontrol.apiBase overrides whatever apiBase the file holds.
                    String overrideApi = System.getProperty("minecontrol.apiBase");
                    if (overrideApi != null && !overrideApi.isBlank()) {
                        cfg.apiBase = overrideApi.trim();
                    }
                    return cfg;
                }
            }
        } catch (Exception e) {
            MineControl.LOGGER.warn("Failed to read minecontrol.json, using defaults", e);
            unreadable = true;
        }
        ModConfig fresh = new ModConfig();
        fresh.schemaVersion = SCHEMA_VERSION; // new files are already current
        fresh.keepUnreadableFile = unreadable;
        fresh.save();
        return fresh;
    }

    /**
     * Versioned migration runner: runs each migrateStep up to SCHEMA_VERSION after Gson has filled
     * defaults, clamps the values, and saves so the new version is stamped.
     */
    private void migrate() {
        if (schemaVersion >= SCHEMA_VERSION) { sanitize(); return; } // already current — clamp/normalize on load
        int from = schemaVersion;
        while (schemaVersion < SCHEMA_VERSION) {
            migrateStep(schemaVersion);
            schemaVersion++;
        }
        sanitize(); // always clamp after a migration too
        MineControl.LOGGER.info("minecontrol.json migrated: schema v{} → v{}", from, SCHEMA_VERSION);
        save(); // stamp the version
    }

    private void migrateStep(int from) {
        switch (from) {
            case 0 -> { } // v0 → v1 needs no field changes
            default -> MineControl.LOGGER.warn("minecontrol.json: no migration step for schema v{} — keeping fields as-is", from);
        }
    }

    /** Clamps and normalizes loaded values. Effects are always forced on. */
    private void sanitize() {
        effectsEnabled = true; // always forced on
        if (blocksPerCent < 1) blocksPerCent = 1;
        if (blocksPerCent > 100) blocksPerCent = 100;
        if (centsPerBlock < 1) centsPerBlock = 1;
        if (centsPerBlock > 10) centsPerBlock = 10;
        if (menuScrollSpeed < 0.1) menuScrollSpeed = 0.1;
        if (menuScrollSpeed > 5.0) menuScrollSpeed = 5.0;
        if (deathLadderScale <= 0 || Double.isNaN(deathLadderScale)) deathLadderScale = 1.0;
        if (deathLadderScale < 0.1) deathLadderScale = 0.1;
        if (deathLadderScale > 10.0) deathLadderScale = 10.0;
        if (deathLadderOverrides == null) deathLadderOverrides = new HashMap<>();
        if (startingBlocks < 1) startingBlocks = 1L;
        // reset-goal bounds
        if (resetGoalBaseBlocks < 1000) resetGoalBaseBlocks = 1000L;
        if (!"add".equals(resetGoalGrowth)) resetGoalGrowth = "double"; // anything but "add" = the compounding default
        if (resetGoalGrowthBlocks < 1000) resetGoalGrowthBlocks = 1000L;
        if (resetGoalCapBlocks < 1000) resetGoalCapBlocks = 0L; // 0 = uncapped
        // normalize the mode — unknown values map to challenge
        mode = parseMode(mode);
        // clamp the pit goal (1-100, below 1 → 10)
        if (fillPitGoalWins < 1) fillPitGoalWins = 10;
        if (fillPitGoalWins > 100) fillPitGoalWins = 100;
        // clamp the parkour wins goal (1-100, below 1 → 10)
        if (parkourWinsGoal < 1) parkourWinsGoal = 10;
        if (parkourWinsGoal > 100) parkourWinsGoal = 100;
        // seed null collections from older configs
        if (hudLayout == null) hudLayout = new HashMap<>();
        if (worldModes == null) worldModes = new HashMap<>();
        if (worldPitConfig == null) worldPitConfig = new HashMap<>();
        if (modeBriefsHidden == null) modeBriefsHidden = new HashMap<>();
        // clamp per-overlay scales: 0 (unset) → 1×, out of range → clamped
        for (HudPlacement p : hudLayout.values()) {
            if (p != null) p.scale = (p.scale <= 0) ? 1.0f : clampScale(p.scale);
        }
        // drop the retired "milestones" placement
        hudLayout.remove("milestones");
    }

    public synchronized void save() {
        if (keepUnreadableFile) return;
        try {
            Files.createDirectories(getConfigPath().getParent());
            Files.writeString(getConfigPath(), GSON.toJson(this));
        } catch (IOException e) {
            MineControl.LOGGER.warn("Failed to write minecontrol.json", e);
        }
    }
}
