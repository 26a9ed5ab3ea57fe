/* Stand-in for Minecraft's CameraType: a plain replacement holding only what MineControl calls. */
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT
}
