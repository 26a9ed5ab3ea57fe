/*
 * Tests for reskin blocks. An image is posted to the bridge under a slug, a "reskin" event
 * announces it for a viewer, and the client then registers a texture under
 * minecontrol:reskin/<slug>. The tests check the live message and texture, and that the menu's
 * Skin block and Replace blocks buttons give a named item and turn the block below the player into
 * a SkinBlockEntity with that id. They also check that a placed skin block fetches its texture
 * while an unknown slug fails, and that ReskinBlocks keeps only the newest eight.
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.snapshot.*;

class ReskinTest {
    /**
     * A newly created ARGB image has all pixels zero, so this encodes a fully transparent size by
     * size PNG.
     */
    static byte[] png(int size) throws Exception {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The dock hands an approved submission's image to the bridge. */
    static void upload(String slug, byte[] image) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("slug", slug);
        body.addProperty("png", Base64.getEncoder().encodeToString(image));
        // The image travels Base64-encoded in a JSON body, and the response is not checked.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestGame.bridge.apiBase() + "/operator/reskin"))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The bridge announces the approval on its event stream. */
    static void announce(String slug, String user) {
        JsonObject ev = new JsonObject();
        ev.addProperty("type", "reskin");
        ev.addProperty("slug", slug);
        ev.addProperty("user", user);
        TestGame.bridge.queueEvent(ev);
    }

    static boolean textureOf(String slug) {
        // Reads the texture manager's map directly, so this only shows whether a texture was
        // registered, not whether it can be drawn.
        return TestGame.mc.getTextureManager().textures.containsKey(Identifier.fromNamespaceAndPath("minecontrol", "reskin/" + slug));
    }

    @Test
    void anApprovedSubmissionGoesLiveAndReskinsTheBlocksAround() throws Exception {
        TestGame.start();
        var player = TestGame.newWorld("Play with Skills");
        // The upload must reach the bridge before the announcement, so the image exists when the
        // client asks for it.
        upload("sub42", png(16));
        announce("sub42", "carol");
        assertTrue(TestGame.tickUntil(300, () -> HudTest.frame().texts.contains("Reskin Block: carol's block is live.")));
        assertTrue(textureOf("sub42"));

        TestGame.act("key M");
        TestGame.act("click Skin block");
        TestGame.act("click Replace blocks");
        TestGame.act("key escape");
        TestGame.ticks(2);
        // The item in the first hotbar slot must carry a custom name starting with the creator's
        // block name.
        assertTrue(player.getInventory().getItem(0).get(DataComponents.CUSTOM_NAME).getString().startsWith("carol's block"));
        var skin = TestGame.level().getBlockEntity(player.blockPosition().below());
        assertEquals("sub42", assertInstanceOf(SkinBlockEntity.class, skin).getReskinId());
    }

    @Test
    void aSkinBlockFetchesItsTextureWhenDrawnAndAMissingImageFails() throws Exception {
        TestGame.start();
        var player = TestGame.newWorld("Play with Skills");
        upload("sub77", png(8));
        // sub77 is uploaded but never announced, and sub78 is announced but never uploaded, so the
        // announcement ends in "Block failed."
        announce("sub78", "fay");
        assertTrue(TestGame.tickUntil(300, () -> HudTest.frame().texts.contains("Reskin Block: Block failed.")));
        BlockPos at = player.blockPosition().offset(3, 0, 0);
        // Stacks one skin block for each slug above a spot 3 blocks along X from the player; flag
        // 3 updates neighbours and sends the change to clients.
        for (String slug : new String[]{"sub77", "sub78"}) {
            at = at.above();
            TestGame.level().setBlock(at, SkinBlocks.BLOCK.defaultBlockState(), 3);
            ((SkinBlockEntity) TestGame.level().getBlockEntity(at)).setData(slug, "someone", 0L);
        }
        // sub77 was never announced, so its texture can only come from drawing the placed block;
        // sub78 has no image and stays unregistered.
        assertTrue(TestGame.tickUntil(300, () -> textureOf("sub77")));
        assertFalse(textureOf("sub78"));
    }

    @Test
    void onlyTheNewestEightBlocksStayLive() throws Exception {
        TestGame.start();
        TestGame.newWorld("Play with Skills");
        byte[] image = png(4);
        ReskinBlocks.clear();
        // cap0 to cap8 by viewer0 to viewer8 make nine submissions, one more than the limit.
        for (int i = 0; i < 9; i++) ReskinBlocks.submit("cap" + i, "viewer" + i, image);
        // Resubmitting slug cap8 under a new creator must replace viewer8's entry, not add a
        // tenth.
        ReskinBlocks.submit("cap8", "viewer8b", image);
        TestGame.ticks(2);
        // Eight remain: viewer0 is dropped as the oldest and viewer8 is replaced by viewer8b.
        assertEquals(8, ReskinBlocks.liveCount());
        assertNull(ReskinBlocks.findByCreator("viewer0"));
        assertNull(ReskinBlocks.findByCreator("viewer8"));
        assertEquals("viewer8b", ReskinBlocks.latestBlock().creator());
        // nextBlock is expected to give viewer1, the oldest entry still live.
        assertEquals("viewer1", ReskinBlocks.nextBlock().creator());
    }
}
