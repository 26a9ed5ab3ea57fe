/* Stand-in for Minecraft's Camera: a plain replacement holding only what MineControl calls. */
package net.minecraft.client;

import net.minecraft.world.entity.Entity;

/** Follows the camera entity's eyes; update runs once per frame. */
public class Camera {
    private double x, y, z;
    private float yRot, xRot;

    public void update(DeltaTracker deltaTracker) {
        Entity entity = Minecraft.getInstance().getCameraEntity();
        if (entity == null) return;
        setPosition(entity.getX(), entity.getEyeY(), entity.getZ());
        setRotation(entity.getYRot(), entity.getXRot());
        if (Minecraft.getInstance().options.getCameraType() != CameraType.FIRST_PERSON) {
            double back = getMaxZoom(4.0f), yaw = Math.toRadians(yRot);
            setPosition(x + Math.sin(yaw) * back, y, z - Math.cos(yaw) * back);
        }
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    protected void setPosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float yRot() { return yRot; }
    public float xRot() { return xRot; }

    /** How far a third-person camera may pull back. */
    private float getMaxZoom(float distance) {
        return distance;
    }
}
