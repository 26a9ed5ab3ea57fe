package stream.landmark.minecontrol.snapshot;

/** Menu-shot mode ({@code MINECONTROL_MENUSHOTS=1}) keeps overlays off the main menu so its panels can be captured clean. */
final class MenuShots {
    private static final boolean capturing = "1".equals(System.getenv("MINECONTROL_MENUSHOTS"));

    private MenuShots() {}

    static boolean shouldShowUi() {
        return !capturing;
    }
}
