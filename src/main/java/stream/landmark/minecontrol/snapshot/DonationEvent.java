/*
 * Immutable donation payload handed to effect handlers. The four-argument constructor leaves
 * reward null, which rewardOrEmpty turns into an empty string. Blank messages count as absent.
 */
package stream.landmark.minecontrol.snapshot;

public record DonationEvent(String user, String message, int streak, double usdAmount, String reward) {
    public DonationEvent(String user, String message, int streak, double usdAmount) {
        this(user, message, streak, usdAmount, null);
    }

    public boolean hasMessage() {
        return message != null && !message.isBlank();
    }

    public String rewardOrEmpty() {
        return reward == null ? "" : reward;
    }
}
