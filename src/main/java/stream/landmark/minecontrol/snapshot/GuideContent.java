/*
 * Holds the fixed guide text for three mode ids and answers lookups by id. findGuide maps
 * "challenge", "parkour" and "fill_the_pit" to one of three static Guide values, and maps any
 * other id, including null, to null. hasGuide is that same lookup tested against null, so the two
 * can never disagree. getAccentColor keys on the same ids, so each guided mode gets its own color
 * and every other id falls back to one shared default. The guides are built once when the class is
 * initialized and never reassigned, so every caller gets the same Guide objects.
 */
package stream.landmark.minecontrol.snapshot;

/**
 * Static guide content for the modes. Each mode has a short brief and a
 * list of sections that describe the ideal run.
 */
final class GuideContent {

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private GuideContent() {}

    /**
     * One titled block of the full guide; getHeader and getBody return the same values as the
     * record's own header() and body() accessors.
     */
    record Section(String header, String body) {
        public String getHeader() { return header; }
        public String getBody() { return body; }
    }

    /**
     * Pairs the short brief lines, which the intro screen shows one paragraph each, with the
     * sections of the longer guide; the challenge guide, for example, has 4 brief lines and 9
     * sections.
     */
    record Guide(String[] brief, Section[] sections) {
        public String[] getBrief() { return brief; }
        public Section[] getSections() { return sections; }
    }

    /**
     * True for exactly the three ids that findGuide handles, because it is derived from that
     * lookup rather than keeping its own list.
     */
    static boolean hasGuide(String modeId) {
        return findGuide(modeId) != null;
    }

    static Guide findGuide(String modeId) {
        // A switch on a null String throws NullPointerException, so null is swapped out first and
        // reaches the default branch instead.
        return switch (modeId == null ? "" : modeId) {
            // The "challenge" id is served by the ultimateMarathonGuide field.
            case "challenge" -> ultimateMarathonGuide;
            case "parkour" -> parkourGuide;
            case "fill_the_pit" -> fillThePitGuide;
            // Callers must expect null here for any id without a guide.
            default -> null;
        };
    }

    /**
     * Keyed on the same ids as findGuide, so a new mode needs a case in both switches to get both
     * a guide and its own color.
     */
    static int getAccentColor(String modeId) {
        return switch (modeId == null ? "" : modeId) {
            // Values are ARGB ints whose top byte is 0xFF, meaning fully opaque.
            case "challenge" -> 0xFFF2C14E;
            case "parkour" -> 0xFF6EE7A0;
            case "fill_the_pit" -> 0xFFF87171;
            // Unknown and null ids share this color, so every id gets an opaque color.
            default -> 0xFF35C7DD;
        };
    }

    // ------------------------------------------------------------------
    // Challenge
    // ------------------------------------------------------------------
    private static final Guide ultimateMarathonGuide = new Guide(
            new String[] {
                    "Mine to the block goal.",
                    "Every cent viewers spend adds a block.",
                    "Viewers set off Skills along the way.",
                    "Run the recommended defaults."
            },
            new Section[] {
                    new Section("What this is",
                            stream.landmark.minecontrol.StringDecoder.decode("")),
                    new Section("Before you worry",
                            "Everything below describes the ideal run. None of it is a hard requirement, " +
                            "and nothing breaks if you drift. Aim close and your viewers will follow."),
                    new Section("Prices and Skills",
                            "Run the defaults. Leave prices where they are and leave each Skill enabled or disabled as it ships. " +
                            "Viewers learn the menu fast, and changing prices mid run breaks the habits they have built."),
                    new Section("Follows, subs, and raids",
                            "Rewards for new subscribers, follows, channel points, and raids are usually left off. " +
                            "The challenge is about the block counter, and one cent equals one block keeps it honest."),
                    new Section("The run",
                            "The strong recommendation, and it is only a recommendation: play end to end without stopping the stream. " +
                            "Restarting the cast for technical issues or the Twitch 48 hour limit is normal. " +
                            "Sleeping on or off stream is normal. The ideal is simply that the cast stays live and shows the game " +
                            "with the block counter on."),
                    new Section("Playing it straight",
                            "Dying on purpose to move death rewards is discouraged. So is turning the run into " +
                            "side bets with chat, like \"I bet I can't do X, and if I win Y happens, if you win Z happens\" to " +
                            "bait tips. Viewers tipped toward the goal on screen, and a side wager quietly replaces it."),
                    new Section("Say tip, not donation",
                            "Call it a tip, never a donation."),
                    new Section("Breaks and hiccups",
                            stream.landmark.minecontrol.StringDecoder.decode("")),
                    new Section("The finish",
                            "Finish the run. A challenge left incomplete leaves a bad taste, whether it was going well or badly. " +
                            "If it takes longer than planned, that is part of the story.")
            }
    );

    // ------------------------------------------------------------------
    // Parkour
    // ------------------------------------------------------------------
    private static final Guide parkourGuide = new Guide(
            new String[] {
                    "Finish courses to reach the wins goal.",
                    "Viewers set off Skills while you run.",
                    "A fall puts you back on the last pad.",
                    "Run the recommended defaults."
            },
            new Section[] {
                    new Section("What this is",
                            "A generated course over the void. Each finished course is a win, and the session runs to the wins goal. " +
                            "Viewers set off Skills while you run, some helping, some not. A fall puts you back on the last pad you reached. " +
                            "The ideal run is described below. None of it is a hard requirement."),
                    new Section("Prices and Skills",
                            "Run the defaults. Leave prices where they are and leave each Skill enabled or disabled as it ships. " +
                            "Changing prices mid run breaks the habits viewers have built."),
                    new Section("The run",
                            "Keep the cast live and on the course while a run is going. Restarting for technical issues is normal. " +
                            "Let Skills land as they come, even at rough moments, and skip side bets with chat that replace the course goal."),
                    new Section("Say tip, not donation",
                            "Call it a tip, never a donation."),
                    new Section("Breaks and the finish",
                            stream.landmark.minecontrol.StringDecoder.decode(""))
            }
    );

    // ------------------------------------------------------------------
    // Fill The Pit
    // ------------------------------------------------------------------
    private static final Guide fillThePitGuide = new Guide(
            new String[] {
                    "Fill the pit to win.",
                    "Likes, follows, gifts and tips drop TNT in it.",
                    "Run the recommended defaults."
            },
            new Section[] {
                    new Section("What this is",
                            "A creative pit you fill block by block. A full pit is a win, and the session runs to the wins goal. " +
                            "Likes, follows, gifts and tips from viewers drop TNT into the pit, and Skills add to the chaos. " +
                            "The ideal session is described below. None of it is a hard requirement."),
                    new Section("Prices and Skills",
                            "Run the defaults. Leave prices where they are and leave each Skill enabled or disabled as it ships. " +
                            "Steady prices keep viewers confident."),
                    new Section("The session",
                            "Keep the cast live and on the pit with the counter visible. Restarting for technical issues is normal. " +
                            "Let Skills land as they come, even at awkward moments."),
                    new Section("Say tip, not donation",
                            "Call it a tip, never a donation."),
                    new Section("Breaks and the finish",
                            stream.landmark.minecontrol.StringDecoder.decode(""))
            }
    );
}
