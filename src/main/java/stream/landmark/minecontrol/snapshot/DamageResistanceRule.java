/*
 * Runs a timed buff window for the first player in the server's player list. While time remains,
 * it adds a break-speed modifier, heals on an interval and raises Unbreaking and Mending on
 * damageable gear, undoing these once time runs out. All state is static and driven by tick, which
 * drains 50 ms per call; grant adds time. ChallengeRuns measures its reset credit in the same
 * MS_PER_BLOCK units. Remaining and peak time are mirrored into ControlState for the HUD and saved
 * as JSON per save key chosen through setWorld.
 */
package stream.landmark.minecontrol.snapshot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import stream.landmark.minecontrol.MineControl;

/**
 * <b>Good faith</b>: a timed window during which the first listed player on
 * the server gets a break-speed bonus, periodic healing, and Unbreaking and
 * Mending raised to their max level on carried damageable items.
 *
 * <p>Original enchantment levels are stashed in each item's custom-data
 * component ({@code mc_gf_*} keys) and restored once the window ends (see
 * {@link #restoreEnchantments}). The break-speed bonus is a transient attribute
 * modifier. Remaining and total time persist per save key.</p>
 */
public final class DamageResistanceRule {

    /**
     * Static-only holder; it is never instantiated.
     */
    private DamageResistanceRule() {}

    /** Good-faith ms per block. */
    public static final long MS_PER_BLOCK = 30L;
    /**
     * Milliseconds drained per tick call, matching one server tick at the standard 20 ticks per
     * second.
     */
    private static final long MS_PER_TICK = 50L;

    /** Break-speed multiplier bonus while good faith is active. */
    static final double BREAK_SPEED_BONUS = 0.40;
    /** Damage multiplier used while good faith is active. */
    public static final float DAMAGE_FACTOR = 0.60f;
    /** The player regenerates once per this many ticks while the timer runs. */
    static final int HEAL_INTERVAL_TICKS = 25;
    /**
     * Health restored per heal, one point or half a heart, every HEAL_INTERVAL_TICKS server ticks.
     */
    static final float HEAL_AMOUNT = 1.0f;

    /**
     * A fixed id lets addOrUpdateTransientModifier replace the modifier rather than stack it, and
     * lets removal find the same one.
     */
    private static final Identifier HASTE_MODIFIER_ID = Identifier.fromNamespaceAndPath("minecontrol", "good_faith_haste");

    // CustomData keys stashing original and boosted enchantment levels on each
    // player-held item, for the two enchants we currently boost.
    private static final String UNBREAKING_ORIGINAL_KEY = "mc_gf_ou";
    /**
     * Each boost key records the level that was written; its presence is what marks a stack for
     * restore.
     */
    private static final String UNBREAKING_BOOST_KEY = "mc_gf_bu";
    private static final String MENDING_ORIGINAL_KEY = "mc_gf_om";
    private static final String MENDING_BOOST_KEY = "mc_gf_bm";

    /** Remaining good-faith time, ms. Drains {@link #MS_PER_TICK} per tick in {@link #tick};
     *  0 means not in good faith. Mirrored into {@link ControlState#lastSeen}. */
    private static volatile long remainingMs = 0;
    /** Largest remaining time since the window started; cleared when it runs out. */
    private static long totalMs = 0;
    /** Per-world save key, or null for the global file. */
    private static String worldKey = null;
    /** UUID of the player good faith applies to, refreshed each tick. */
    private static volatile UUID playerUuid = null;
    /**
     * True while the last tick ran the active branch, so the first inactive tick restores gear
     * without waiting for the 100-tick backstop.
     */
    private static boolean wasActive = false;
    /** Ticks since the last periodic save while the timer runs. */
    private static int tickCounter = 0;

    /**
     * Time left is the only activity signal; there is no separate on flag.
     */
    public static boolean isActive() {
        return remainingMs > 0;
    }

    public static long getRemainingMs() {
        return remainingMs;
    }

    /** Whether good faith is active and {@code player} is the one it applies to. */
    public static boolean isShielded(ServerPlayer player) {
        // playerUuid is null until the first tick that sees a player, so nobody is shielded before
        // then.
        return remainingMs > 0 && playerUuid != null && playerUuid.equals(player.getUUID());
    }

    /** Add {@code ms} of good-faith time, extending or starting the window. */
    public static void grant(long ms) {
        // Example: 1000 ms left plus 600 gives 1600, and totalMs rises to 1600 if it was lower. It
        // saves at once so the grant is on disk.
        if (ms <= 0) return;
        remainingMs += ms;
        totalMs = Math.max(totalMs, remainingMs);
        syncState();
        saveState();
    }

    public static void setWorld(String key) {
        // Works like ChallengeRuns.setWorld: a repeated non-null key returns early, the old key is
        // saved, then state clears and the new key loads.
        if (key != null && key.equals(worldKey)) return;
        saveState();
        worldKey = key;
        remainingMs = 0;
        totalMs = 0;
        // Cleared, so after a switch any leftover restore waits for the 100-tick backstop.
        wasActive = false;
        loadState();
        syncState();
    }

    public static void flush() {
        // Writes the current time to disk immediately, outside the 200-tick cycle.
        saveState();
    }

    public static void tick(MinecraftServer server) {
        // Drain.
        if (remainingMs > 0) {
            // Example: 120 ms left drains to 70, then 20, then 0, never below. Reaching 0 clears
            // totalMs, so the HUD shows no window.
            remainingMs = Math.max(0, remainingMs - MS_PER_TICK);
            if (remainingMs == 0) totalMs = 0;
            // Saves every 200 draining ticks and once when time runs out; nothing is saved while
            // idle.
            if (++tickCounter >= 200 || remainingMs == 0) {
                tickCounter = 0;
                saveState();
            }
        }
        // Runs every tick, even when idle, so the HUD mirrors always match the static fields.
        syncState();

        // Buffs and heals apply to the first listed player only.
        var players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) return;
        // Only index 0 gets the effects. playerUuid follows it each tick, so isShielded moves to
        // another player if the list order changes.
        ServerPlayer player = players.get(0);
        playerUuid = player.getUUID();

        boolean active = remainingMs > 0;
        try {
            if (active) {
                setHaste(player, true);
                // Heals on server ticks divisible by 25, and only while the player is alive and
                // below max health.
                if (player.isAlive() && player.getHealth() < player.getMaxHealth()
                        && server.getTickCount() % HEAL_INTERVAL_TICKS == 0) {
                    player.heal(HEAL_AMOUNT);
                }
                // Every tick (not just on transition), so newly acquired items are
                // boosted too. Items already at max level are skipped.
                applyEnchantments(player);
                wasActive = true;
            } else if (wasActive || server.getTickCount() % 100 == 0) {
                // Transition out, or the 100-tick backstop: remove the bonus and
                // restore any boosted items.
                setHaste(player, false);
                restoreEnchantments(player);
                // Cleared, so later idle ticks repeat the removal only on the 100-tick cadence.
                wasActive = false;
            }
        } catch (Throwable throwable) {
            // Keep a failure here from breaking the server tick.
            MineControl.LOGGER.warn("good faith tick failed: {}", throwable.toString());
        }
    }

    /**
     * Restore every boosted item in {@code player}'s inventory and equipment
     * slots to its stashed enchantment levels and clear the markers.
     */
    public static void restoreEnchantments(ServerPlayer player) {
        try {
            // Registry lookups throw if an entry is missing; the catch below logs the error and
            // abandons the whole pass.
            var enchRegistry = player.level().registryAccess()
                .lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT);
            var unbreaking = enchRegistry.getOrThrow(net.minecraft.world.item.enchantment.Enchantments.UNBREAKING);
            var mending = enchRegistry.getOrThrow(net.minecraft.world.item.enchantment.Enchantments.MENDING);
            var inv = player.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                var stack = inv.getItem(i);
                restoreStack(stack, unbreaking, mending);
            }
            // Equipment slots are visited after the inventory; a stack already restored there has
            // no markers left and returns early.
            for (var slot : EQUIPMENT_SLOTS) {
                restoreStack(player.getItemBySlot(slot), unbreaking, mending);
            }
        } catch (Throwable throwable) {
            MineControl.LOGGER.warn("good faith restore failed: {}", throwable.toString());
        }
    }

    /** Apply or remove the break-speed bonus as a transient modifier. */
    private static void setHaste(ServerPlayer player, boolean on) {
        // Players without the break-speed attribute are left alone.
        var attr = player.getAttribute(Attributes.BLOCK_BREAK_SPEED);
        if (attr == null) return;
        if (on) {
            var existing = attr.getModifier(HASTE_MODIFIER_ID);
            // Skips re-adding when the same amount is already present. ADD_MULTIPLIED_TOTAL scales
            // the final value by 1 + 0.40, and a transient modifier is not saved with the player.
            if (existing == null || existing.amount() != BREAK_SPEED_BONUS)
                attr.addOrUpdateTransientModifier(
                    new AttributeModifier(HASTE_MODIFIER_ID, BREAK_SPEED_BONUS,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (attr.hasModifier(HASTE_MODIFIER_ID)) {
            attr.removeModifier(HASTE_MODIFIER_ID);
        }
    }

    /** Mainhand, offhand, and the four armor slots. */
    private static final EquipmentSlot[] EQUIPMENT_SLOTS = {
        EquipmentSlot.MAINHAND,
        EquipmentSlot.OFFHAND,
        EquipmentSlot.HEAD,
        EquipmentSlot.CHEST,
        EquipmentSlot.LEGS,
        EquipmentSlot.FEET,
    };

    /** Unbreaking and Mending at max level on every damageable item carried —
     *  equipment, the selected item, and the inventory. Idempotent. */
    private static void applyEnchantments(ServerPlayer player) {
        // Holders are looked up once per call and shared by every stack below.
        var enchRegistry = player.level().registryAccess()
            .lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT);
        var unbreaking = enchRegistry.getOrThrow(net.minecraft.world.item.enchantment.Enchantments.UNBREAKING);
        var mending = enchRegistry.getOrThrow(net.minecraft.world.item.enchantment.Enchantments.MENDING);
        var inv = player.getInventory();

        // Equipment slots and the selected item. Keep references so the
        // inventory pass below can skip stacks already handled.
        var equipmentStacks = new ItemStack[EQUIPMENT_SLOTS.length + 1];
        // The array holds the six slot stacks, plus the selected item in the last cell.
        for (int i = 0; i < EQUIPMENT_SLOTS.length; i++) {
            equipmentStacks[i] = player.getItemBySlot(EQUIPMENT_SLOTS[i]);
            applyToStack(equipmentStacks[i], unbreaking, mending);
        }
        equipmentStacks[EQUIPMENT_SLOTS.length] = inv.getSelectedItem();
        applyToStack(equipmentStacks[equipmentStacks.length - 1], unbreaking, mending);

        // Stacks already reached through equipment or the selected item are matched by reference,
        // not by contents, and skipped in this pass.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            var stack = inv.getItem(i);
            if (stack.isEmpty()) continue;
            boolean seen = false;
            for (var equipmentStack : equipmentStacks) {
                if (equipmentStack == stack) {
                    seen = true;
                    break;
                }
            }
            if (seen) continue;
            applyToStack(stack, unbreaking, mending);
        }
    }

    private static void applyToStack(ItemStack stack, net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> unbreaking,
                                     net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> mending) {
        // Empty, null and non-damageable stacks are skipped, so blocks and food never gain
        // markers.
        if (stack == null || stack.isEmpty() || !stack.isDamageableItem()) return;
        applyEnchantment(stack, unbreaking, UNBREAKING_ORIGINAL_KEY, UNBREAKING_BOOST_KEY);
        applyEnchantment(stack, mending, MENDING_ORIGINAL_KEY, MENDING_BOOST_KEY);
    }

    /** Boost {@code stack} to the enchantment's {@code getMaxLevel()} unless
     *  it's already there, stashing the original level (only on the first
     *  boost) so {@link #restoreStack} can put it back.
     *
     * @param original custom-data key for the pre-boost level of this enchant.
     * @param boosted  custom-data key for the level we wrote; used on restore
     *   to tell whether the level changed since.
     */
    private static void applyEnchantment(ItemStack stack,
                                         net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment,
                                         String original, String boosted) {
        var ench = enchantment.value();
        // Items that can't take this enchantment get no markers.
        if (!ench.canEnchant(stack)) return;
        int target = ench.getMaxLevel();
        int current = net.minecraft.world.item.enchantment.EnchantmentHelper.getItemEnchantmentLevel(enchantment, stack);
        // A stack already at or above max gets no change and no stash.
        if (current >= target) return;
        net.minecraft.world.item.component.CustomData.update(
            net.minecraft.core.component.DataComponents.CUSTOM_DATA, stack, tag -> {
                // The original is stashed only when no boost is recorded, so repeated ticks don't
                // overwrite it with the boosted level: Unbreaking 1 stores 1, then the max level,
                // such as 3.
                if (tag.getIntOr(boosted, 0) <= 0) tag.putInt(original, current);
                tag.putInt(boosted, target);
            });
        setLevel(stack, enchantment, target);
    }

    /** Undo {@link #applyEnchantment}'s boost where the current level still
     *  matches what we wrote; the markers are cleared either way. */
    private static void restoreStack(ItemStack stack, net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> unbreaking,
                                     net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> mending) {
        if (stack == null || stack.isEmpty()) return;
        var cd = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        if (cd == null) return;
        // Reads a copy of the tag; edits go through CustomData.update below.
        var tag = cd.copyTag();
        // Stacks with neither boost key were never boosted and are left untouched.
        if (!tag.contains(UNBREAKING_BOOST_KEY) && !tag.contains(MENDING_BOOST_KEY)) return;
        restoreLevel(stack, unbreaking, tag.getIntOr(UNBREAKING_ORIGINAL_KEY, 0), tag.getIntOr(UNBREAKING_BOOST_KEY, 0));
        restoreLevel(stack, mending, tag.getIntOr(MENDING_ORIGINAL_KEY, 0), tag.getIntOr(MENDING_BOOST_KEY, 0));
        // Clean markers.
        net.minecraft.world.item.component.CustomData.update(
            net.minecraft.core.component.DataComponents.CUSTOM_DATA, stack,
            t -> { t.remove(UNBREAKING_ORIGINAL_KEY); t.remove(UNBREAKING_BOOST_KEY);
                   t.remove(MENDING_ORIGINAL_KEY); t.remove(MENDING_BOOST_KEY); });
        // Tidy an emptied CustomData so the component is fully absent.
        var residual = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        // Removing the markers can leave an empty CustomData; dropping it leaves the stack without
        // that component.
        if (residual != null && residual.isEmpty())
            stack.remove(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
    }

    private static void restoreLevel(ItemStack stack, net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment,
                                     int original, int boosted) {
        // No recorded boost for this enchantment means there is nothing to undo.
        if (boosted <= 0) return;
        int current = net.minecraft.world.item.enchantment.EnchantmentHelper.getItemEnchantmentLevel(enchantment, stack);
        // A level that changed since the boost, such as 3 now 4, is kept; only the exact level
        // written is put back, so 3 returns to the stashed 1.
        if (current != boosted) return;
        setLevel(stack, enchantment, original);
    }

    private static void setLevel(ItemStack stack, net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment,
                                 int level) {
        // Seed an absent enchantments component with EMPTY before editing it.
        if (stack.get(net.minecraft.core.component.DataComponents.ENCHANTMENTS) == null)
            stack.set(net.minecraft.core.component.DataComponents.ENCHANTMENTS,
                net.minecraft.world.item.enchantment.ItemEnchantments.EMPTY);
        // Sets only this enchantment to level and leaves any others on the stack as they are.
        net.minecraft.world.item.enchantment.EnchantmentHelper.updateEnchantments(stack, mutator -> mutator.set(enchantment, level));
    }

    private static void syncState() {
        // Mirror remaining and total time for the HUD.
        ControlState.lastSeen = remainingMs;
        // lastTick carries totalMs, the window's peak, so the HUD can show remaining time against
        // it.
        ControlState.lastTick = totalMs;
    }

    // --- Persistence ---

    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Only the two timers persist; the player, tick counter and wasActive start fresh after a
     * load.
     */
    static final class SavedState {
        long remainingMs;
        long totalMs;
    }

    private static Path getStatePath() {
        FabricLoader loader = FabricLoader.getInstance();
        Path dir = loader.getConfigDir();
        if (worldKey == null) {
            return dir.resolve("minecontrol-goodfaith.json");
        }
        // Uses the same lower-case, underscore and 64-character scheme as
        // ChallengeRuns.sanitizeWorldKey, under its own file name.
        String safe = worldKey.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-_]", "_");
        if (safe.length() > 64) safe = safe.substring(0, 64);
        return dir.resolve("minecontrol-goodfaith-" + safe + ".json");
    }

    private static void loadState() {
        try {
            Path path = getStatePath();
            if (!Files.exists(path)) return;
            String json = Files.readString(path);
            SavedState saved = GSON.fromJson(json, SavedState.class);
            if (saved == null) return;
            // Negative remaining time floors to 0, and totalMs is kept at least equal to
            // remaining, so remaining never exceeds the peak.
            remainingMs = Math.max(0, saved.remainingMs);
            totalMs = Math.max(remainingMs, saved.totalMs);
        } catch (Exception e) {
            MineControl.LOGGER.warn("Failed to load good faith state", e);
        }
    }

    private static void saveState() {
        try {
            // With no key and no time left, nothing is written unless a global file already
            // exists, so that file does not keep a stale remaining time.
            if (remainingMs <= 0 && worldKey == null && !Files.exists(getStatePath())) return;
            SavedState saved = new SavedState();
            saved.remainingMs = remainingMs;
            saved.totalMs = totalMs;
            Path path = getStatePath();
            // Overwrites the whole file; failures are only logged.
            Files.writeString(path, GSON.toJson(saved));
        } catch (Exception e) {
            MineControl.LOGGER.warn("Failed to save good faith state", e);
        }
    }
}
