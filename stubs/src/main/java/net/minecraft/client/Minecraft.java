/* Stand-in for Minecraft's Minecraft: a plain replacement holding only what MineControl calls. */
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Minecraft {
    private static Minecraft instance;
    /** Lines a player would see, "[chat] ...", "[title] ..."; the loop prints the new ones. */
    public static final List<String> messages = new ArrayList<>();

    public final Gui gui = new Gui();
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final File gameDirectory = FabricLoader.getInstance().getGameDir().toFile();
    public LocalPlayer player;
    public Level level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    private int rightClickDelay;
    private IntegratedServer singleplayerServer;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final LevelStorageSource levelSource = new LevelStorageSource(gameDirectory.toPath().resolve("saves"));
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    /**
     * A fixed name with a UUID derived from it by UUID.nameUUIDFromBytes; the game takes the
     * profile from the logged-in account instead.
     */
    private final GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player");
    private final User user = new User(profile.name());
    private volatile boolean running = true;
    private int printed;
    private GuiGraphicsExtractor lastFrame;
    /** Block entity renderers by type, made from their providers once, as on loading resources; each frame extracts every block entity. */
    private final Map<BlockEntityType<?>, BlockEntityRenderer> blockEntityRenderers = new java.util.HashMap<>();
    private int tickCount;
    private String lastLevelLine;
    private static final DeltaTracker DELTA = new DeltaTracker() {};
    private static final Map<String, Integer> KEYS = Map.of("escape", 256, "enter", 257, "tab", 258, "backspace", 259,
            "right", 262, "left", 263, "down", 264, "up", 265, "space", 32);

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public static void addMessage(String kind, Component text) {
        synchronized (messages) {
            messages.add("[" + kind + "] " + text.getString());
        }
    }

    public void execute(Runnable task) {
        // Every task waits in the queue until the next tick drains it, even when called from the
        // game thread; the game's own event loop runs a task at once when called on its thread
        // outside another task.
        tasks.add(task);
    }

    public <T> CompletableFuture<T> submit(Supplier<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        execute(() -> {
            try {
                future.complete(task.get());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    /** Shows the screen (null closes it): init on every show, then the screen is printed. */
    public void setScreenAndShow(Screen screen) {
        gui.screen = screen;
        if (screen == null) return;
        screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        ScreenEvents.AFTER_INIT.invoker()
                .afterInit(this, screen, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        StringBuilder line = new StringBuilder("[screen] " + screen.getClass().getSimpleName()
                + " \"" + screen.getTitle().getString() + "\" buttons:");
        for (var child : screen.children()) {
            if (child instanceof Button b && b.visible) line.append(b.active ? " [" : " [(off) ").append(b.getMessage().getString()).append("]");
        }
        System.out.println(line);
    }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(this); }
    public LevelStorageSource getLevelSource() { return levelSource; }
    public ResourceManager getResourceManager() { return ResourceManager.CLASSPATH; }
    public Window getWindow() { return window; }
    public SoundManager getSoundManager() { return soundManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public User getUser() { return user; }
    public GameProfile getGameProfile() { return profile; }
    /**
     * Always the local player, and null outside a world; the game keeps a separate camera entity
     * that can be switched, as when spectating another entity.
     */
    public Entity getCameraEntity() { return player; }
    /** One frame is drawn per tick. */
    public int getFps() { return 20; }

    public boolean isPaused() {
        // Worked out on each call from the open screen; the game sets its pause flag once in its
        // main loop and leaves a world opened to LAN unpaused.
        return gui.screen != null && gui.screen.isPauseScreen() && singleplayerServer != null;
    }

    public void stop() {
        running = false;
    }

    /** Opens the pause screen over the world. */
    public void pauseGame(boolean showPauseMenu) {
        if (gui.screen == null) setScreenAndShow(new PauseScreen(showPauseMenu));
    }

    /** The game would pause when the window loses focus; here it never does. */
    private void pauseIfInactive() {}

    /** Enters the server's world: its server player (made on first entry), then the client player and level. */
    public void joinWorld(IntegratedServer server, GameType gameType) {
        leaveWorld();
        singleplayerServer = server;
        server.start();
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        ServerPlayer serverPlayer = players.isEmpty() ? null : players.get(0);
        if (serverPlayer == null) {
            serverPlayer = new ServerPlayer(server.overworld());
            serverPlayer.setGameMode(gameType);
            serverPlayer.setPos(0.5, -60, 0.5);
            server.getPlayerList().placeNewPlayer(serverPlayer);
        }
        level = serverPlayer.level();
        player = new LocalPlayer(level, serverPlayer);
        gameMode = new MultiPlayerGameMode();
        setScreenAndShow(null);
        System.out.println("[world] joined \"" + server.getWorldData().getLevelName() + "\"");
    }

    /** Stops the world's server (its stopping work saves) and leaves its level. */
    public void leaveWorld() {
        if (singleplayerServer == null) return;
        singleplayerServer.stop();
        System.out.println("[world] left \"" + singleplayerServer.getWorldData().getLevelName() + "\"");
        singleplayerServer = null;
        level = null;
        player = null;
        gameMode = null;
        hitResult = null;
    }

    /**
     * The game loop: 20 ticks a second, each running one client tick and a frame. Player actions
     * come from stdin, one per line, at most one per tick: click LABEL, type TEXT, key NAME|CODE,
     * chat LINE, wait TICKS, quit. The game stops at the end of input.
     */
    public void run() {
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (IOException ignored) {
            }
            input.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        setScreenAndShow(new TitleScreen());
        int waitTicks = 0;
        while (running) {
            long start = System.currentTimeMillis();
            try {
                tick();
                String line = waitTicks > 0 ? null : input.poll();
                if (waitTicks > 0) waitTicks--;
                if (line != null && !line.isBlank()) waitTicks = act(line.strip());
            } catch (Throwable t) {
                t.printStackTrace();
            }
            printMessages();
            printLevel();
            try {
                Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                running = false;
            }
        }
        leaveWorld();
        printMessages();
    }

    public void tick() {
        pauseIfInactive();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (gui.screen != null) gui.screen.tick();
        if (player != null) handleInput();
        // The world's server ticks here on the client thread, once per client tick; in the game
        // the integrated server ticks on its own thread.
        if (singleplayerServer != null && !isPaused()) singleplayerServer.tickServer();
        if (player != null) {
            player.sync();
            if (player.isDeadOrDying() && !(gui.screen instanceof DeathScreen)) setScreenAndShow(new DeathScreen(null));
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (level != null) {
            gameRenderer.getMainCamera().update(DELTA);
            for (BlockEntity be : List.copyOf(level.blockEntities.values())) {
                BlockEntityRenderer r = blockEntityRenderers.computeIfAbsent(be.type,
                        t -> BlockEntityRenderers.PROVIDERS.containsKey(t) ? BlockEntityRenderers.PROVIDERS.get(t).apply(null) : null);
                if (r != null) r.extractRenderState(be, r.createRenderState(), 0f, player.getEyePosition(), null);
            }
            gui.hud.extractRenderState(graphics, DELTA);
        }
        Screen screen = gui.screen;
        if (screen != null) {
            screen.extractRenderState(graphics, -1, -1, 0);
            lastFrame = graphics;
            ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, graphics, -1, -1, 0);
        }
    }

    /**
     * The crosshair (blocks within 4.5), then the held keys as the player's own: walking and
     * jumping move the server player through free space onto the ground below (no physics),
     * attack digs at the crosshair block, use uses the held item every 4 ticks.
     */
    private void handleInput() {
        Vec3 eye = player.getEyePosition();
        // Only blocks within a fixed 4.5 are picked; the game's pick also finds entities and takes
        // its reach from the player's interaction range attributes.
        hitResult = level.clip(new ClipContext(eye, eye.add(player.getLookAngle().scale(4.5)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (rightClickDelay > 0) rightClickDelay--;
        if (gui.screen != null) return;
        ServerPlayer sp = singleplayerServer.getPlayerList().getPlayer(player.getUUID());
        double yaw = Math.toRadians(player.getYRot()), speed = options.keySprint.isDown() ? 0.28 : 0.215;
        int f = (options.keyUp.isDown() ? 1 : 0) - (options.keyDown.isDown() ? 1 : 0), s = (options.keyLeft.isDown() ? 1 : 0) - (options.keyRight.isDown() ? 1 : 0);
        double dx = (-Math.sin(yaw) * f + Math.cos(yaw) * s) * speed, dz = (Math.cos(yaw) * f + Math.sin(yaw) * s) * speed;
        double dy = options.keyJump.isDown() && sp.onGround() ? 1 : 0;
        if (dx != 0 || dz != 0 || dy != 0) {
            boolean free = level.noCollision(sp.getBoundingBox().move(dx, dy, dz));
            sp.horizontalCollision = !free && (dx != 0 || dz != 0);
            if (free) sp.setPos(sp.getX() + dx, sp.getY() + dy, sp.getZ() + dz);
            while (!sp.getAbilities().flying && !sp.onGround() && sp.getY() > level.getMinY()) sp.setPos(sp.getX(), Math.floor(sp.getY() - 0.01), sp.getZ());
        }
        BlockHitResult block = hitResult instanceof BlockHitResult b && b.getType() == HitResult.Type.BLOCK ? b : null;
        if (options.keyAttack.isDown() && block != null) gameMode.continueDestroyBlock(block.getBlockPos(), block.getDirection());
        else gameMode.stopDestroyBlock();
        if (options.keyUse.isDown() && rightClickDelay == 0) {
            rightClickDelay = 4;
            if (block != null) gameMode.useItemOn(player, InteractionHand.MAIN_HAND, block);
            else gameMode.useItem(player, InteractionHand.MAIN_HAND);
        }
    }

    /** One player action; returns the ticks to wait before the next. */
    public int act(String line) {
        String[] parts = line.split(" ", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        Screen screen = gui.screen;
        switch (parts[0]) {
            case "click" -> {
                for (GuiEventListener child : screen == null ? List.<GuiEventListener>of() : screen.children()) {
                    if (child instanceof AbstractWidget w && w.active && w.visible && w.getMessage().getString().equals(arg)) {
                        MouseButtonEvent event = new MouseButtonEvent(w.getX() + 1, w.getY() + 1, 0);
                        screen.mouseClicked(event, false);
                        screen.mouseReleased(event);
                        return 0;
                    }
                }
                // Else the text drawn with that label (a card, a list entry) is clicked where it stands.
                int i = lastFrame == null ? -1 : lastFrame.texts.lastIndexOf(arg);
                if (screen != null && i >= 0) {
                    MouseButtonEvent event = new MouseButtonEvent(lastFrame.textAt.get(i).x, lastFrame.textAt.get(i).y, 0);
                    screen.mouseClicked(event, false);
                    screen.mouseReleased(event);
                    return 0;
                }
                System.out.println("[host] no enabled button [" + arg + "]");
            }
            case "type" -> {
                for (GuiEventListener child : screen == null ? List.<GuiEventListener>of() : screen.children()) {
                    if (child instanceof EditBox box) {
                        box.setValue(arg);
                        return 0;
                    }
                }
                System.out.println("[host] no text box");
            }
            case "key" -> {
                int code = KEYS.containsKey(arg.toLowerCase()) ? KEYS.get(arg.toLowerCase())
                        : arg.length() == 1 ? Character.toUpperCase(arg.charAt(0)) : Integer.parseInt(arg);
                if (screen != null) screen.keyPressed(new KeyEvent(code, 0, 0));
                else if (code == 256 && level != null) pauseGame(true);
                else for (KeyMapping k : KeyMapping.ALL) if (k.key == code) k.click();
            }
            case "chat" -> {
                if (screen instanceof ChatScreen) setScreenAndShow(null);
                if (arg.startsWith("/")) {
                    System.out.println("[host] no command dispatcher: " + arg);
                } else {
                    ClientSendMessageEvents.CHAT.invoker().onSendChatMessage(arg);
                    addMessage("chat", Component.literal("<" + profile.name() + "> " + arg));
                }
            }
            case "break" -> {
                // The player breaks the block at "x y z", as the server's game mode does: events around the removal.
                String[] c = arg.split(" ");
                gameMode.destroyBlock(new net.minecraft.core.BlockPos(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2])));
            }
            case "wait" -> {
                return Integer.parseInt(arg);
            }
            case "quit" -> stop();
            default -> System.out.println("[host] unknown action: " + line);
        }
        return 0;
    }

    /** Once a second while in a world, a line on the level when it changed: blocks set, explosions, live entities by type, whether commands are allowed. */
    private void printLevel() {
        if (level == null || tickCount++ % 20 != 0) return;
        Map<String, Integer> kinds = new TreeMap<>();
        for (Entity e : new ArrayList<>(level.entities)) if (!e.isRemoved()) kinds.merge(e.getType().toString(), 1, Integer::sum);
        String line = "[level] " + level.blocks.size() + " blocks set, " + level.explosions.size() + " explosions, entities " + kinds
                + (singleplayerServer.getPlayerList().isAllowCommandsForAllPlayers() ? ", commands allowed" : ", commands off");
        if (!line.equals(lastLevelLine)) System.out.println(lastLevelLine = line);
    }

    private void printMessages() {
        synchronized (messages) {
            for (; printed < messages.size(); printed++) System.out.println(messages.get(printed));
        }
    }
}
