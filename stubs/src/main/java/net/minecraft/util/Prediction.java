/* Stand-in for Minecraft's Prediction: a plain replacement holding only what MineControl calls. */
package net.minecraft.util;

public enum Prediction {
    PREDICTED
}
