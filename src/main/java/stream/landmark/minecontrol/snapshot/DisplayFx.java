/*
 * Spawns block, item and text display entities at an exact position, applies optional rendering
 * settings and sets or tweens their transformation. Each spawn method wraps the entity spawn in
 * DisplayRegistry.beginSpawn and endSpawn, so the registry's load hook skips it. It then moves the
 * entity to the unrounded position, sets its content and registers it with DisplayRegistry. The
 * spawn, option and transform methods catch any Throwable and log a warning instead of throwing.
 * The spawn methods return null on null input or failure, and buildTransform fills identity parts
 * for setTransform.
 */
package stream.landmark.minecontrol.snapshot;

import com.mojang.math.Transformation;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import stream.landmark.minecontrol.MineControl;

public final class DisplayFx {

    private DisplayFx() {}

    public static Display.BlockDisplay spawnBlockDisplay(ServerLevel level, Vec3 pos, BlockState state) {
        if (level == null || pos == null || state == null) return null;
        try {
            // While this flag is set, DisplayRegistry's ENTITY_LOAD hook ignores loaded displays;
            // the inner finally clears it even when spawn throws, so later loads are checked
            // again.
            DisplayRegistry.beginSpawn();
            Display.BlockDisplay bd;
            try {
                // BlockPos.containing floors each coordinate, e.g. (3.7, 64.2, -1.5) becomes block
                // (3, 64, -2); setPos below restores the exact position.
                bd = EntityTypes.BLOCK_DISPLAY.spawn(level, BlockPos.containing(pos.x, pos.y, pos.z), EntitySpawnReason.EVENT);
            } finally {
                DisplayRegistry.endSpawn();
            }
            // A null spawn result registers nothing and reaches the caller as null.
            if (bd == null) return null;
            bd.setPos(pos.x, pos.y, pos.z);
            bd.setBlockState(state);
            // Registering tags the display and tracks it, so discardAll removes it on server stop
            // and the tag marks it as a leftover if it is loaded from a save.
            DisplayRegistry.register(bd);
            return bd;
        } catch (Throwable t) {
            // Catching Throwable also covers errors; only the message is logged, and the caller
            // gets null.
            MineControl.LOGGER.warn("[DisplayFx] spawnBlockDisplay failed: {}", t.toString());
            return null;
        }
    }

    /**
     * Same steps as spawnBlockDisplay, with the item stack as the content.
     */
    public static Display.ItemDisplay spawnItemDisplay(ServerLevel level, Vec3 pos, ItemStack item) {
        if (level == null || pos == null || item == null) return null;
        try {
            DisplayRegistry.beginSpawn();
            Display.ItemDisplay id;
            try {
                id = EntityTypes.ITEM_DISPLAY.spawn(level, BlockPos.containing(pos.x, pos.y, pos.z), EntitySpawnReason.EVENT);
            } finally {
                DisplayRegistry.endSpawn();
            }
            if (id == null) return null;
            id.setPos(pos.x, pos.y, pos.z);
            id.setItemStack(item);
            DisplayRegistry.register(id);
            return id;
        } catch (Throwable t) {
            MineControl.LOGGER.warn("[DisplayFx] spawnItemDisplay failed: {}", t.toString());
            return null;
        }
    }

    /**
     * Same steps as spawnBlockDisplay, with the text component as the content.
     */
    public static Display.TextDisplay spawnTextDisplay(ServerLevel level, Vec3 pos, Component text) {
        if (level == null || pos == null || text == null) return null;
        try {
            DisplayRegistry.beginSpawn();
            Display.TextDisplay td;
            try {
                td = EntityTypes.TEXT_DISPLAY.spawn(level, BlockPos.containing(pos.x, pos.y, pos.z), EntitySpawnReason.EVENT);
            } finally {
                DisplayRegistry.endSpawn();
            }
            if (td == null) return null;
            td.setPos(pos.x, pos.y, pos.z);
            td.setText(text);
            DisplayRegistry.register(td);
            return td;
        } catch (Throwable t) {
            MineControl.LOGGER.warn("[DisplayFx] spawnTextDisplay failed: {}", t.toString());
            return null;
        }
    }

    /** Optional display settings; unset fields leave the display unchanged. */
    public static final class DisplayOptions {
        public Integer glowColor = null; // null = leave unchanged
        public Brightness brightness = null; // null = leave unchanged
        /**
         * View range uses a negative sentinel rather than null, so 0 is a real value that
         * applyOptions sets.
         */
        public float viewRange = -1f; // <0 = leave unchanged
        public Display.BillboardConstraints billboard = null; // null = leave unchanged

        /**
         * Each setter returns this for chaining, e.g. new
         * DisplayOptions().setGlowColor(c).setViewRange(2f).
         */
        public DisplayOptions setGlowColor(int argb) { this.glowColor = argb; return this; }
        public DisplayOptions setBrightness(Brightness b) { this.brightness = b; return this; }
        public DisplayOptions setBrightnessLevels(int block, int sky) {
            // The Brightness arguments are the block light level first, then the sky light level.
            this.brightness = new Brightness(block, sky);
            return this;
        }
        public DisplayOptions setViewRange(float v) { this.viewRange = v; return this; }
        public DisplayOptions setBillboard(Display.BillboardConstraints b) { this.billboard = b; return this; }
    }

    public static void applyOptions(Display d, DisplayOptions opts) {
        // Fields are applied one by one; if a setter throws, the fields before it stay applied and
        // the rest are skipped.
        if (d == null || opts == null) return;
        try {
            if (opts.glowColor != null) {
                d.setGlowColorOverride(opts.glowColor);
            }
            if (opts.brightness != null) {
                d.setBrightnessOverride(opts.brightness);
            }
            if (opts.viewRange >= 0f) {
                d.setViewRange(opts.viewRange);
            }
            if (opts.billboard != null) {
                d.setBillboardConstraints(opts.billboard);
            }
        } catch (Throwable t) {
            MineControl.LOGGER.warn("[DisplayFx] configureDisplay failed: {}", t.toString());
        }
    }

    /** Tweens the displayed transform over {@code durationTicks} (0 = instant snap). */
    public static void setTransform(Display d, Transformation transform, int durationTicks) {
        if (d == null || transform == null) return;
        try {
            // Negative durations take the else branch and snap, the same as 0.
            if (durationTicks > 0) {
                // start the interpolation right away
                d.setTransformationInterpolationDelay(0);
                d.setTransformationInterpolationDuration(durationTicks);
            } else {
                // 0 = snap
                d.setTransformationInterpolationDuration(0);
            }
            // The transformation is set last, after this change's interpolation delay and duration
            // are in place.
            d.setTransformation(transform);
        } catch (Throwable t) {
            MineControl.LOGGER.warn("[DisplayFx] setDisplayTransform failed: {}", t.toString());
        }
    }

    /** Build a vanilla {@link Transformation}; null parts default to identity. */
    public static Transformation buildTransform(
            Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        // Null parts become zero translation, identity rotations and unit scale; non-null
        // arguments are passed on as given.
        Vector3f t = translation == null ? new Vector3f(0, 0, 0) : translation;
        Quaternionf l = leftRotation == null ? new Quaternionf() : leftRotation;
        Vector3f s = scale == null ? new Vector3f(1, 1, 1) : scale;
        Quaternionf r = rightRotation == null ? new Quaternionf() : rightRotation;
        return new Transformation(t, l, s, r);
    }

    /** Uniform-scale convenience for the common case. */
    public static Transformation uniformTransform(Vector3f translation, float uniformScale) {
        // For example, uniformScale 2 gives scale (2, 2, 2) with both rotations left as identity.
        return buildTransform(translation, null, new Vector3f(uniformScale, uniformScale, uniformScale), null);
    }
}
