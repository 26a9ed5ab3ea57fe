/* Stand-in for Minecraft's Options: a plain replacement holding only what MineControl calls. */
package net.minecraft.client;

/**
 * Fixed default bindings and camera type; the game's Options loads and saves them in its options
 * file.
 */
public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87);
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65);
    public final KeyMapping keyDown = new KeyMapping("key.back", 83);
    public final KeyMapping keyRight = new KeyMapping("key.right", 68);
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", -100);
    public final KeyMapping keyUse = new KeyMapping("key.use", -99);
    public final KeyMapping keyChat = new KeyMapping("key.chat", 84);
    public final KeyMapping keyCommand = new KeyMapping("key.command", 47);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType cameraType) { this.cameraType = cameraType; }
}
