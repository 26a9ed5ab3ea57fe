/* Stand-in for Minecraft's ModelPart: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.model.geom;

public class ModelPart {
    public float xRot, yRot, zRot;
}
