/* Stand-in for Minecraft's Mth: a plain replacement holding only what MineControl calls. */
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int floor(double v) { return (int) Math.floor(v); }
    /**
     * Exact Math.sin, whereas Minecraft's Mth.sin reads a precomputed table.
     */
    public static float sin(float v) { return (float) Math.sin(v); }
    public static double atan2(double y, double x) { return Math.atan2(y, x); }
    public static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
    public static int ceillog2(int v) { return v <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(v - 1); }

    public static float wrapDegrees(float d) {
        float r = d % 360.0F;
        if (r >= 180.0F) r -= 360.0F;
        if (r < -180.0F) r += 360.0F;
        return r;
    }

    public static double wrapDegrees(double d) {
        double r = d % 360.0;
        if (r >= 180.0) r -= 360.0;
        if (r < -180.0) r += 360.0;
        return r;
    }
}
