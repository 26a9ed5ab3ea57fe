/*
 * Drives the distort feed and bridge directly, with no relay running. The first test hands the
 * feed session JSON and a PNG as the bridge would, then ticks and draws the overlay until the
 * image shows. The second starts a real bridge on a free loopback port and sends it a raw
 * WebSocket handshake. Both call TestGame.start first, and the first clears the static Cooldowns
 * labels at its end so later tests start clean.
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.snapshot.Cooldowns;
import stream.landmark.minecontrol.snapshot.DistortBridge;
import stream.landmark.minecontrol.snapshot.DistortFeed;

/** The relay's messages as the WebSocket bridge hands them to the feed: a live session shows styled frames, then ends. */
class DistortTest {
    @Test
    void aLiveSessionShowsTheStyledFramesItReceivesUntilItEnds() throws Exception {
        TestGame.start();
        // A CopyOnWriteArrayList, so the feed's callback may add from another thread while the
        // test reads.
        List<String> shown = new CopyOnWriteArrayList<>();
        DistortFeed feed = new DistortFeed(0, shown::add);
        feed.onOpen();
        feed.onText("{\"type\":\"session\",\"state\":\"live\",\"prompt_id\":\"p1\",\"style\":\"ink\",\"user\":\"amy\",\"seconds\":5,\"disclosure\":true}");
        assertTrue(feed.isActive());
        assertTrue(shown.get(0).contains("ink"));

        BufferedImage styled = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 9; y++) styled.setRGB(x, y, 0xC04020);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(styled, "png", png);
        feed.onBinary(png.toByteArray());
        GuiGraphicsExtractor frame = new GuiGraphicsExtractor(320, 240);
        // The image may not reach the screen on the first pass, so this ticks and draws up to 100
        // times, 10 ms apart, and stops as soon as any text is drawn.
        for (int i = 0; i < 100 && frame.texts.isEmpty(); i++) {
            Thread.sleep(10);
            feed.tick();
            feed.renderOverlay(frame);
        }
        // With a live session and a frame shown, the disclosure label is the only text the overlay
        // draws.
        assertEquals(List.of("AI-GENERATED"), frame.texts);
        assertEquals(16, TestGame.mc.getTextureManager().textures.get(DistortFeed.FEED_TEXTURE).getPixels().getWidth());

        // An ended message deactivates the feed, and a blocked one after it still posts a notice
        // to the callback.
        feed.onText("{\"type\":\"session\",\"state\":\"ended\"}");
        assertFalse(feed.isActive());
        feed.onText("{\"type\":\"session\",\"state\":\"blocked\"}");
        assertTrue(shown.get(shown.size() - 1).contains("turned down"));
        feed.stop();
        Cooldowns.lastSlug = "";
        Cooldowns.lastLabel = "";
    }

    @Test
    void theBridgeRefusesAPageFromAnotherSite() throws Exception {
        TestGame.start();
        List<String> opened = new CopyOnWriteArrayList<>();
        int port;
        // Binding port 0 lets the system pick a free port, and the socket is closed again so the
        // bridge can take it.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        DistortBridge bridge = new DistortBridge(port, new DistortBridge.Listener() {
            @Override public void onOpen() { opened.add("open"); }
            @Override public void onText(String json) { opened.add(json); }
            @Override public void onBinary(byte[] data) {}
            @Override public void onClose() {}
        });
        bridge.start();
        try {
            Socket page = null;
            // The bridge may not be listening right after start, so the connection is retried up
            // to 100 times, 20 ms apart.
            for (int i = 0; i < 100 && page == null; i++) {
                try { page = new Socket(InetAddress.getLoopbackAddress(), port); } catch (IOException e) { Thread.sleep(20); }
            }
            try (Socket s = page) {
                s.getOutputStream().write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nOrigin: http://example.com\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                assertEquals(-1, s.getInputStream().read()); // closed with no 101
            }
            // The listener saw neither an open nor any text, so the refused page never reached the
            // feed side.
            assertEquals(List.of(), opened);
        } finally {
            bridge.stop();
        }
    }
}
