/*
 * Redeems each special skill through the bridge and ticks the game until its effect shows. A
 * per-skill action stands in for what the player does in reply, and a per-skill check decides
 * success. Each check reads only chat lines and bridge requests recorded after the redeem. Cleanup
 * ends any magic rug and respawns a dead player, because later tests share the same game.
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;
import static stream.landmark.minecontrol.TrollEffectsTest.near;
import static stream.landmark.minecontrol.TrollEffectsTest.said;

import java.util.Comparator;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import stream.landmark.minecontrol.snapshot.Cooldowns;

class SpecialEffectsTest {
    /**
     * Looks only at requests from index from onward, and one request must contain every part.
     */
    static boolean bridgeGot(int from, String... parts) {
        return TestGame.bridge.received.subList(from, TestGame.bridge.received.size()).stream()
                .anyMatch(r -> java.util.Arrays.stream(parts).allMatch(r::contains));
    }

    static boolean onWool(ServerPlayer p) {
        // True when the block just under the player's block position is any wool colour.
        return Blocks.WOOL.asList().contains(p.level().getBlockState(p.blockPosition().below()).getBlock());
    }

    /** Lets a running rug end in its world (a rug task dropped by leaving the world keeps later rugs from starting). */
    static void endRug(int from) {
        // Returns at once when no rug is running.
        if (!Cooldowns.isActive("rug")) return;
        // Resetting the cooldown makes the running rug end, and the vanish message confirms it
        // within 5 ticks.
        Cooldowns.reset("rug");
        TestGame.tickUntil(5, () -> said(from, "Magic rug vanished!"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"neo", "magic_rug", "bee_allergy", "black_hole"})
    void eachSpecialSkillRedeemedByAViewerPlaysOut(String slug) {
        TestGame.start();
        ServerPlayer p = TestGame.newWorld("Play with Skills");
        // Marks where chat and bridge requests stood before the redeem, so older entries are not
        // counted.
        int from = Minecraft.messages.size(), sent = TestGame.bridge.received.size();
        // The action runs before every check, so the player keeps responding while the effect
        // plays out.
        Runnable play = switch (slug) {
            // the player looks at the nearest shard still flying at them
            case "neo" -> () -> near(Display.BlockDisplay.class, p, 20).stream().filter(d -> d.getBlockState().is(Blocks.NETHERITE_BLOCK))
                    .min(Comparator.comparingDouble(d -> d.distanceToSqr(p)))
                    .ifPresent(d -> p.lookAt(EntityAnchorArgument.Anchor.EYES, d.position()));
            // the player jumps off a ledge
            case "magic_rug" -> () -> { if (p.getY() < -55) p.teleportTo(p.getX(), -50, p.getZ()); };
            // a bee reaches the player
            case "bee_allergy" -> () -> near(Bee.class, p, 8).forEach(b -> b.teleportTo(p.getX() + 0.5, p.getY(), p.getZ()));
            // The black hole needs no reply from the player.
            default -> () -> {};
        };
        BooleanSupplier mark = switch (slug) {
            // Neo passes once the bridge got a success result, the player can move again and no
            // shard display is left within 20 blocks.
            case "neo" -> () -> bridgeGot(sent, "neo_result", "success") && p.getAttribute(Attributes.MOVEMENT_SPEED).getValue() > 0
                    && near(Display.BlockDisplay.class, p, 20).isEmpty();
            case "magic_rug" -> () -> onWool(p) && said(from, "Magic rug summoned!");
            // The bees have to poison and blind the player and push them at least 12 blocks
            // horizontally from (0.5, 0.5).
            case "bee_allergy" -> () -> p.hasEffect(MobEffects.POISON) && p.hasEffect(MobEffects.BLINDNESS) && Math.hypot(p.getX() - 0.5, p.getZ() - 0.5) >= 12;
            // The black hole has to clear the block at (0, -61, 6) and set off an explosion of
            // radius 12.
            default -> () -> p.level().getBlockState(new BlockPos(0, -61, 6)).isAir()
                    && p.level().explosions.stream().anyMatch(e -> e.radius() == 12f);
        };
        try {
            TestGame.bridge.queueRedeem(slug, "special_" + slug, 1);
            // Gives up after 500 ticks; the failure message lists the chat lines seen since the
            // redeem.
            assertTrue(TestGame.tickUntil(500, () -> { play.run(); return mark.getAsBoolean(); }),
                    slug + " " + Minecraft.messages.subList(from, Minecraft.messages.size()));
        } finally {
            // Runs even after a failure, so a leftover rug or death does not carry into the next
            // test.
            endRug(from);
            if (p.isDeadOrDying()) TestGame.act("click Respawn");
        }
    }

    @Test
    void neoShardsThatAreNotLookedAtHitThePlayerAndReportAFail() {
        TestGame.start();
        ServerPlayer p = TestGame.newWorld("Play with Skills");
        int sent = TestGame.bridge.received.size();
        // 200 points of absorption let the player take every shard without dying.
        p.setAbsorptionAmount(200f);
        TestGame.bridge.queueRedeem("neo", "neo_fail", 1);
        try {
            assertTrue(TestGame.tickUntil(500, () -> bridgeGot(sent, "neo_result", "fail")));
            // Absorption must fall below 176, that is lose more than 24 points.
            assertTrue(p.getAbsorptionAmount() < 200 - 4 * 6, "every shard hit the player");
            // Movement is given back within 40 ticks after the fail result.
            assertTrue(TestGame.tickUntil(40, () -> p.getAttribute(Attributes.MOVEMENT_SPEED).getValue() > 0));
        } finally {
            if (p.isDeadOrDying()) TestGame.act("click Respawn");
        }
    }

    @Test
    void magicRugIsExtendedByAnotherRedeemAndItsWoolFadesBehindThePlayer() {
        TestGame.start();
        ServerPlayer p = TestGame.newWorld("Play with Skills");
        int from = Minecraft.messages.size();
        try {
            TestGame.bridge.queueRedeem("magic_rug", "rug1", 1);
            // Lifts the player above the ground so the rug has to appear under them.
            p.teleportTo(0.5, -50, 0.5);
            assertTrue(TestGame.tickUntil(200, () -> onWool(p)));
            TestGame.bridge.queueRedeem("magic_rug", "rug2", 1);
            // A second redeem during a rug extends it instead of starting another.
            assertTrue(TestGame.tickUntil(200, () -> said(from, "Magic rug extended! +1 minute!")));

            // Remembers the rug wool under the player before moving 10 blocks along x.
            BlockPos first = p.blockPosition().below();
            p.teleportTo(10.5, -50, 0.5);
            assertTrue(TestGame.tickUntil(5, () -> onWool(p)));
            // The wool left behind turns to air within 120 ticks, while the player still stands on
            // new wool.
            assertTrue(TestGame.tickUntil(120, () -> p.level().getBlockState(first).isAir()));
            assertTrue(onWool(p));

            // sneaking drops through the rug's wool but not through wool the player laid
            BlockPos own = new BlockPos(20, -51, 0);
            // Wool placed here is not the rug's own, so sneaking on it must leave it in place.
            p.level().setBlockAndUpdate(own, Blocks.WOOL.asList().get(0).defaultBlockState());
            p.teleportTo(20.5, -50, 0.5);
            p.setShiftKeyDown(true);
            TestGame.ticks(3);
            assertFalse(p.level().getBlockState(own).isAir());
        } finally {
            // Sneaking is released before the rug is ended, so it does not carry into later tests.
            p.setShiftKeyDown(false);
            endRug(from);
        }
    }
}
