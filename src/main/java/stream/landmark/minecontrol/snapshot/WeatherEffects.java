/*
 * Runs two donation effects as repeating Scheduler tasks. snowstorm plays opening sounds and a
 * chat line, then a task counts elapsed ticks from Scheduler.getTick and, around whichever player
 * EffectUtils.firstPlayer returns, piles snow, spawns flakes and clouds and plays periodic sounds
 * until its duration ends. magicRug starts or extends the "rug" cooldown and, guarded by the
 * static rugActive flag, keeps one task that lays wool under the player's feet until that cooldown
 * lapses.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class WeatherEffects {
    private WeatherEffects() {
    }
    private static void sendTwoToneMessage(ServerPlayer player, String user, String action, ChatFormatting actionColor) {
        player.sendSystemMessage(
                Component.literal(user)
                        .withStyle(ChatFormatting.GOLD)
                        .append(Component.literal(action).withStyle(actionColor))
        );
    }
    public static void snowstorm(ServerLevel level, ServerPlayer target, DonationEvent event) {
        // All three sizes grow with the streak: streak 2 gives a 160-tick storm with radius 10 and
        // 7 placement attempts per pass.
        int ticks = 120 + event.streak() * 20;
        int radius = 8 + event.streak();
        int attemptsPerTick = 5 + event.streak();
        Vec3 anchor = target.position();

        EffectUtils.playSoundAt(level, anchor, SoundEvents.WITHER_SHOOT, 1.0f, 2.0f);
        EffectUtils.playSoundAt(level, anchor, SoundEvents.ELYTRA_FLYING, 1.0f, 0.5f);

        sendTwoToneMessage(target, event.user(), " unleashed a MASSIVE SNOWSTORM!", ChatFormatting.YELLOW);

        long start = Scheduler.getTick();
        Scheduler.scheduleRepeating(0L, 1L, runner -> {
            long current = Scheduler.getTick();
            long tick = current - start;

            // The storm follows whoever firstPlayer returns on each pass, not the original target,
            // and falls back to the fixed anchor when no player is found.
            ServerPlayer active = EffectUtils.firstPlayer(level);

            if (tick >= ticks) {
                runner.cancel();
                if (active != null) {
                    EffectUtils.sendStyledChat(active, "The snowstorm clears, but the snow remains!", ChatFormatting.WHITE);
                }
                return;
            }

            Vec3 center = active != null ? active.position() : anchor;

            // Every 4 ticks, pile snow onto random solid blocks around the player
            if (tick % 4 == 0) {
                for (int i = 0; i < attemptsPerTick; i++) {
                    int x = (int) Math.floor(center.x + EffectUtils.randomBetween(-radius, radius));
                    // The height is the player's block row shifted by -2 to +2, so snow only lands
                    // on surfaces near the player's level.
                    int y = (int) Math.floor(center.y) + EffectUtils.threadRandom().nextInt(5) - 2;
                    int z = (int) Math.floor(center.z + EffectUtils.randomBetween(-radius, radius));

                    BlockPos basePos = new BlockPos(x, y, z);
                    BlockState baseState = level.getBlockState(basePos);

                    // Only solid, non-bedrock blocks take snow; any other pick simply wastes that
                    // attempt.
                    if (!baseState.isSolid() || baseState.is(Blocks.BEDROCK)) continue;

                    BlockPos above = basePos.above();
                    BlockState aboveState = level.getBlockState(above);

                    // A snow layer that is hit has a 30% chance to become a full snow block, which
                    // later counts as a solid base, so repeated passes build snow upward; any
                    // other block above the base is left untouched.
                    if (aboveState.is(Blocks.SNOW)) {
                        if (EffectUtils.threadRandom().nextDouble() < 0.3) {
                            level.setBlockAndUpdate(above, Blocks.SNOW_BLOCK.defaultBlockState());
                            EffectUtils.spawnParticles(level, ParticleTypes.SNOWFLAKE, above.getX() + 0.5, above.getY() + 0.5, above.getZ() + 0.5, 3, 0.2, 0.2, 0.2, 0.02);
                        }
                    } else if (aboveState.isAir()) {
                        level.setBlockAndUpdate(above, Blocks.SNOW.defaultBlockState());
                        EffectUtils.spawnParticles(level, ParticleTypes.SNOWFLAKE, above.getX() + 0.5, above.getY() + 0.3, above.getZ() + 0.5, 3, 0.2, 0.2, 0.2, 0.02);
                    }
                }
            }

            for (int i = 0; i < 30; i++) {
                EffectUtils.spawnParticles(level, ParticleTypes.SNOWFLAKE, center.x + EffectUtils.randomBetween(-radius, radius), center.y + EffectUtils.randomBetween(2.0, 10.0), center.z + EffectUtils.randomBetween(-radius, radius), 1, 0, 0, 0, 0);
            }

            if (tick % 3 == 0) {
                EffectUtils.spawnParticles(level, ParticleTypes.CLOUD, center.x, center.y + 3, center.z, 10, radius / 2.0, 0.5, radius / 2.0, 0.02);
            }

            // The tick > 0 guards keep these sounds from firing on the first pass; after that they
            // repeat every 20, 15 and 30 ticks.
            if (tick > 0 && tick % 20 == 0) {
                EffectUtils.playSoundAt(level, center, SoundEvents.ELYTRA_FLYING, 0.6f, 0.7f);
            }

            if (tick > 0 && tick % 15 == 0) {
                EffectUtils.playSoundAt(level, center, SoundEvents.SNOW_PLACE, 0.8f, 1.0f);
            }

            if (tick > 0 && tick % 30 == 0) {
                EffectUtils.playSoundAt(level, center, SoundEvents.WEATHER_RAIN, 0.5f, 1.8f);
            }
        });
    }

    /**
     * Shared across calls, so a donation that arrives while a rug task runs does not start a
     * second task; only the task itself clears it when it stops.
     */
    private static boolean rugActive = false;

    public static void magicRug(ServerLevel level, ServerPlayer target, DonationEvent event) {
        final long rugDurationMs = 60_000L;
        final List<Block> palette = Blocks.WOOL.asList();

        // A true result sends the "extended" message and false the "summoned" one; the sound plays
        // in both cases.
        if (Cooldowns.startOrExtend("rug", rugDurationMs)) {
            target.sendSystemMessage(
                    Component.literal("Magic rug extended! ").withStyle(ChatFormatting.AQUA)
                            .append(Component.literal("+1 minute!").withStyle(ChatFormatting.GREEN))
            );
        } else {
            EffectUtils.sendStyledChat(target, "Magic rug summoned!", ChatFormatting.AQUA);
        }

        EffectUtils.playSoundAt(level, target.position(), SoundEvents.ENCHANTMENT_TABLE_USE, 1.0f, 1.2f);

        // Only one rug task runs at a time; further calls just extend the timer
        if (rugActive) return;
        rugActive = true;

        final Map<BlockPos, Long> rugPlaced = new HashMap<>();
        Scheduler.scheduleRepeating(0L, 1L, runner -> {
            ServerPlayer player = EffectUtils.firstPlayer(level);

            // The task ends once the "rug" cooldown is no longer active or no player is found; the
            // farewell message needs a player, so it is skipped when none is.
            if (!Cooldowns.isActive("rug") || player == null) {
                rugActive = false;
                runner.cancel();
                if (player != null) {
                    EffectUtils.sendStyledChat(player, "Magic rug vanished!", ChatFormatting.LIGHT_PURPLE);
                }
                return;
            }

            // A dead player leaves the task running but idle, so it still stops only through the
            // cooldown or a missing player.
            if (!player.isAlive()) return;

            BlockPos underFeet = player.blockPosition().below();

            // Sneaking clears the block under the feet only when it is a wool block this rug laid
            // there and has not yet expired, letting the player drop through; other blocks are never broken.
            if (player.isShiftKeyDown()) {
                Long placedAt = rugPlaced.remove(underFeet);
                if (placedAt != null && Scheduler.getTick() - placedAt < 100
                        && palette.contains(level.getBlockState(underFeet).getBlock())) {
                    level.setBlockAndUpdate(underFeet, Blocks.AIR.defaultBlockState());
                }
            } else if (level.getBlockState(underFeet).isAir()) {
                // Only air is filled, with a randomly coloured wool block passed to
                // placeTemporaryBlock with 100, so the rug trails behind a moving player.
                Block color = palette.get(EffectUtils.threadRandom().nextInt(palette.size()));
                EffectUtils.placeTemporaryBlock(level, underFeet, color.defaultBlockState(), 100);
                rugPlaced.put(underFeet, Scheduler.getTick());
                EffectUtils.spawnParticles(level, ParticleTypes.ENCHANT, underFeet.getX() + 0.5, underFeet.getY() + 1.1, underFeet.getZ() + 0.5, 3, 0.3, 0.05, 0.3, 0.02);
            }
        });
    }
}
