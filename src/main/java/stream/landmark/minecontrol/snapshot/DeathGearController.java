/*
 * Tracks per-world death counts and turns them into gear that is handed back on respawn, along
 * with power tiers, a chain-mining ability and an elytra charge item. Deaths, play time and mined
 * progress decide the current tier through scaledThreshold and currentTier, and both read the
 * static scale and override settings. Fabric event handlers update the counters on monster kills,
 * item use and damage, and they drive per-tick upkeep of the first listed player's hotbar slot 8,
 * Haste effect and particles. Every change is written to a JSON file named by the world key, and
 * setWorldKey saves the outgoing world before it loads the next one.
 */
package stream.landmark.minecontrol.snapshot;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import stream.landmark.minecontrol.MineControl;

/**
 * Death-count gear progression. Each death raises the count; every gear tier whose
 * threshold is reached is handed back on respawn. Above the gear ladder come the
 * Aetherite and Cursed tiers, and once the per-world time budget runs out the
 * World Destroyer tier. Also manages the elytra charge item and chain mining.
 * State is saved per world.
 */
public class DeathGearController {

    // ── Gear ladder ──────────────────────────────────────────────────────
    public record GearTier(int at, Item item, EquipmentSlot slot,
                           String family, String label) {}

    /// Progress between the last reached and the next goal.
    public record TierProgress(String currentLabel, String nextLabel, int prevAt, int nextAt) {}

    /// Global multiplier on every threshold without an override.
    /// Non-positive or NaN values count as 1.0.
    public static volatile double difficultyScale = 1.0;

    /// Per-threshold overrides, keyed by base threshold. Empty = use the code defaults.
    private static volatile java.util.Map<Integer, Integer> scaledOverrides = java.util.Map.of();

    /**
     * Plain factory for a ladder entry; a null slot means the item goes into the inventory instead
     * of being equipped.
     */
    private static GearTier newGearTier(int threshold, Item item, EquipmentSlot slot, String family, String label) {
        return new GearTier(threshold, item, slot, family, label);
    }

    /// Gear unlocked by death count, in ascending order.
    public static final GearTier[] GEAR_TIERS = {
        newGearTier(8, Items.LEATHER_HELMET, EquipmentSlot.HEAD, "helmet", "Leather Helmet"),
        newGearTier(28, Items.WOODEN_SHOVEL, null, "shovel", "Wooden Shovel"),
        newGearTier(48, Items.LEATHER_BOOTS, EquipmentSlot.FEET, "boots", "Leather Boots"),
        newGearTier(68, Items.WOODEN_PICKAXE, null, "pickaxe", "Wooden Pickaxe"),
        newGearTier(87, Items.LEATHER_LEGGINGS, EquipmentSlot.LEGS, "leggings", "Leather Leggings"),
        newGearTier(107, Items.WOODEN_AXE, null, "", "Wooden Axe"),
        newGearTier(127, Items.LEATHER_CHESTPLATE, EquipmentSlot.CHEST, "chestplate", "Leather Chestplate"),
        newGearTier(147, Items.WOODEN_HOE, null, "", "Wooden Hoe"),
        newGearTier(167, Items.CHAINMAIL_HELMET, EquipmentSlot.HEAD, "helmet", "Chainmail Helmet"),
        newGearTier(187, Items.STONE_SHOVEL, null, "shovel", "Stone Shovel"),
        newGearTier(206, Items.CHAINMAIL_BOOTS, EquipmentSlot.FEET, "boots", "Chainmail Boots"),
        newGearTier(226, Items.STONE_PICKAXE, null, "pickaxe", "Stone Pickaxe"),
        newGearTier(246, Items.CHAINMAIL_LEGGINGS, EquipmentSlot.LEGS, "leggings", "Chainmail Leggings"),
        newGearTier(266, Items.STONE_AXE, null, "", "Stone Axe"),
        newGearTier(286, Items.CHAINMAIL_CHESTPLATE, EquipmentSlot.CHEST, "chestplate", "Chainmail Chestplate"),
        newGearTier(306, Items.STONE_HOE, null, "", "Stone Hoe"),
        newGearTier(325, Items.COPPER_HELMET, EquipmentSlot.HEAD, "helmet", "Copper Helmet"),
        newGearTier(345, Items.COPPER_SHOVEL, null, "shovel", "Copper Shovel"),
        newGearTier(365, Items.COPPER_BOOTS, EquipmentSlot.FEET, "boots", "Copper Boots"),
        newGearTier(385, Items.COPPER_PICKAXE, null, "pickaxe", "Copper Pickaxe"),
        newGearTier(405, Items.COPPER_LEGGINGS, EquipmentSlot.LEGS, "leggings", "Copper Leggings"),
        newGearTier(425, Items.COPPER_AXE, null, "", "Copper Axe"),
        newGearTier(444, Items.COPPER_CHESTPLATE, EquipmentSlot.CHEST, "chestplate", "Copper Chestplate"),
        newGearTier(464, Items.COPPER_HOE, null, "", "Copper Hoe"),
        newGearTier(484, Items.IRON_HELMET, EquipmentSlot.HEAD, "helmet", "Iron Helmet"),
        newGearTier(504, Items.IRON_SHOVEL, null, "shovel", "Iron Shovel"),
        newGearTier(524, Items.IRON_BOOTS, EquipmentSlot.FEET, "boots", "Iron Boots"),
        newGearTier(544, Items.IRON_PICKAXE, null, "pickaxe", "Iron Pickaxe"),
        newGearTier(564, Items.IRON_LEGGINGS, EquipmentSlot.LEGS, "leggings", "Iron Leggings"),
        newGearTier(583, Items.IRON_AXE, null, "", ""),
        newGearTier(603, Items.IRON_CHESTPLATE, EquipmentSlot.CHEST, "chestplate", "Iron Chestplate"),
        newGearTier(623, Items.IRON_HOE, null, "", ""),
        newGearTier(633, Items.COBBLESTONE, null, "cobblestone", "64 Cobblestone"),
        newGearTier(643, Items.SHIELD, EquipmentSlot.OFFHAND, "shield", "Shield"),
        newGearTier(663, Items.DIAMOND_HELMET, EquipmentSlot.HEAD, "helmet", "Diamond Helmet"),
        newGearTier(683, Items.DIAMOND_SHOVEL, null, "shovel", "Diamond Shovel"),
        newGearTier(702, Items.DIAMOND_BOOTS, EquipmentSlot.FEET, "boots", "Diamond Boots"),
        newGearTier(722, Items.DIAMOND_PICKAXE, null, "pickaxe", "Diamond Pickaxe"),
        newGearTier(742, Items.DIAMOND_LEGGINGS, EquipmentSlot.LEGS, "leggings", "Diamond Leggings"),
        newGearTier(762, Items.DIAMOND_AXE, null, "", "Diamond Axe"),
        newGearTier(782, Items.DIAMOND_CHESTPLATE, EquipmentSlot.CHEST, "chestplate", "Diamond Chestplate"),
        newGearTier(802, Items.DIAMOND_HOE, null, "", "Diamond Hoe"),
        newGearTier(821, Items.ELYTRA, null, "elytra", "Elytra"),
        newGearTier(841, Items.WATER_BUCKET, null, "water_bucket", "Water Bucket"),
        newGearTier(861, Items.NETHERITE_HELMET, EquipmentSlot.HEAD, "helmet", "Netherite Helmet"),
        newGearTier(881, Items.NETHERITE_SHOVEL, null, "shovel", "Netherite Shovel"),
        newGearTier(901, Items.NETHERITE_BOOTS, EquipmentSlot.FEET, "boots", "Netherite Boots"),
        newGearTier(921, Items.NETHERITE_PICKAXE, null, "pickaxe", "Netherite Pickaxe"),
        newGearTier(940, Items.NETHERITE_LEGGINGS, EquipmentSlot.LEGS, "leggings", "Netherite Leggings"),
        newGearTier(960, Items.NETHERITE_AXE, null, "", "Netherite Axe"),
        newGearTier(980, Items.NETHERITE_CHESTPLATE, EquipmentSlot.CHEST, "chestplate", "Netherite Chestplate"),
        newGearTier(1000, Items.NETHERITE_HOE, null, "", "Netherite Hoe"),
    };

    /**
     * Same base value as the last ladder entry. Once it is reached, enchantments are no longer
     * stripped and restored gear starts getting random enchantments.
     */
    public static final int NETHERITE_THRESHOLD = 1000;

    /// Progress towards the next goal for the given deaths, without resets.
    public static TierProgress describeProgress(int deaths) {
        // Uses a reset count of 0, so only difficultyScale and the overrides change the
        // thresholds.
        return describeProgressAt(deaths, 0);
    }

    /// Progress towards the next goal for the given deaths and reset count.
    public static TierProgress describeProgressAt(int deaths, int resets) {
        // Walks the ladder in array order, keeping the last tier reached in current and stopping
        // at the first unmet one in next. With deaths 50, resets 0 and scale 1, tiers 8, 28 and 48
        // are met and 68 is not, which gives Leather Boots to Wooden Pickaxe over 48..68. The scan
        // relies on scaled thresholds rising along the array.
        GearTier current = null;
        GearTier next = null;
        for (GearTier tier : GEAR_TIERS) {
            if (deaths < scaledThreshold(tier.at(), resets)) {
                next = tier;
                break;
            }
            current = tier;
        }
        // Every ladder threshold is met, so the goal comes from the tiers above the ladder.
        if (next == null) {
            // Past the gear ladder: Aetherite, then Cursed, then World Destroyer.
            int aetheriteAt = scaledThreshold(AETHERITE_THRESHOLD, resets);
            // The last ladder tier's scaled threshold is the start of the Aetherite bar, or 0 if
            // the ladder had no entries.
            int prevAt = current == null ? 0 : scaledThreshold(current.at(), resets);
            if (deaths < aetheriteAt) {
                return new TierProgress(current == null ? "None yet" : current.label(), "Aetherite Gear", prevAt, aetheriteAt);
            }
            int cursedAt = scaledThreshold(CURSED_THRESHOLD, resets);
            if (deaths < cursedAt) {
                return new TierProgress("Aetherite Gear", "Cursed Gear", aetheriteAt, cursedAt);
            }
            // World Destroyer is not reached by deaths, so nextAt is kept just above the current
            // count. For example, deaths 1500 with cursedAt 1200 gives nextAt 1501, so the bar
            // never shows as complete.
            return new TierProgress("Cursed Gear", "World Destroyer Gear", cursedAt, Math.max(cursedAt + 1, deaths + 1));
        }
        return new TierProgress(current == null ? "None yet" : current.label(), next.label(),
                current == null ? 0 : scaledThreshold(current.at(), resets), scaledThreshold(next.at(), resets));
    }

    /// Random enchantments on restored gear once Netherite is reached;
    /// the first rule whose threshold is met applies.
    record EnchantRule(int at, int count, int level) {}
    /**
     * Ordered from the highest threshold down, so the first match is the strongest rule met.
     * Deaths 1012 at scale 1 and no resets skip 1020 and 1015 and match 1010, giving 3
     * enchantments at level 1.
     */
    private static final EnchantRule[] ENCHANT_RULES = {
        new EnchantRule(1020, 5, 5),
        new EnchantRule(1015, 3, 2),
        new EnchantRule(1010, 3, 1),
        new EnchantRule(1005,  2, 1),
        new EnchantRule(1000,  1, 1),
    };

    /// Removes all enchantments from the player's inventory until Netherite is reached.
    /// Returns the number of stripped stacks.
    public int stripEnchantments(ServerPlayer player) {
        // Does nothing when disabled, for a null player, or once Netherite is unlocked, and then
        // returns 0.
        if (player != null && enabled && !isNetheriteUnlocked()) {
            int stripped = 0;
            try {
                Inventory inv = player.getInventory();
                for (int i = 0; i < inv.getContainerSize(); i++) {
                    ItemStack stack = inv.getItem(i);
                    if (stack != null && !stack.isEmpty() && stack.isEnchanted()) {
                        // Removes the whole enchantment component, not single entries, so each
                        // stack counts once however many enchantments it had.
                        stack.remove(DataComponents.ENCHANTMENTS);
                        stripped++;
                    }
                }
            } catch (Throwable t) {
                // Any failure ends the scan early, and the count of stacks already stripped is
                // still returned.
                MineControl.LOGGER.debug("strip enchants failed: {}", t.toString());
            }
            return stripped;
        }
        return 0;
    }

    /**
     * Picks the enchant rule from the current deaths and the reset-scaled thresholds, then rolls
     * distinct enchantments from the world's registry that the item accepts.
     */
    private void enchantRandomly(ItemStack stack, ServerPlayer player) {
        if (!isNetheriteUnlocked()) return;
        EnchantRule rule = null;
        for (EnchantRule candidate : ENCHANT_RULES) {
            // The rule thresholds go through thresholdFor, so resets and overrides move them the
            // same way as the gear ladder.
            if (deaths >= thresholdFor(candidate.at())) {
                rule = candidate;
                break;
            }
        }
        if (rule == null) return;
        // Reads every registered enchantment of the player's world, including any that data packs
        // add.
        List<Holder.Reference<Enchantment>> all =
            player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).listElements().toList();
        if (all.isEmpty()) return;
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Set<ResourceKey<Enchantment>> applied = new HashSet<>();
        // Fills each of the rule's count slots separately. A slot that finds no fitting, unused
        // enchantment within 100 draws stays empty, so an item can end up with fewer than count
        // enchantments.
        for (int i = 0; i < rule.count(); i++) {
            // Up to 100 draws to find a new enchantment that fits this item.
            for (int attempt = 0; attempt < 100; attempt++) {
                Holder.Reference<Enchantment> ref = all.get(random.nextInt(all.size()));
                if (applied.contains(ref.key())) continue;
                Enchantment enchantment = ref.value();
                if (!enchantment.canEnchant(stack)) continue;
                try {
                    // The level is capped at the enchantment's maximum. A level-5 rule on an
                    // enchantment whose maximum is 1 applies level 1. A failure here gives up on
                    // this slot only.
                    stack.enchant(ref, Math.min(rule.level(), enchantment.getMaxLevel()));
                    applied.add(ref.key());
                    break;
                } catch (Exception e) {
                    break;
                }
            }
        }
    }

    // ── Per-world death counters ─────────────────────────────────────────
    private int deaths = 0;
    /**
     * Lifetime count. resetProgress leaves it as it is, and addDeaths and onPlayerDeath raise it
     * along with deaths.
     */
    private int totalDeaths = 0;
    /**
     * Set from outside through setReportedDeaths and never saved. It only raises what
     * getTotalDeaths returns.
     */
    private volatile int reportedDeaths = 0;
    /**
     * When false, death counting, gear restore, chain mining, tier effects and charge use all
     * stop. tickElytraSlot then runs its one-time teardown.
     */
    private boolean enabled = true;
    /**
     * Number of resets fed to every thresholdFor call. It is not saved by this class and is not
     * cleared when the world changes.
     */
    private int resetCount = 0;

    /**
     * Negative counts become 0, and the clamped value is also published to
     * ControlState.progressIndex.
     */
    public void setResetCount(int count) { resetCount = Math.max(0, count); ControlState.progressIndex = resetCount; }

    /// Threshold factor for the reset count: halves per reset, at most four times.
    private static double difficultyFactor(int resets) { return 1.0 / (1L << Math.min(4, Math.max(0, resets))); }

    /**
     * Compares against the reset-scaled base 1000, so with two resets and scale 1 the unlock comes
     * at 250 deaths.
     */
    public boolean isNetheriteUnlocked() {
        return deaths >= thresholdFor(NETHERITE_THRESHOLD);
    }

    /// Replaces the threshold overrides; keys are base thresholds as strings.
    /// Non-numeric keys and non-positive values are skipped.
    public static void setScaledOverrides(Map<String, Integer> overrides) {
        // A null or empty map clears all overrides. Otherwise a new map is built and assigned in
        // one step, so readers of the volatile field never see a half-filled map. For example,
        // {"48":30, "x":5, "68":0} becomes {48→30}.
        if (overrides != null && !overrides.isEmpty()) {
            Map<Integer, Integer> parsed = new HashMap<>();
            for (Map.Entry<String, Integer> entry : overrides.entrySet()) {
                try {
                    Integer value = entry.getValue();
                    if (value != null && value > 0) {
                        // A key that is not an integer throws NumberFormatException here, and the
                        // catch below skips that entry.
                        parsed.put(Integer.parseInt(entry.getKey()), value);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            scaledOverrides = parsed;
            return;
        }
        scaledOverrides = Map.of();
    }

    /// Scales a base threshold for the given reset count. From four resets on,
    /// every threshold below 663 drops to 0.
    public static int scaledThreshold(int base, int resets) {
        // Negative reset counts are treated as 0.
        int r = Math.max(0, resets);
        // 663 is the base of the Diamond Helmet, so from four resets on, every tier below Diamond
        // is granted from the first respawn.
        if (r >= 4 && base < 663) {
            return 0;
        }
        double scale = difficultyScale;
        // A NaN comparison is always false, so the first test alone already sends NaN, zero and
        // negative scales to 1.0.
        if (!(scale > 0.0) || Double.isNaN(scale)) {
            scale = 1.0;
        }
        // An override replaces base times scale but still gets the reset halving. Factors run 1,
        // 0.5, 0.25, 0.125, then 0.0625 from four resets on. Base 1100 at scale 1.5 with two
        // resets gives 1650 × 0.25 = 412.5, which rounds to 413.
        Integer override = scaledOverrides.get(base);
        return Math.max(0, (int) Math.round((override != null ? override.intValue() : base * scale) * difficultyFactor(r)));
    }
    /**
     * Instance form of scaledThreshold that uses this world's reset count.
     */
    int thresholdFor(int base) { return scaledThreshold(base, resetCount); }

    enum ParticleIntensity { MINIMAL, HEAVY, MAX }
    /**
     * Per-tier settings: enchantment levels for efficiency, unbreaking, fortune and protection,
     * then the Haste amplifier, a fixed chain-mine block count, particle intensity and name
     * colour.
     */
    public enum MineTier {
        AETHERITE("Aetherite",    5,  3,    0,   4, -1,             0, ParticleIntensity.MINIMAL, ChatFormatting.AQUA),
        CURSED   ("Cursed",       5,  3,    0,   4, -1,             0, ParticleIntensity.MINIMAL, ChatFormatting.LIGHT_PURPLE),
        /**
         * A hasteAmp of -1 means no Haste. A chainBlocks of 0 fits Aetherite and Cursed because
         * chainMine works out their count from mined steps.
         */
        WORLD_DESTROYER("World Destroyer",20, 30,  10, 25,  4, 32, ParticleIntensity.MAX,    ChatFormatting.DARK_RED);

        final String display;
        final int efficiency, unbreaking, fortune, protection, hasteAmp, chainBlocks;
        final ParticleIntensity intensity;
        final ChatFormatting color;
        /**
         * The constructor only copies its arguments into the final fields.
         */
        MineTier(String name, int eff, int unbk, int fort, int prot, int hasteAmp, int chainBlocks,
                 ParticleIntensity intensity, ChatFormatting color) {
            this.display = name; this.efficiency = eff; this.unbreaking = unbk; this.fortune = fort;
            this.protection = prot; this.hasteAmp = hasteAmp; this.chainBlocks = chainBlocks;
            this.intensity = intensity; this.color = color;
        }
        /**
         * Registry keys resolved in applyTierUpgrade. Aetherite and Cursed share the same trim,
         * while World Destroyer has its own.
         */
        ResourceKey<net.minecraft.world.item.equipment.trim.TrimMaterial> getTrimMaterialKey() {
            return switch (this) {
                case AETHERITE, CURSED -> net.minecraft.world.item.equipment.trim.TrimMaterials.AMETHYST;
                case WORLD_DESTROYER -> net.minecraft.world.item.equipment.trim.TrimMaterials.RESIN;
            };
        }
        ResourceKey<net.minecraft.world.item.equipment.trim.TrimPattern> getTrimPatternKey() {
            return switch (this) {
                case AETHERITE, CURSED -> net.minecraft.world.item.equipment.trim.TrimPatterns.SILENCE;
                case WORLD_DESTROYER -> net.minecraft.world.item.equipment.trim.TrimPatterns.BOLT;
            };
        }
        /// Config key for custom-item lookup (CustomEquipment.getItem).
        String getConfigKey() {
            // Passed to CustomEquipment.getItem together with the gear family to find a
            // replacement item.
            return switch (this) {
                case AETHERITE -> "aetherite";
                case CURSED -> "cursed";
                case WORLD_DESTROYER -> "world_destroyer";
            };
        }
    }

    /**
     * Base values that go through thresholdFor like the ladder entries. They come after the
     * ladder's last base of 1000, so the tiers follow in order.
     */
    private static final int AETHERITE_THRESHOLD = 1100;
    private static final int CURSED_THRESHOLD    = 1200;

    /// Mined blocks per multi-clear step (Cursed needs fewer).
    private static final int MINED_PER_STEP = 100;
    /**
     * With half as many blocks per step, the same mined count gives Cursed twice as many steps as
     * Aetherite.
     */
    private static final int CURSED_MINED_PER_STEP = 50;
    /**
     * Only these two tiers build multi-clear progress. A null tier and World Destroyer return
     * false.
     */
    private static boolean isAetheriteOrCursed(MineTier t) { return t == MineTier.AETHERITE || t == MineTier.CURSED; }

    private static final int NAME_MAX_LENGTH = 64; // max length of a sanitized world name

    /// Families that get custom tier items and tier upgrades.
    private static final Set<String> TRIM_FAMILIES = Set.copyOf(List.of(
            "helmet", "boots", "leggings", "chestplate", "pickaxe", "shovel", "", ""));

    /**
     * Monster kills needed per elytra charge. Extra kills carry over into the next charge.
     */
    private static final int KILLS_PER_CHARGE = 5;

    /**
     * Base value matching the Elytra ladder entry, and scaled through thresholdFor like it.
     */
    private static final int ELYTRA_THRESHOLD = 821;
    private static final String ELYTRA_TAG_KEY = stream.landmark.minecontrol.StringDecoder.decode("");

    // ── Per-world elytra charge state ────────────────────────────────────
    private int elytraCharges = 0;
    /**
     * Kills counted toward the next charge, always below KILLS_PER_CHARGE after a charge is
     * granted.
     */
    private int elytraKills = 0;
    /**
     * True only while the elytra was put on by spending a charge. While it is false,
     * tickElytraSlot takes off any worn elytra.
     */
    private boolean elytraEquipped = false;
    /**
     * Copy of the chest piece worn before the elytra went on, or EMPTY. It is put back on when the
     * elytra comes off.
     */
    private ItemStack savedChestplate = ItemStack.EMPTY;

    /**
     * Loading comes first so the published pendingHits and the registered handlers start from the
     * saved counts. Each instance registers its own set of global event handlers.
     */
    public DeathGearController() {
        loadState();
        ControlState.pendingHits = deaths;
        registerEvents();
    }

    // ── Multi-clear mining progress ──────────────────────────────────────
    private int aethMined = 0;
    /**
     * Integer division: 250 mined blocks make 2 steps under Aetherite and 5 under Cursed.
     */
    public int getMinedSteps() { return aethMined / getMinedPerStep(); }
    /**
     * Depends on the current tier, so moving from Aetherite to Cursed doubles the steps shown for
     * the same mined count.
     */
    private int getMinedPerStep() { return currentTier() == MineTier.CURSED ? CURSED_MINED_PER_STEP : MINED_PER_STEP; }
    /// Pushes the mined step count and the current step's fill (0-100) to the HUD.
    private void syncHud() {
        // Inactive means disabled, below Aetherite or at World Destroyer. The HUD then gets -1 and
        // 0.
        boolean active = enabled && isAetheriteOrCursed(currentTier());
        int step = getMinedPerStep();
        ControlState.lastIndex = active ? aethMined / step : -1;
        // Percentage through the current step. For example, 130 mined under Aetherite gives
        // lastIndex 1 and streak 30.
        ControlState.streak = active ? (aethMined % step) * 100 / step : 0;
    }

    /// Per-world play-time budget (60 days).
    private static final long TIER_DURATION_MS = 5184000000L;

    /// Forces the World Destroyer tier regardless of deaths or time.
    private volatile boolean forcedWorldDestroyer = false;

    /**
     * The flag is volatile, so a change from another thread shows up in the next currentTier call.
     */
    public void setForcedWorldDestroyer(boolean v) { forcedWorldDestroyer = v; }
    public boolean isForcedWorldDestroyer() { return forcedWorldDestroyer; }

    /// Milliseconds left in the per-world play-time budget; 0 when forced,
    /// -1 if the world start isn't tracked yet.
    public long getTimeRemainingMs() {
        // Forcing counts the budget as spent, and HUD consumers see 0.
        if (forcedWorldDestroyer) return 0L;
        if (worldStartMs <= 0) return -1L; // not yet tracked
        // Clamped at 0, so an elapsed budget reads 0 and never goes negative.
        return Math.max(0L, worldStartMs + TIER_DURATION_MS - System.currentTimeMillis());
    }

    /**
     * Always false until the world start is stamped, so an untracked world never expires.
     */
    private boolean isTimeExpired() {
        return worldStartMs > 0L && System.currentTimeMillis() - worldStartMs >= TIER_DURATION_MS;
    }

    /// Current power tier, recomputed on every call; null below Aetherite.
    public MineTier currentTier() {
        // Time and forcing come before deaths, so World Destroyer overrides any death tier. Deaths
        // alone reach at most Cursed.
        if (forcedWorldDestroyer || isTimeExpired()) return MineTier.WORLD_DESTROYER;
        if (deaths >= thresholdFor(CURSED_THRESHOLD)) return MineTier.CURSED;
        if (deaths >= thresholdFor(AETHERITE_THRESHOLD)) return MineTier.AETHERITE;
        return null;
    }

    /// Renames the piece and adds the tier's enchantments; armour also gets the tier's trim.
    private void applyTierUpgrade(ItemStack stack, GearTier tier, MineTier mt, ServerPlayer player) {
        // Every failure is logged and swallowed, so a lookup error leaves the stack partly
        // upgraded and never stops the gear restore.
        try {
            Registry<Enchantment> reg =
                player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            boolean isArmor = tier.slot() != null;
            // Only the vanilla ladder item is renamed. A replacement from CustomEquipment keeps
            // its own name. A helmet in Aetherite becomes "Aetherite Helmet" in aqua.
            if (stack.getItem() == tier.item()) {
                stack.set(DataComponents.CUSTOM_NAME, Component.literal(mt.display + " " + capitalize(tier.family())).withStyle(mt.color));
            }
            // Unbreaking goes on every upgraded piece. The other enchantments depend on whether
            // the tier has an equipment slot.
            stack.enchant(reg.getOrThrow(Enchantments.UNBREAKING), mt.unbreaking);

            // Armour is any ladder entry with a slot. The shield also has one but is not in
            // TRIM_FAMILIES, so it never gets here.
            if (isArmor) {
                stack.enchant(reg.getOrThrow(Enchantments.PROTECTION), mt.protection);
                // Apply trim for armor pieces
                try {
                    // Has its own catch, so a missing trim material or pattern keeps the
                    // enchantments already applied.
                    Registry<net.minecraft.world.item.equipment.trim.TrimMaterial> trimMaterialReg =
                        player.level().registryAccess().lookupOrThrow(Registries.TRIM_MATERIAL);
                    Registry<net.minecraft.world.item.equipment.trim.TrimPattern> trimPatternReg =
                        player.level().registryAccess().lookupOrThrow(Registries.TRIM_PATTERN);
                    net.minecraft.world.item.equipment.trim.ArmorTrim trim = new net.minecraft.world.item.equipment.trim.ArmorTrim(
                        trimMaterialReg.getOrThrow(mt.getTrimMaterialKey()),
                        trimPatternReg.getOrThrow(mt.getTrimPatternKey())
                    );
                    stack.set(DataComponents.TRIM, trim);
                } catch (Exception e) {
                    MineControl.LOGGER.debug("tier trim skipped: {}", e.toString());
                }
            } else {
                // Tools get efficiency and get fortune only when the tier sets it above 0. Among
                // the tiers shown, only World Destroyer does.
                stack.enchant(reg.getOrThrow(Enchantments.EFFICIENCY), mt.efficiency);
                if (mt.fortune > 0) stack.enchant(reg.getOrThrow(Enchantments.FORTUNE), mt.fortune);
            }
        } catch (Exception e) {
            MineControl.LOGGER.debug("tier upgrade failed: {}", e.toString());
        }
    }

    /**
     * Upper-cases only the first character. Null and empty strings are returned unchanged.
     */
    private static String capitalize(String s) {
        return s == null || s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static int getAetheriteThreshold() { return AETHERITE_THRESHOLD; }
    public static int getCursedThreshold()    { return CURSED_THRESHOLD; }

    /**
     * Counts only ticks that reach the particle step, which needs a tier and at least one player.
     */
    private int tickCount = 0;

    /// Each tick: publish remaining time and HUD stats, refresh Haste for the
    /// first player, and spawn tier particles once a second.
    private void tickTierEffects(MinecraftServer server) {
        // Runs at the end of every server tick. It does nothing while disabled, and exceptions are
        // logged so the tick loop keeps running.
        try {
            if (!enabled) return;
            // Published every tick: -1 before the world start is tracked, 0 when forced or spent,
            // otherwise the milliseconds left.
            ControlState.lastEventAt = getTimeRemainingMs();
            syncHud();
            MineTier tier = currentTier();
            if (tier == null) return;
            java.util.List<ServerPlayer> players = server.getPlayerList().getPlayers();
            if (players.isEmpty()) return;
            // Only the first player in the server list gets Haste and particles.
            ServerPlayer player = players.get(0);

            // Haste for 60 ticks, refreshed every tick.
            if (tier.hasteAmp >= 0) {
                // A 60-tick Haste reapplied every tick never runs out while the tier lasts, and it
                // ends within three seconds after the tier is lost. The two booleans make it
                // ambient and hide its particles.
                player.addEffect(new MobEffectInstance(
                    MobEffects.HASTE, 60, tier.hasteAmp, true, false));
            }

            // Particles once a second.
            tickCount++;
            // At 20 ticks per second this fires about once a second. The counter pauses on ticks
            // without a tier.
            if (tickCount % 20 == 0) {
                spawnTierParticles(player, tier);
            }
        } catch (Exception e) {
            MineControl.LOGGER.debug("tier tick failed: {}", e.toString());
        }
    }

    /**
     * Draws a base particle layer chosen by the tier's intensity, then an electric-spark layer
     * that grows with intensity.
     */
    private void spawnTierParticles(ServerPlayer player, MineTier tier) {
        ServerLevel level = player.level();
        // The particles are centred one block above the player's feet.
        Vec3 pos = player.position().add(0, 1.0, 0);

        // Base layer by intensity.
        switch (tier.intensity) {
            // MINIMAL picks one of two particle types at random each second.
            case MINIMAL -> EffectUtils.spawnParticlesAt(level, ThreadLocalRandom.current().nextBoolean() ? ParticleTypes.ENCHANT : ParticleTypes.END_ROD, pos, 1, 0.4, 0.01);
            case HEAVY   -> {
                EffectUtils.spawnParticlesAt(level, ParticleTypes.SCULK_SOUL, pos, 10, 0.5, 0.02);
                EffectUtils.spawnParticlesAt(level, ParticleTypes.SMOKE,       pos, 8,  0.5, 0.01);
                EffectUtils.spawnParticlesAt(level, ParticleTypes.SOUL,        pos, 8,  0.5, 0.02);
            }
            case MAX     -> {
                EffectUtils.spawnParticlesAt(level, ParticleTypes.FLAME,          pos, 32, 0.9, 0.03);
                EffectUtils.spawnParticlesAt(level, ParticleTypes.END_ROD,        pos, 28, 1.0, 0.02);
                EffectUtils.spawnParticlesAt(level, ParticleTypes.SOUL_FIRE_FLAME,pos, 24, 0.8, 0.02);
                EffectUtils.spawnParticlesAt(level, ParticleTypes.PORTAL,         pos, 28, 1.0, 0.05);
                // One time in four: sonic boom with a quiet thunder.
                if (ThreadLocalRandom.current().nextInt(4) == 0) {
                    EffectUtils.spawnParticlesAt(level, ParticleTypes.SONIC_BOOM, pos, 1, 0.0, 0.0);
                    EffectUtils.playSoundAt(level, pos, SoundEvents.TRIDENT_THUNDER, 0.25f, 0.7f);
                }
            }
        }
        // Electric sparks on top.
        switch (tier.intensity) {
            case MINIMAL -> EffectUtils.spawnParticlesAt(level, ParticleTypes.ELECTRIC_SPARK, pos, 3,  0.5, 0.05);
            case HEAVY   -> EffectUtils.spawnParticlesAt(level, ParticleTypes.ELECTRIC_SPARK, pos, 8,  0.6, 0.08);
            case MAX     -> EffectUtils.spawnParticlesAt(level, ParticleTypes.ELECTRIC_SPARK, pos, 16, 0.9, 0.12);
        }
    }

    // ── Multi-clear: chain-mine ───────────────
    private boolean chainInProgress = false;

    /// Breaks extra blocks around a broken block, at most 96. Aetherite and Cursed
    /// scale with mined steps; World Destroyer uses its fixed count.
    public void chainMine(ServerLevel level, BlockPos origin, boolean remineCredit,
                          java.util.function.BiConsumer<BlockPos, BlockState> breakFx) {
        // The guard also stops nested calls while a chain is already running.
        if (!enabled || chainInProgress) return;
        MineTier mt = currentTier();
        if (mt == null) return;
        // Fixed count for World Destroyer (32). It is replaced below for Aetherite and Cursed.
        int blocks = mt.chainBlocks;

        // Every 100 steps give one pair of blocks; the remainder is the chance of one more pair.
        if (isAetheriteOrCursed(mt)) {
            // Saves only when a step boundary is crossed, so at most one step of mined blocks can
            // be lost.
            if (remineCredit) { // only breaks that earn credit count
                aethMined++;
                if (aethMined % getMinedPerStep() == 0) saveState();
                syncHud();
            }
            int steps = getMinedSteps();
            int whole = steps / 100;
            int bonus = ThreadLocalRandom.current().nextInt(100) < steps % 100 ? 1 : 0;
            // For example, 25,000 mined under Aetherite gives 250 steps: whole is 2 and bonus is 1
            // half the time, so 4 or 6 blocks. Below 100 steps, whole is 0 and most breaks add
            // nothing.
            blocks = (whole + bonus) * 2;
        }
        // Caps every tier at 96 extra blocks.
        int toBreak = Math.min(blocks, 96);
        // Zero extra blocks leaves the flag and the scan untouched.
        if (toBreak <= 0) return;
        chainInProgress = true;
        try {
            // With no players there is no floor, so every Y in the cube is allowed.
            int minY = Integer.MIN_VALUE;
            java.util.List<ServerPlayer> players = level.getServer().getPlayerList().getPlayers();
            if (!players.isEmpty()) {
                minY = players.get(0).getBlockY(); // never dig below the player
            }
            // Collect breakable solid blocks in a cube around the origin.
            java.util.List<BlockPos> found = new java.util.ArrayList<>();
            // A cube of radius 1 holds 26 neighbours and radius 2 holds 124, so the scan widens
            // only when the count could not fit in the smaller cube. World Destroyer always scans
            // radius 2.
            int prescanRadius = (mt == MineTier.WORLD_DESTROYER || toBreak > 26) ? (toBreak > 124 ? 3 : 2) : 1;
            for (int dx = -prescanRadius; dx <= prescanRadius; dx++)
                for (int dy = -prescanRadius; dy <= prescanRadius; dy++)
                    for (int dz = -prescanRadius; dz <= prescanRadius; dz++) {
                        // The origin itself is left out of the candidates.
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        BlockPos bp = origin.offset(dx, dy, dz);
                        if (bp.getY() < minY) continue; // never digs below the player
                        BlockState s = level.getBlockState(bp);
                        // Keeps solid blocks other than bedrock with explosion resistance below
                        // 1000 and no block entity, so containers and similar blocks are never
                        // broken.
                        if (s.isSolid() && !s.is(Blocks.BEDROCK)
                                && s.getBlock().getExplosionResistance() < 1000f
                                && !s.hasBlockEntity())
                            found.add(bp);
                    }
            if (found.isEmpty()) return;
            // Random shuffle, then order by Manhattan distance so nearer blocks go first.
            java.util.Collections.shuffle(found, ThreadLocalRandom.current());
            found.sort(java.util.Comparator.comparingInt(a -> a.distManhattan(origin)));
            // Fewer candidates than toBreak means only what was found is broken.
            int count = Math.min(toBreak, found.size());
            Vec3 originCenter = Vec3.atCenterOf(origin);
            for (int i = 0; i < count; i++) {
                BlockPos target = found.get(i);
                BlockState state = level.getBlockState(target);
                Vec3 targetCenter = Vec3.atCenterOf(target);
                // Particle trace: electric spark bridge from origin to target.
                for (int s = 0; s <= 4; s++) {
                    Vec3 pp = originCenter.lerp(targetCenter, s / 4.0);
                    EffectUtils.spawnParticlesAt(level, ParticleTypes.ELECTRIC_SPARK, pp, 2, 0.08, 0.04);
                }
                // Called before the block is destroyed, so the callback still sees the block's
                // state and position intact.
                breakFx.accept(target, state);
                // The false argument destroys the block without dropping its item.
                level.destroyBlock(target, false);
                EffectUtils.spawnParticlesAt(level, ParticleTypes.ELECTRIC_SPARK, targetCenter, 6, 0.3, 0.1);
                // Strike sound every 4th block.
                if (i % 4 == 0) {
                    EffectUtils.playSoundAt(level, targetCenter, SoundEvents.TRIDENT_THUNDER, 0.3f, 1.5f + ThreadLocalRandom.current().nextFloat() * 0.4f);
                }
            }
        } catch (Exception e) {
            MineControl.LOGGER.debug("chain-mining failed: {}", e.toString());
        } finally {
            // Cleared on every path, including early returns and exceptions inside the try.
            chainInProgress = false;
        }
    }

    // ── Elytra charge item in hotbar slot 8 ──────────────────────────────

    private static final int ELYTRA_SLOT = 8;

    /**
     * Starts true, so a controller that begins disabled still tears down once on its first tick.
     */
    private boolean needsCleanup = true;

    /**
     * Only a change from enabled to disabled asks for teardown. Turning the controller back on
     * clears nothing.
     */
    public void setEnabled(boolean v) {
        boolean was = enabled;
        enabled = v;
        if (was && !v) needsCleanup = true; // tell tickElytraSlot to tear down next tick
    }
    /**
     * Per-world count used for every threshold check, unlike the lifetime total.
     */
    public int getDeaths() { return deaths; }

    /// Lifetime deaths, or the reported total if that is higher.
    public int getTotalDeaths() { return Math.max(totalDeaths, reportedDeaths); }

    /**
     * Negative reports are stored as 0.
     */
    public void setReportedDeaths(int reported) { reportedDeaths = Math.max(0, reported); }

    /// Clears this world's deaths and mined progress.
    public void resetProgress() {
        // Leaves totalDeaths, elytra charges and resetCount as they are. It republishes
        // pendingHits and the HUD before saving.
        deaths = 0;
        aethMined = 0;
        ControlState.pendingHits = deaths;
        syncHud();
        saveState();
    }

    /// Test hook: adds deaths as if the player had died that many times.
    public void addDeaths(int amount, ServerPlayer player) {
        // Unlike onPlayerDeath it ignores the enabled flag, and it clears mined progress the same
        // way a real death does.
        if (amount <= 0) return;
        deaths += amount;
        totalDeaths += amount;
        aethMined = 0;
        ControlState.pendingHits = deaths;
        saveState();
        syncHud();
        player.sendSystemMessage(Component.literal("+" + amount + " deaths (test) → " + deaths)
            .withStyle(ChatFormatting.RED)
            .append(nextGoalMessage()));
    }

    /// Test hook: adds mined blocks; only for Aetherite and Cursed.
    public void addMinedBlocks(int amount, ServerPlayer player) {
        // Refused unless the current tier is Aetherite or Cursed, so mined progress is never added
        // outside those tiers.
        if (amount <= 0) return;
        if (!isAetheriteOrCursed(currentTier())) {
            player.sendSystemMessage(Component.literal("Multi-clear is an Aetherite and Cursed power. Reach Aetherite first.").withStyle(ChatFormatting.GRAY));
            return;
        }
        aethMined += amount;
        saveState();
        syncHud();
        player.sendSystemMessage(Component.literal("+" + amount + " mined (test) → multi-clear " + getMinedSteps() + "%").withStyle(ChatFormatting.AQUA));
    }

    /// Suffix for death messages: multi-clear progress or the next goal.
    private Component nextGoalMessage() {
        // In Aetherite and Cursed the suffix reports the mined steps, which a death has just
        // reset. Otherwise it names the next tier target from describeProgressAt.
        MineTier tier = currentTier();
        if (isAetheriteOrCursed(tier)) {
            return Component.literal(" Multi-clear back to " + getMinedSteps() + "%.").withStyle(ChatFormatting.AQUA);
        }
        TierProgress tp = describeProgressAt(deaths, resetCount);
        return Component.literal(" Next: " + tp.nextLabel() + "" + tp.nextAt()).withStyle(ChatFormatting.YELLOW);
    }

    /**
     * Each death clears multi-clear progress. The new count is saved before the HUD and message
     * are updated.
     */
    public void onPlayerDeath(ServerPlayer player) {
        if (!enabled) return;
        deaths++;
        totalDeaths++;
        aethMined = 0;
        ControlState.pendingHits = deaths;
        saveState();
        syncHud();
        player.sendSystemMessage(Component
            .literal("Death " + deaths + ".").withStyle(ChatFormatting.RED)
            .append(nextGoalMessage()));
    }

    /**
     * Gathers the highest reached tier per family, clears the inventory, then builds and equips or
     * adds each piece. Finally it refreshes the charge item in slot 8.
     */
    public void restoreGear(ServerPlayer player) {
        if (!enabled) return;
        // Respawn starts without an elytra, so any saved chest piece is dropped in favour of the
        // restored gear.
        elytraEquipped = false;
        savedChestplate = ItemStack.EMPTY;
        java.util.Map<String, GearTier> toRestore = new java.util.HashMap<>();
        for (GearTier tier : GEAR_TIERS) {
            if (deaths >= thresholdFor(tier.at())) {
                // Later, higher tiers overwrite earlier ones of the same family. At 200 deaths,
                // Chainmail Helmet replaces Leather Helmet. Every tier whose family is the empty
                // string shares one entry, so only the last of those reached is kept.
                toRestore.put(tier.family(), tier);
            }
        }
        // Elytra is re-obtained via the charge item in slot 8, not restored directly.
        toRestore.remove("elytra");
        MineTier mt = currentTier();
        int count = 0;
        if (!toRestore.isEmpty()) {
            // The whole inventory is wiped, including slot 8, but only when there is gear to give
            // back. With nothing reached, the inventory is left alone.
            player.getInventory().clearContent();
            for (GearTier tier : toRestore.values()) {
                Item item = tier.item();
                // While a power tier is active, trim families can swap to a tier-specific item
                // from CustomEquipment. A null result keeps the ladder item.
                if (mt != null && TRIM_FAMILIES.contains(tier.family())) {
                    Item custom = CustomEquipment.getItem(mt.getConfigKey(), tier.family());
                    if (custom != null) item = custom;
                }
                ItemStack stack = new ItemStack(item);
                // Cobblestone is a stack of 64 and never enchanted. Everything else goes through
                // enchantRandomly, which does nothing below Netherite.
                if (tier.family().equals("cobblestone")) stack.setCount(64);
                else enchantRandomly(stack, player);
                if (mt != null && TRIM_FAMILIES.contains(tier.family())) applyTierUpgrade(stack, tier, mt, player);
                // Pieces with a slot are equipped directly. Others go into the first free
                // inventory space.
                if (tier.slot() != null) player.setItemSlot(tier.slot(), stack);
                else player.getInventory().add(stack);
                count++;
            }
        }
        // Slot 8 gets the charge item even when no gear was restored.
        if (isElytraUnlocked()) {
            player.getInventory().setItem(ELYTRA_SLOT, createChargeItem());
        }
        if (count > 0) {
            player.sendSystemMessage(Component
                .literal("Gear back: " + count + " item" + (count == 1 ? "" : "") + ".")
                .withStyle(ChatFormatting.GREEN));
        }
    }

    private boolean isElytraUnlocked() {
        return deaths >= thresholdFor(ELYTRA_THRESHOLD);
    }

    // ── Event registration ─────────────────────────────────────────────────

    private void registerEvents() {
        // Every 5 monster kills by a player give one elytra charge.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (!enabled) return;
            if (!(entity instanceof Monster)) return;
            var killer = entity.getLastHurtByPlayer();
            if (!(killer instanceof ServerPlayer player)) return;
            elytraKills++;
            if (elytraKills >= KILLS_PER_CHARGE) {
                // Subtracting instead of zeroing keeps any extra kills for the next charge.
                elytraKills -= KILLS_PER_CHARGE;
                elytraCharges++;
                player.sendSystemMessage(Component.literal("Elytra charge ready (" + elytraCharges + ").").withStyle(ChatFormatting.GREEN));
                saveState();
            }
        });

        // Right-click the charge item in the main hand to equip the elytra and boost.
        // The server returns FAIL so the item's own use is suppressed.
        UseItemCallback.EVENT.register((player, world, hand) -> {
            // Any other item passes through untouched. On the client SUCCESS is returned, and on
            // the server FAIL blocks the rocket or fire charge's own use even in the off hand.
            if (!isChargeItem(player.getItemInHand(hand))) return InteractionResult.PASS;
            if (world.isClientSide()) return InteractionResult.SUCCESS;
            if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp) {
                useElytraCharge(sp);
            }
            return InteractionResult.FAIL;
        });

        // Same handling when the charge item is used on a block, so placing or igniting with it is
        // blocked too.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (!isChargeItem(player.getItemInHand(hand))) return InteractionResult.PASS;
            if (world.isClientSide()) return InteractionResult.SUCCESS;
            if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp) {
                useElytraCharge(sp);
            }
            return InteractionResult.FAIL;
        });

        // Damage taken by the first player counts as mining progress in Aetherite/Cursed.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, amount, damageTaken, blocked) -> {
            // Only damage actually taken by the first listed player counts, and only in Aetherite
            // or Cursed. Each hit adds one mined block.
            if (!enabled || damageTaken <= 0) return;
            if (!(entity instanceof ServerPlayer player)) return;
            java.util.List<ServerPlayer> players = player.level().getServer().getPlayerList().getPlayers();
            // Identity comparison, so only that exact player entity qualifies.
            if (players.isEmpty() || players.get(0) != player) return;
            MineTier mt = currentTier();
            if (!isAetheriteOrCursed(mt)) return;
            aethMined++;
            if (aethMined % getMinedPerStep() == 0) saveState();
            syncHud();
        });

        // Both run in the same end-of-tick phase in registration order, so the slot upkeep runs
        // before tier effects each tick.
        ServerTickEvents.END_SERVER_TICK.register(this::tickElytraSlot);
        ServerTickEvents.END_SERVER_TICK.register(this::tickTierEffects);
    }

    /// Keeps the charge item in slot 8 in sync for the first player and
    /// takes the elytra off once charges run out.
    private void tickElytraSlot(MinecraftServer server) {
        // Works only on the first listed player and does nothing when the server has no players.
        var players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) return;
        ServerPlayer player = players.get(0);

        // When disabled: tear down once.
        if (!enabled) {
            // Teardown runs once per disable. It removes stray charge items, empties slot 8 if it
            // holds one, and swaps any worn elytra back to the saved chest piece.
            if (needsCleanup) {
                needsCleanup = false;
                clearElytraRockets(player);
                if (isChargeItem(player.getInventory().getItem(ELYTRA_SLOT)))
                    player.getInventory().setItem(ELYTRA_SLOT, ItemStack.EMPTY);
                restoreChestplate(player);
                elytraEquipped = false;
            }
            return;
        }

        // Remove stray charge items and refresh the slot-8 item when it is empty
        // or shows a stale charge count.
        if (isElytraUnlocked()) {
            // Charge items anywhere but slot 8 and the off hand are removed each tick, so only the
            // one in slot 8 remains.
            clearElytraRockets(player);
            ItemStack msg = player.getInventory().getItem(ELYTRA_SLOT);
            if (isChargeItem(msg)) {
                // The charge count stored on the item is compared with the live count. If they
                // differ, including -1 for missing data, the item is rebuilt.
                if (getChargesOf(msg) != elytraCharges)
                    player.getInventory().setItem(ELYTRA_SLOT, createChargeItem());
            } else if (msg.isEmpty()) {
                player.getInventory().setItem(ELYTRA_SLOT, createChargeItem());
            }
        }

        // Out of charges and back on the ground: swap the saved chest piece back in.
        if (elytraEquipped && elytraCharges <= 0
                && player.onGround()
                && player.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)) {
            // With no saved chest piece, a plain leather chestplate is put on instead.
            player.setItemSlot(EquipmentSlot.CHEST, savedChestplate.isEmpty() ? new ItemStack(Items.LEATHER_CHESTPLATE) : savedChestplate);
            savedChestplate = ItemStack.EMPTY;
            elytraEquipped = false;
            player.sendSystemMessage(Component.literal("Elytra off. No charges left.").withStyle(ChatFormatting.YELLOW));
        }

        // No elytra should be worn unless it was equipped through a charge.
        if (!elytraEquipped) restoreChestplate(player);
    }

    /**
     * Acts only when an elytra is in the chest slot, then clears the saved copy so it is used
     * once.
     */
    private void restoreChestplate(ServerPlayer player) {
        if (player.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)) {
            player.setItemSlot(EquipmentSlot.CHEST,
                savedChestplate.isEmpty() ? new ItemStack(Items.LEATHER_CHESTPLATE) : savedChestplate);
            savedChestplate = ItemStack.EMPTY;
        }
    }

    /**
     * Spends one charge per use. The first use also equips the elytra, later uses only boost, and
     * each use refreshes slot 8 and saves.
     */
    private void useElytraCharge(ServerPlayer player) {
        if (!enabled) return;
        if (elytraCharges <= 0) return;

        if (elytraEquipped) {
            // Elytra already on — just spend a charge for another boost.
            elytraCharges--;
            boostPlayer(player);
        } else {
            // First charge — equip elytra in the chest slot. Block if locked.
            if (!isElytraUnlocked()) return;
            ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
            // A copy is kept so the original chest piece can come back after the elytra.
            savedChestplate = chest.isEmpty() ? ItemStack.EMPTY : chest.copy();
            player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.ELYTRA));
            elytraEquipped = true;
            elytraCharges--;
            boostPlayer(player);
            player.sendSystemMessage(Component.literal("Elytra on.").withStyle(ChatFormatting.GREEN));
        }

        // Update the item display in inventory slot 8.
        player.getInventory().setItem(ELYTRA_SLOT, createChargeItem());
        saveState();
    }

    /**
     * Starts gliding if needed, then adds 1.6 times the unit look vector plus 0.4 upward. Looking
     * level along +X adds (1.6, 0.4, 0).
     */
    private void boostPlayer(ServerPlayer player) {
        if (!player.isFallFlying()) {
            player.startFallFlying();
        }
        Vec3 look = player.getLookAngle().normalize();
        player.setDeltaMovement(player.getDeltaMovement().add(look.x * 1.6, look.y * 1.6 + 0.4, look.z * 1.6));
        player.syncVelocity = true;
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    /**
     * A rocket with flight duration 1 and no explosions while charges remain, otherwise a fire
     * charge. Both carry the marker flag and the charge count that isChargeItem and getChargesOf
     * read.
     */
    private ItemStack createChargeItem() {
        ItemStack stack;
        if (elytraCharges > 0) {
            stack = new ItemStack(Items.FIREWORK_ROCKET);
            stack.set(DataComponents.FIREWORKS, new net.minecraft.world.item.component.Fireworks(1, java.util.List.of()));
            stack.set(DataComponents.CUSTOM_NAME, Component.literal("Elytra Rocket").withStyle(ChatFormatting.GREEN));
            stack.set(DataComponents.LORE, new ItemLore(java.util.List.of(
                Component.literal("Charges: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(String.valueOf(elytraCharges)).withStyle(ChatFormatting.YELLOW)),
                Component.literal("Right-click to activate elytra and dash").withStyle(ChatFormatting.GRAY),
                Component.literal("Use while flying to boost").withStyle(ChatFormatting.GRAY)
            )));
        } else {
            stack = new ItemStack(Items.FIRE_CHARGE);
            stack.set(DataComponents.CUSTOM_NAME, Component.literal("Elytra (0 charges)").withStyle(ChatFormatting.GRAY));
            stack.set(DataComponents.LORE, new ItemLore(java.util.List.of(
                Component.literal("Kill 5 hostile mobs to charge").withStyle(ChatFormatting.GRAY),
                Component.literal("Charges appear here when ready").withStyle(ChatFormatting.GRAY)
            )));
        }
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(stream.landmark.minecontrol.StringDecoder.decode(""), true);
        // Read back by getChargesOf so tickElytraSlot can spot a stale display.
        tag.putInt("charges", elytraCharges);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /**
     * Empty stacks and stacks without custom data are never charge items.
     */
    private static boolean isChargeItem(ItemStack stack) {
        if (stack.isEmpty()) return false;
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        return cd != null && cd.copyTag().getBoolean(stream.landmark.minecontrol.StringDecoder.decode("")).orElse(false);
    }

    /**
     * Returns -1 when there is no data, which never equals a live count of 0 or more, so slot 8
     * gets rebuilt.
     */
    private static int getChargesOf(ItemStack stack) {
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return -1;
        return cd.copyTag().getInt("charges").orElse(-1);
    }

    /**
     * Slot 8 is skipped so the one valid charge item survives.
     */
    private static void clearElytraRockets(ServerPlayer player) {
        Inventory inv = player.getInventory();
        // Removes charge items from every slot except slot 8.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (i == ELYTRA_SLOT) continue;
            if (isChargeItem(inv.getItem(i))) inv.setItem(i, ItemStack.EMPTY);
        }
        // Also clear the offhand.
        if (isChargeItem(player.getItemBySlot(EquipmentSlot.OFFHAND)))
            player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    /// Key of the current world; null uses the shared save file.
    private String worldKey = null;
    /**
     * Epoch milliseconds when this world was first loaded, or 0 until loadState stamps it. The
     * time budget counts from here.
     */
    private long worldStartMs = 0L;
    /// The current save file could not be read: it is kept as it is, so nothing is saved over it.
    private boolean keepUnreadableFile = false;

    /// Switches to another world's save: stores the current state, then loads the new world's.
    public synchronized void setWorldKey(String worldKey) {
        // The same non-null key does nothing. A null key is never skipped, so switching null to
        // null still saves and reloads.
        if (worldKey != null && worldKey.equals(this.worldKey)) return;
        // Saves under the old key before switching, otherwise the outgoing world's counts would be
        // written into the new world's file.
        saveState(); // persist the outgoing world under the OLD key first
        this.worldKey = worldKey;
        // Reset in-memory state, then load this world's slice (or start fresh).
        deaths = 0;
        elytraCharges = 0; elytraKills = 0; aethMined = 0; worldStartMs = 0L;
        loadState();
        ControlState.pendingHits = deaths;
        syncHud();
    }

    /**
     * Lower-cases the name, applies the character replacement, and cuts it to NAME_MAX_LENGTH
     * characters to form the file name part.
     */
    private static String sanitizeWorldName(String name) {
        String sanitized = name.toLowerCase(java.util.Locale.ROOT).replaceAll("", "_");
        return sanitized.length() > NAME_MAX_LENGTH ? sanitized.substring(0, NAME_MAX_LENGTH) : sanitized;
    }

    /**
     * A null key maps to one shared file. Other keys get their own file in the Fabric config
     * directory.
     */
    private Path getSaveFile() {
        Path configDir = FabricLoader.getInstance().getConfigDir();
        return worldKey == null ? configDir.resolve("minecontrol-deaths.json")
                             : configDir.resolve("minecontrol-deaths-" + sanitizeWorldName(worldKey) + ".json");
    }

    // ── Persistence ───────────────────────────────────────────────────────

    private static final Gson GSON = new Gson();

    /**
     * Gson fills these fields by name. A field missing from the file is left at 0.
     */
    static final class SaveData {
        int deaths;
        int totalDeaths;   // lifetime total, not cleared by resets
        int elytraCharges;
        int elytraKills;
        long worldStartMs; // epoch millis of the world's start; 0 = not yet set
        int aethMined;     // mined progress for Aetherite/Cursed multi-clear
    }

    /**
     * A missing file leaves the in-memory fields as they are. A read or parse failure sets
     * keepUnreadableFile so later saves cannot overwrite the file.
     */
    private void loadState() {
        keepUnreadableFile = false;
        try {
            Path file = getSaveFile();
            if (Files.exists(file)) {
                String json = Files.readString(file);
                SaveData data = GSON.fromJson(json, SaveData.class);
                if (data != null) {
                    deaths = data.deaths;
                    // The lifetime total is raised to at least the per-world count, and the other
                    // counters are clamped at 0. Deaths are taken as stored.
                    totalDeaths = Math.max(data.totalDeaths, data.deaths);
                    elytraCharges = Math.max(0, data.elytraCharges);
                    elytraKills = Math.max(0, data.elytraKills);
                    worldStartMs = Math.max(0L, data.worldStartMs);
                    aethMined = Math.max(0, data.aethMined);
                }
            }
        } catch (Exception e) {
            MineControl.LOGGER.debug("death state load failed: {}", e.toString());
            keepUnreadableFile = true;
        }
        // Fresh world: stamp start time now.
        if (worldStartMs <= 0L) {
            // Stamps and saves the start time for a new world. The save is skipped when the file
            // was unreadable, so the stamp then lives only in memory.
            worldStartMs = System.currentTimeMillis();
            saveState();
        }
    }

    /**
     * Rewrites the whole file from the current fields on every call. Write errors are swallowed,
     * so a failed save leaves the previous file.
     */
    private void saveState() {
        if (keepUnreadableFile) return;
        try {
            SaveData data = new SaveData();
            data.deaths = deaths;
            data.totalDeaths = totalDeaths;
            data.elytraCharges = elytraCharges;
            data.elytraKills = elytraKills;
            data.worldStartMs = worldStartMs;
            data.aethMined = aethMined;
            Files.writeString(getSaveFile(), GSON.toJson(data));
        } catch (Exception ignored) {
        }
    }
}
