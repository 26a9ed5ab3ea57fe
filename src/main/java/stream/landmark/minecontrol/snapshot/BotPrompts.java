/*
 * Holds the fixed question texts, keyed description maps and numeric answer scales for the local
 * model, plus helpers that turn them into prompt lines and display labels. Every map is built by
 * pairsToMap as an insertion-ordered LinkedHashMap, so keyList and entriesToLines return entries
 * in the order written. Each situation map and its action map share the same keys in the same
 * order. scaleForAction links an action string to a ChoiceScale, whose option list is what the
 * speaker can choose from and whose parallel value array turns the chosen option into a number.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Questions, label sets and amount scales for the local model. */
public final class BotPrompts
{
    /**
     * Frames the bot around breaking blocks; in the basic set that goes with it,
     * nothing_keep_mining is the only situation whose action is mine.
     */
    public static final String botRolePrompt = "The Minecraft bot's only job is breaking blocks. What is stopping it from mining right now?";

    /**
     * Never instantiated; everything is static, and the maps are built in field order when the
     * class is first initialised.
     */
    private BotPrompts()
    {
    }

    /** Basic situation key to its description. */
    public static final Map<String, String> situationsBasic = pairsToMap(
            "nothing_keep_mining", "nothing is in the way: keep breaking blocks",
            "weak_mob_attacking", "a zombie, skeleton, spider or bee is attacking or about to",
            "dangerous_mob_near", "a creeper, warden, wither or giant is near",
            "low_health_under_attack", "health is low and a hostile mob is around",
            "hungry", "hunger is low",
            "hazard_touching", "lava, flood water, a fall or a void shaft is touching the bot",
            "stuck_or_nothing_to_mine", "no block was broken for a while or there is nothing mineable in reach",
            "disoriented", "blinded or just teleported",
            "cannot_move", "stuck on a ride or frozen");

    /** Action for each basic situation. */
    public static final Map<String, String> basicActions = pairsToMap(
            "nothing_keep_mining", "mine",
            "weak_mob_attacking", "fight",
            "dangerous_mob_near", "flee",
            "low_health_under_attack", "flee",
            "hungry", "eat",
            "hazard_touching", "build_escape",
            "stuck_or_nothing_to_mine", "explore",
            "disoriented", "look_around",
            "cannot_move", "idle");

    /**
     * Goes with the situation maps. The basic and full sets share low_health_under_attack,
     * hazard_touching, disoriented and cannot_move with the same actions. dangerous_mob_near and
     * strong_or_explosive_mob have the same description and the flee action under different keys.
     */
    public static final String situationQuestion = "Which situation is the Minecraft bot in right now?";

    /** Full situation key to its description. */
    public static final Map<String, String> situationsFull = pairsToMap(
            "safe_block_in_crosshair", "no threat and the crosshair is on a mineable block",
            "weak_hostile_close", "a weak hostile mob is close and health is fine",
            "strong_or_explosive_mob", "a creeper, warden, wither or giant is near",
            "low_health_under_attack", "health is low and a hostile mob is around",
            "hungry_and_safe", "hunger is low and nothing is attacking",
            "hazard_touching", "lava, flood water, a fall or a void shaft is touching the bot",
            "loot_on_ground", "dropped items are lying nearby",
            "target_in_view", "a chest, ore or food animal is in view but not in reach",
            "disoriented", "blinded, just teleported or nothing visible",
            "cannot_move", "stuck on a ride or frozen",
            "nothing_happening", "safe, nothing useful in view");

    /** Action for each full situation. */
    public static final Map<String, String> fullActions = pairsToMap(
            "safe_block_in_crosshair", "mine",
            "weak_hostile_close", "fight",
            "strong_or_explosive_mob", "flee",
            "low_health_under_attack", "flee",
            "hungry_and_safe", "eat",
            "hazard_touching", "build_escape",
            "loot_on_ground", "pick_up",
            "target_in_view", "go_to",
            "disoriented", "look_around",
            "cannot_move", "idle",
            "nothing_happening", "explore");

    // ===== Intent: what the speaker wants the bot to do =====

    public static final String intentQuestion = "What does the speaker want the Minecraft bot to do right now? Their latest words win.";

    /** Intent key to its description; "none" covers speech that is not meant for the bot. */
    public static final Map<String, String> intentDescriptions = pairsToMap(
            "explore", "walk somewhere new to find ores, mobs or loot",
            "go_to", "go, walk or head to a place or thing: a chest, ore, tree, island, shore, player or anything named",
            "mine", "break, dig or chop blocks like stone, dirt or a tree: in front, straight down or straight up",
            "fight", "attack or hit a mob or animal",
            "flee", "run away from danger that is too strong to fight",
            "eat", "eat food from the inventory to refill hunger and heal",
            "pick_up", "collect dropped items lying on the ground nearby",
            "build_escape", "pillar up, wall off or place water to escape lava, a fall, a flood or a trap",
            "move_forward", "walk forward",
            "move_back", "walk backward or back up",
            "move_left", "step or strafe sideways to the left without turning",
            "move_right", "step or strafe sideways to the right without turning",
            "turn_left", "turn or rotate to the left, a little or a lot",
            "turn_right", "turn or rotate to the right, a little or a lot",
            "turn_around", "turn around 180 degrees",
            "look_up", "look up",
            "look_down", "look down",
            "jump", "jump",
            "hold_jump", "hold jump down: keep jumping nonstop, climb or bounce",
            "swim", "swim: keep afloat, swim up to the surface or swim across the water",
            "crouch", "crouch, sneak, squat or bob up and down, including jokes like taking a dump or t-bagging",
            "climb", "climb up or over something, or get past someone or something in the way: jump up blocks, go around it or tower up",
            "sprint", "sprint or run fast in the direction it is facing",
            "dance", "dance, spin around, celebrate or show off",
            "select", "switch to or hold an item from the hotbar: an axe, pickaxe, sword, shovel, food or blocks",
            "ride", "get on and ride something: a horse, donkey, pig, boat, minecart or camel",
            "use", "open or use the thing in front, like a chest, door or lever",
            "place", "place or put down a block: fill a hole, plug a gap, put dirt somewhere, build",
            "craft", "craft or make an item: planks, sticks, a crafting table, a pickaxe, a sword, an axe, torches",
            "stop", "stop everything and stand still",
            "undo", "go back to where it was before the last move",
            "none", "not an instruction for the bot: talking to chat or someone else, or thinking out loud");

    // ===== Amount scales for intents that carry a magnitude =====

    /** A question with answer options and the value each option stands for. */
    public record ChoiceScale(String question, List<String> options, int[] values)
    {
        /**
         * Options and values are parallel, so option i stands for values[i], and every scale here
         * has lists of equal length; in moveDistanceScale, about five blocks at index 2 gives 5.
         */
        public String getQuestion() { return question; }
        /**
         * The options come from List.of, so the returned list cannot be modified.
         */
        public List<String> getOptions() { return options; }
        /**
         * Returns the array itself, not a copy, so a write through it changes the scale for every
         * later caller.
         */
        public int[] getValues() { return values; }
    }

    /** Degrees to turn. */
    public static final ChoiceScale turnAmountScale = new ChoiceScale(
            "How far does the speaker want the bot to turn?",
            List.of("a tiny bit, about 10 degrees", "a little, about 25 degrees", "somewhat, about 45 degrees",
                    "a normal turn, about 90 degrees", "a lot, about 135 degrees", "all the way around, 180 degrees"),
            new int[]{10, 25, 45, 90, 135, 180});

    /** Degrees to look up or down. */
    public static final ChoiceScale lookAmountScale = new ChoiceScale(
            "How far up or down does the speaker want the bot to look?",
            List.of("a tiny bit", "a little", "a fair way", "all the way"),
            new int[]{10, 25, 45, 75});

    /** Blocks to travel for a directional move; -1 means keep going. */
    public static final ChoiceScale moveDistanceScale = new ChoiceScale(
            "How far does the speaker want the bot to go?",
            List.of("one step", "two or three blocks", "about five blocks", "about ten blocks",
                    "far, twenty or more blocks", "keep going until told otherwise"),
            new int[]{1, 3, 5, 10, 24, -1});

    /** Seconds to hold a sustained action. */
    public static final ChoiceScale durationScale = new ChoiceScale(
            "How long does the speaker want the bot to keep doing it?",
            List.of("a moment, about a second", "a few seconds", "about ten seconds",
                    "keep doing it until told otherwise"),
            new int[]{1, 3, 10, 20});

    /** Number of jumps. */
    public static final ChoiceScale jumpCountScale = new ChoiceScale(
            "How many times does the speaker want the bot to jump?",
            List.of("once", "twice", "a few times", "many times, over and over"),
            new int[]{1, 2, 3, 8});

    /** The amount scale for an action, or null when the action carries no magnitude. */
    public static ChoiceScale scaleForAction(String action)
    {
        // Switching on a null action throws a NullPointerException; any unlisted action returns
        // null, meaning it carries no amount.
        return switch (action)
        {
            // Both turn directions share one degree scale; every value is positive, so the
            // direction comes only from the action name.
            case "turn_left", "turn_right" -> turnAmountScale;
            // Look amounts go up to 75 degrees, against 180 for turns.
            case "look_up", "look_down" -> lookAmountScale;
            // Sprint shares the distance scale, so keep going comes through as -1, the only
            // negative value in any scale.
            case "move_forward", "move_back", "move_left", "move_right", "sprint" -> moveDistanceScale;
            // Sustained actions share one scale in seconds, where the last option maps to 20.
            case "hold_jump", "crouch", "dance", "swim" -> durationScale;
            // Counts of 1, 2, 3 and 8; hold_jump is timed instead, by the duration scale.
            case "jump" -> jumpCountScale;
            // Includes every situation action except the directional ones, such as mine, fight,
            // flee, look_around and idle.
            default -> null;
        };
    }

    // ===== Display: short labels for situation keys =====

    /** Short display label for each situation key. */
    public static final Map<String, String> situationLabels = pairsToMap(
            "nothing_keep_mining", "Nothing in the way",
            "weak_mob_attacking", "Mob attacking",
            "dangerous_mob_near", "Dangerous mob near",
            "low_health_under_attack", "Low health, under attack",
            "hungry", "Hungry",
            "hazard_touching", "Hazard touching me",
            "stuck_or_nothing_to_mine", "Nothing to mine here",
            "disoriented", "Can't see",
            "cannot_move", "Can't move",
            "safe_block_in_crosshair", "Block in front, safe",
            "weak_hostile_close", "Weak mob close",
            "strong_or_explosive_mob", "Dangerous mob near",
            "hungry_and_safe", "Hungry and safe",
            "loot_on_ground", "Loot on the ground",
            "target_in_view", "Something worth reaching",
            "nothing_happening", "Nothing happening");

    /** Lines of "key: description" in map order. */
    public static List<String> entriesToLines(Map<String, String> map)
    {
        // Sized to the map; each line joins key and description with a colon and a space, such as
        // hungry: hunger is low.
        List<String> lines = new ArrayList<>(map.size());
        // Iterates in insertion order, so lines come out in the order the pairs were written.
        for (Map.Entry<String, String> entry : map.entrySet())
        { lines.add(entry.getKey() + ": " + entry.getValue()); }
        return lines;
    }

    /** Keys in map order. */
    public static List<String> keyList(Map<String, String> map)
    { return new ArrayList<>(map.keySet()); }

    /** Display label for a key, or the key with underscores as spaces when it has none. */
    public static String labelFor(String key)
    { return situationLabels.getOrDefault(key, key.replace('_', ' ')); }

    /** Alternating key and value arguments to an ordered map. */
    private static Map<String, String> pairsToMap(String... pairs)
    {
        // A repeated key keeps its first position but takes the later value.
        Map<String, String> map = new java.util.LinkedHashMap<>();
        // Steps through the arguments in pairs; with an odd count the last unpaired key is dropped
        // because i + 1 < length fails for it, so 5 arguments give 2 entries.
        for (int i = 0; i + 1 < pairs.length; i += 2) { map.put(pairs[i], pairs[i + 1]); }
        // The map stays mutable and is held in public fields, so a change made through any of them
        // is seen by every user.
        return map;
    }
}
