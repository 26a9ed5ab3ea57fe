/*
 * Tests linking the account token through the screens and the test bridge. One test unlinks and
 * approves a new link, one has the main menu find a revoked token, and one has a token refused
 * when the client reconnects. Each test ends with TestGame.TOKEN back in the config and onLinked
 * called, because the config and the connection are shared with later tests.
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.client.MineControlClient;
import stream.landmark.minecontrol.snapshot.ConfigStore;
import stream.landmark.minecontrol.snapshot.LinkScreen;
import stream.landmark.minecontrol.snapshot.MainMenuScreen;
import stream.landmark.minecontrol.snapshot.ModConfig;
import stream.landmark.minecontrol.snapshot.UnlinkedScreen;

class LinkTest {
    private static boolean hasButton(String label) {
        // Matches a widget whose label equals the text exactly.
        return TestGame.screen().children().stream()
                .anyMatch(c -> c instanceof AbstractWidget w && w.getMessage().getString().equals(label));
    }

    private static void relink(ModConfig config) {
        config.token = TestGame.TOKEN;
        config.save();
        // The config is saved first so the file also holds the token, and onLinked then reconnects
        // with it.
        MineControlClient.instance.onLinked();
    }

    @Test
    void unlinkThenLinkThroughTheApprovalPageSavesTheTokenAndReconnects() throws Exception {
        TestGame.start();
        MineControlClient client = MineControlClient.instance;
        ModConfig config = client.getConfig();
        assertTrue(TestGame.tickUntil(400, () -> client.getApiClient().isConnected()));
        try {
            client.unlink();
            // Reloads from disk, so this checks that unlink saved its change.
            assertFalse(ModConfig.load().isApiReady());
            TestGame.mc.setScreenAndShow(LinkScreen.open(new MainMenuScreen(), config));
            TestGame.mc.keyboardHandler.clipboard = "";
            // The clipboard is cleared, then Copy link is clicked once per tick until something
            // appears there, since the link may not be ready when the screen opens.
            assertTrue(TestGame.tickUntil(100, () -> {
                TestGame.act("click Copy link");
                return !TestGame.mc.keyboardHandler.clipboard.isEmpty();
            }));
            // The viewer approves in the browser: the copied link is the approval page.
            String url = TestGame.mc.keyboardHandler.clipboard;
            assertEquals(200, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                    HttpResponse.BodyHandlers.ofString()).statusCode());

            // Allows up to 2000 ticks for Done to appear after the approval. The token must then
            // be on disk.
            assertTrue(TestGame.tickUntil(2000, () -> hasButton("Done")));
            assertEquals(TestGame.TOKEN, ModConfig.load().token);
            assertTrue(TestGame.tickUntil(400, () -> client.getApiClient().isConnected()));
        } finally {
            // Relinks only when the test left a different token, so a completed link is not done
            // twice.
            if (!TestGame.TOKEN.equals(config.token)) relink(config);
        }
    }

    @Test
    void aRevokedTokenIsForgottenAndTheRelinkPromptStartsANewLink() {
        TestGame.start();
        MineControlClient client = MineControlClient.instance;
        ModConfig config = client.getConfig();
        try {
            config.token = "revoked-token";
            config.save();
            // The main menu looks up the account; the bridge answers 401.
            TestGame.mc.setScreenAndShow(new MainMenuScreen());
            assertTrue(TestGame.tickUntil(400, () -> TestGame.screen() instanceof UnlinkedScreen));
            assertEquals(UnlinkedScreen.LINK_EXPIRED_TEXT, TestGame.screen().getTitle().getString());
            // The refused token is wiped from the saved file, and the stream stays disconnected.
            assertEquals("", ModConfig.load().token);
            assertFalse(client.getApiClient().isConnected());
            TestGame.act("click Play anyway");
            TestGame.ticks(100);
            assertInstanceOf(MainMenuScreen.class, TestGame.screen());
            // Opening the link screen starts a link that waits in the WAITING state, and finally
            // cancels it before relinking.
            LinkScreen.open(TestGame.screen(), config);
            assertEquals(ConfigStore.LinkState.WAITING, ConfigStore.getLinkState());
        } finally {
            ConfigStore.cancelLink();
            relink(config);
        }
    }

    @Test
    void aTokenRefusedAtStartOpensNoStreamUntilLinkedAgain() {
        TestGame.start();
        MineControlClient client = MineControlClient.instance;
        ModConfig config = client.getConfig();
        assertTrue(TestGame.tickUntil(400, () -> client.getApiClient().isConnected()));
        // Requests recorded before this point are skipped below, so only those after the refusal
        // are checked.
        int seen = TestGame.bridge.received.size();
        try {
            config.token = "revoked-token";
            config.save();
            client.onLinked();
            assertTrue(TestGame.tickUntil(400, () -> TestGame.screen() instanceof UnlinkedScreen));
            TestGame.ticks(300);
            List<String> after = TestGame.bridge.received.subList(seen, TestGame.bridge.received.size());
            assertTrue(after.stream().noneMatch(r -> r.startsWith("GET ") && !r.startsWith("GET /")), after.toString());
            TestGame.act("click Play anyway");
        } finally {
            relink(config);
        }
        // This is outside the try, so it checks that the connection comes back once relink has
        // run.
        assertTrue(TestGame.tickUntil(400, () -> client.getApiClient().isConnected()));
    }
}
