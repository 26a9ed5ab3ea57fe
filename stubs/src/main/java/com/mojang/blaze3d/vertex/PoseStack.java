/* Stand-in for Minecraft's PoseStack: a plain replacement holding only what MineControl calls. */
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    public record Pose(Matrix4f pose) {}

    private final Pose last = new Pose(new Matrix4f());

    public void translate(float x, float y, float z) { last.pose.translate(x, y, z); }
    public void rotate(Quaternionf rotation) { last.pose.rotate(rotation); }
}
