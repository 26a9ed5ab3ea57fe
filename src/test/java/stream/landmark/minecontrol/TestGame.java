package stream.landmark.minecontrol;

import bridge.BridgeServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Starts the game once per test run, as the host does, linked to a bridge stand-in; drives it as a player. */
public final class TestGame {
    public static final String TOKEN = "test-token";
    public static BridgeServer bridge;
    public static Minecraft mc;

    private TestGame() {}

    public static synchronized Minecraft start() {
        if (mc != null) return mc;
        try {
            // A fresh game folder's worlds: none from earlier test runs.
            Path saves = FabricLoader.getInstance().getGameDir().resolve("saves");
            if (Files.isDirectory(saves)) try (var files = Files.walk(saves)) { files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
            bridge = new BridgeServer(0, TOKEN, "/bridge");
            Files.writeString(FabricLoader.getInstance().getConfigDir().resolve("minecontrol.json"),
                    "{\"token\": \"" + TOKEN + "\", \"voiceGain\": 2.24, \"voiceThresholdDb\": -30, \"voiceEverything\": false}");
            System.setProperty("minecontrol.apiBase", bridge.apiBase());
            mc = Launcher.boot();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return mc;
    }

    /** Runs game ticks until done holds (checked after each), at most max ticks; returns done's last answer. */
    public static boolean tickUntil(int max, BooleanSupplier done) {
        for (int i = 0; i < max; i++) {
            mc.tick();
            if (done.getAsBoolean()) return true;
            try { Thread.sleep(5); } catch (InterruptedException e) { break; }
        }
        return done.getAsBoolean();
    }

    public static void ticks(int n) { tickUntil(n, () -> false); }

    /** A player's action line, as the host reads them (click LABEL, type TEXT, key NAME, chat LINE). */
    public static void act(String line) {
        mc.tick();
        mc.act(line);
        mc.tick();
    }

    public static Screen screen() { return mc.gui.screen(); }

    /** From the main menu, opens a new world of the mode card with that label, as a player does. */
    public static ServerPlayer newWorld(String card) {
        mc.setScreenAndShow(new stream.landmark.minecontrol.snapshot.MainMenuScreen());
        act("click " + card);
        if (screen().getTitle().getString().equals(card) && !(screen() instanceof stream.landmark.minecontrol.snapshot.WorldListScreen)) act("click Continue");
        tickUntil(40, () -> screen() instanceof stream.landmark.minecontrol.snapshot.NewWorldScreen);
        if (!(screen() instanceof stream.landmark.minecontrol.snapshot.NewWorldScreen)) act("click New world");
        act("click Create");
        if (screen() instanceof stream.landmark.minecontrol.snapshot.ConfirmScreen) act("click Start new");
        tickUntil(40, () -> mc.getSingleplayerServer() != null && screen() == null);
        return player();
    }

    /** config/minecontrol.json as saved; it is rewritten in place, also from background threads, so a write in progress is waited out. */
    public static JsonObject savedConfig() throws Exception {
        String text = "";
        for (int i = 0; i < 50 && text.isBlank(); i++, Thread.sleep(10)) {
            text = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("minecontrol.json"));
        }
        return JsonParser.parseString(text).getAsJsonObject();
    }

    public static ServerPlayer player() {
        return mc.getSingleplayerServer().getPlayerList().getPlayers().get(0);
    }

    public static ServerLevel level() { return player().level(); }
}
