/*
 * Keeps an ordered list of live reskinned blocks and serves them to HUD commands. submit and
 * submitTest prepare a texture through ReskinTextures. Then, on the client thread, addLive appends
 * the block, replacing any entry with the same id and trimming the oldest past MAX_LIVE. nextBlock
 * hands the blocks out round robin, while latestBlock and findByCreator pick by age or by creator.
 * giveInHand and replaceBlocks read the list on the calling thread, do the world changes on the
 * integrated server thread and report through sendHudMessage. The list and cursor are reached from
 * more than one thread, so every method touching them is synchronized.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import stream.landmark.minecontrol.MineControl;
import stream.landmark.minecontrol.client.MineControlClient;

/**
 * Reskinned blocks approved from the dock. At most {@link #MAX_LIVE} stay live; beyond that the
 * oldest leaves. Submission {@code test} is a generated preview made live from the HUD.
 */
public final class ReskinBlocks {

    /** At most this many reskinned blocks stay live at once. */
    private static final int MAX_LIVE = 8;

    private ReskinBlocks() {
    }

    /** A live reskin block: its submission id, its creator's name, and whether it is the test preview. */
    public record ReskinBlock(String reskinId, String creator, boolean test) {
        public String reskinId() {
            return reskinId;
        }

        public String creator() {
            return creator;
        }

        public boolean test() {
            return test;
        }
    }

    /** Live blocks, oldest first. */
    private static final List<ReskinBlock> liveBlocks = new ArrayList<>();

    /** Round-robin cursor for {@link #nextBlock()}. */
    private static int rotation = 0;

    /** The next live block in rotation, or {@code null} when none is live. */
    public static synchronized ReskinBlock nextBlock() {
        // Example with three live blocks: successive calls return the blocks at 0, 1 and 2, then 0
        // again, as the cursor wraps by the list size.
        if (liveBlocks.isEmpty()) {
            return null;
        }
        // The modulo on read keeps the index inside the list however the cursor was last set.
        ReskinBlock block = liveBlocks.get(rotation % liveBlocks.size());
        rotation = (rotation + 1) % liveBlocks.size();
        return block;
    }

    /**
     * Makes a block live. A new block replaces an existing one with the same submission id, and
     * beyond {@link #MAX_LIVE} the oldest block leaves.
     */
    private static synchronized void addLive(ReskinBlock block) {
        // Removing the same id first means a resubmitted block moves to the newest end instead of
        // appearing twice.
        liveBlocks.removeIf(b -> b.reskinId().equals(block.reskinId()));
        liveBlocks.add(block);
        // Trimming from index 0 removes the oldest block: with eight live, a ninth distinct block
        // pushes out the first.
        while (liveBlocks.size() > MAX_LIVE) {
            ReskinBlock dropped = liveBlocks.remove(0);
            MineControl.LOGGER.info("reskin block: {}'s block dropped out of the live set (cap {})",
                    dropped.creator(), MAX_LIVE);
        }
        // Pulls the cursor back inside the list after removals; max(1, ...) keeps the modulus
        // above zero.
        rotation %= Math.max(1, liveBlocks.size());
    }

    /** How many reskinned blocks are live right now. */
    public static synchronized int liveCount() {
        return liveBlocks.size();
    }

    /** The most recently approved live block, or {@code null} when none is live. */
    public static synchronized ReskinBlock latestBlock() {
        return liveBlocks.isEmpty() ? null : liveBlocks.get(liveBlocks.size() - 1);
    }

    /** The newest live block by {@code creator} (case-insensitive), or {@code null}. */
    public static synchronized ReskinBlock findByCreator(String creator) {
        // Walking backwards returns the newest block when one creator has several live.
        for (int i = liveBlocks.size() - 1; i >= 0; i--) {
            if (liveBlocks.get(i).creator().equalsIgnoreCase(creator)) {
                return liveBlocks.get(i);
            }
        }
        return null;
    }

    /**
     * Joins the creators' names oldest first with commas, or gives none when the list is empty.
     */
    private static synchronized String describeLive() {
        StringBuilder names = new StringBuilder();
        for (ReskinBlock b : liveBlocks) {
            if (names.length() > 0) names.append(", ");
            names.append(b.creator());
        }
        return names.length() == 0 ? "none" : names.toString();
    }

    /**
     * Fits the submission image to the texture, then on the client thread registers it, caches it
     * and makes the block live.
     */
    public static void submit(String reskinId, String creator, byte[] imageBytes) {
        // Fitting runs on the calling thread before anything reaches the client thread; an
        // unreadable image ends here without registering or caching.
        final byte[] fitted;
        try {
            fitted = ReskinTextures.fitToTextureSize(imageBytes);
        } catch (Throwable t) {
            MineControl.LOGGER.warn("reskin block dropped: submission {} image unreadable: {}", reskinId, t.toString());
            sendHudMessage("Block failed.");
            return;
        }
        // The rest runs on the client thread through Minecraft.execute; only a successful
        // registration is cached and made live.
        Minecraft.getInstance().execute(() -> {
            if (!ReskinTextures.registerTexture(reskinId, fitted)) {
                sendHudMessage("Block failed.");
                return;
            }
            ReskinTextures.writeCache(reskinId, fitted);
            addLive(new ReskinBlock(reskinId, creator, false));
            MineControl.LOGGER.info("reskin block: {}'s block is live (submission {}, {} live)",
                    creator, reskinId, liveCount());
            sendHudMessage(creator + "'s block is live.");
        });
    }

    /** The HUD test button: makes the generated test preview live under the player's name. */
    public static void submitTest() {
        Minecraft.getInstance().execute(() -> {
            Minecraft mc = Minecraft.getInstance();
            // The test preview is credited to the local player's name, or to streamer when there
            // is no player.
            String creator = mc.player != null ? mc.player.getName().getString() : "streamer";
            try {
                // The test block always uses the id test, so a second test replaces the first in
                // the live list; its texture is never written to the cache.
                if (!ReskinTextures.registerTexture("test", ReskinTextures.createTestPattern())) {
                    sendHudMessage("Block failed.");
                    return;
                }
            } catch (Throwable t) {
                MineControl.LOGGER.warn("reskin block preview failed: {}", t.toString());
                sendHudMessage("Block failed.");
                return;
            }
            addLive(new ReskinBlock("test", creator, true));
            MineControl.LOGGER.info("reskin block: {}'s block (test) is live ({} live)", creator, liveCount());
            sendHudMessage(creator + "'s block is live.");
        });
    }

    /** The image of {@code creator}'s submission could not be fetched. */
    public static void onFetchFailed(String creator) {
        MineControl.LOGGER.warn("reskin block: image fetch failed for {}'s submission", creator);
        sendHudMessage("Block failed.");
    }

    /** Drops every live block. */
    public static synchronized void clear() {
        // Resetting the cursor together with the list makes nextBlock start from the first block
        // added afterwards.
        liveBlocks.clear();
        rotation = 0;
    }

    // HUD commands. Each returns its HUD status line and does the work on the integrated server thread.

    /** Gives the player the newest live block as an item. */
    public static String giveInHand() {
        // The newest block is read now, on the calling thread, and the server task gives that same
        // block even if the list changes before it runs.
        ReskinBlock live = latestBlock();
        if (live == null) {
            // The section-sign prefixes set the HUD line's colour: e is yellow, c red and a green.
            return "\u00a7eNo blocks yet. Approve one in the dock.";
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return "\u00a7cLoad a world first.";
        }
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null) {
            return "\u00a7cLoad a world first.";
        }
        // The item is built and given on the server thread, which finds the server-side player by
        // the client player's UUID; when the inventory is full, the stack goes to the ground
        // instead.
        UUID playerId = mc.player.getUUID();
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player == null) {
                return;
            }
            ItemStack stack = SkinBlocks.createItem(live.reskinId(), live.creator(), System.currentTimeMillis());
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false, Prediction.PREDICTED);
            }
        });
        liveCount();
        // This line is returned at once, before the server has run the queued give.
        return "\u00a7a" + SkinBlocks.blockLabel(live.reskinId(), live.creator()) + " is in your hand.";
    }

    /**
     * Replaces solid blocks inside the pit, or within 24 blocks of the player when there is no pit,
     * with {@code creator}'s live block (or the newest live block when no creator is given).
     */
    public static String replaceBlocks(String creator) {
        // No creator means the newest live block; with a creator, only that creator's newest block
        // is used, and a miss gets its own message.
        ReskinBlock live = creator == null ? latestBlock() : findByCreator(creator);
        if (live == null) {
            return creator == null
                    ? "\u00a7eNo blocks yet. Approve one in the dock."
                    : "\u00a7eNo block from " + creator + ".";
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return "\u00a7cLoad a world first.";
        }
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null) {
            return "\u00a7cLoad a world first.";
        }
        String label = SkinBlocks.blockLabel(live.reskinId(), live.creator());
        // The origin is taken from the client player before the hand-off, so the server task works
        // around where the player stood when the command ran.
        BlockPos origin = mc.player.blockPosition();
        server.execute(() -> {
            int replaced = replaceInRadius(server, origin, live);
            // Example: 1 gives "1 block replaced." and 37 gives "37 blocks replaced."
            String message = replaced + " block" + (replaced == 1 ? "" : "s") + " replaced.";
            MineControl.LOGGER.info("reskin block replaceall: {}", message);
            sendHudMessage(message);
        });
        return "\u00a7eReplacing blocks with " + label + ".";
    }

    /** Cap on blocks changed by one replace. */
    private static final int MAX_REPLACE = 4096;

    /**
     * Swaps blocks in the overworld for a live reskin block: inside the {@link FillPit} bounds when
     * there are any, else in a box of radius 24 around {@code origin}.
     */
    private static int replaceInRadius(MinecraftServer server, BlockPos origin, ReskinBlock live) {
        // Always works in the overworld, whatever level the player is in, and every block changed
        // by one call gets the same seed.
        ServerLevel level = server.overworld();
        long seed = System.currentTimeMillis();
        int replaced = 0;
        // The array holds centre x, centre z, radius, lowest y and an exclusive top y; null means
        // the box around the player is used.
        int[] door = FillPit.getBounds();
        if (door != null) {
            final int cx = door[0], cz = door[1], radius = door[2], minY = door[3], maxY = door[4];
            // Each loop re-tests the 4096 cap, so the scan stops as soon as the cap is hit. y runs
            // up to maxY - 1, while x and z cover a full square of side 2 * radius + 1.
            for (int y = minY; y < maxY && replaced < MAX_REPLACE; y++) {
                for (int x = cx - radius; x <= cx + radius && replaced < MAX_REPLACE; x++) {
                    for (int z = cz - radius; z <= cz + radius && replaced < MAX_REPLACE; z++) {
                        if (replaceBlock(level, new BlockPos(x, y, z), live, seed)) {
                            replaced++;
                        }
                    }
                }
            }
            return replaced;
        }
        // No pit: a box around the player.
        final int radius = 24;
        for (int dx = -radius; dx <= radius && replaced < MAX_REPLACE; dx++) {
            for (int dy = -radius; dy <= radius && replaced < MAX_REPLACE; dy++) {
                for (int dz = -radius; dz <= radius && replaced < MAX_REPLACE; dz++) {
                    if (replaceBlock(level, origin.offset(dx, dy, dz), live, seed)) {
                        replaced++;
                    }
                }
            }
        }
        return replaced;
    }

    /** Replaces one block, returning whether it was a replaceable solid block. */
    private static boolean replaceBlock(ServerLevel level, BlockPos pos, ReskinBlock live, long seed) {
        BlockState state = level.getBlockState(pos);
        // Only blocks that can occlude qualify; air, existing skin blocks, bedrock, cells
        // FillPit.isInPit reports, blocks holding fluid and blocks with block entities are left
        // alone.
        boolean substitutable = !state.isAir()
                && !state.is(SkinBlocks.BLOCK)
                && state.canOcclude()
                && !state.is(Blocks.BEDROCK)
                && !FillPit.isInPit(pos)
                && state.getFluidState().isEmpty()
                && !state.hasBlockEntity();
        if (!substitutable) {
            return false;
        }
        // Flag value 11 combines neighbour updates, sending the change to clients, and an
        // immediate re-render.
        level.setBlock(pos, SkinBlocks.BLOCK.defaultBlockState(), 11);
        // The data is written only if the placed block produced a SkinBlockEntity; the position
        // counts as replaced either way.
        if (level.getBlockEntity(pos) instanceof SkinBlockEntity skin) {
            skin.setData(live.reskinId(), live.creator(), seed);
        }
        return true;
    }

    /** Shows a status line on the HUD. */
    private static void sendHudMessage(String text) {
        // Does nothing when the client instance or its HUD state is absent.
        MineControlClient client = MineControlClient.instance;
        if (client != null && client.getHudState() != null) {
            client.getHudState().showMessage("Reskin Block", text);
        }
    }
}
