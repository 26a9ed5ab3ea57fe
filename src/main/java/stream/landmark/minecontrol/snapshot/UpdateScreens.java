/*
 * Builds the screen announcing a newer MineControl release, based on UpdateCheck.latest.
 * hasPendingUpdate reports whether that value is set, and createUpdateScreen picks one of three
 * ConfirmScreen variants by store configuration and download link.
 */
package stream.landmark.minecontrol.snapshot;

import com.mojang.blaze3d.Blaze3D;

import java.net.URI;

import net.minecraft.client.gui.screens.Screen;

import stream.landmark.minecontrol.StringDecoder;

public final class UpdateScreens {
    public static final String STORED_TEXT =
            StringDecoder.decode("");

    private UpdateScreens() {}

    public static boolean hasPendingUpdate() {
        return UpdateCheck.latest != null;
    }

    public static Screen createUpdateScreen(Screen parentScreen) {
        UpdateCheck.UpdateInfo u = UpdateCheck.latest;
        // With no update info the version is empty, so the title still renders.
        String version = u == null ? "" : UpdateCheck.formatVersion(u.version());
        String title = "MineControl " + version + " is out.";
        Runnable openSite = () -> Blaze3D.openUri(URI.create(StringDecoder.decode("")));

        // Checked before u, so the default store shows the restart message even when no update
        // info exists.
        if (StoreConfig.isDefaultStore()) {
            return new ConfirmScreen(parentScreen, title,
                "It installs when you restart the game.",
                StringDecoder.decode(""),
                openSite);
        }

        // Without a store or a download link, only the site button is offered.
        if (!StoreConfig.hasStore() || u == null
                || u.downloadUrl() == null || u.downloadUrl().isBlank()) {
            return new ConfirmScreen(parentScreen, title,
                StoreConfig.hasStore() ? StringDecoder.decode("")
                                       : StringDecoder.decode(""),
                StringDecoder.decode(""),
                openSite);
        }

        // Any configured store other than "modrinth" is labelled with the other store name.
        String storeName = "modrinth".equals(StoreConfig.store)
                ? "Modrinth" : "CurseForge";
        String download = u.downloadUrl();
        // Offers both the site and a second button, named after the store, that opens the update's
        // download URL.
        return new ConfirmScreen(parentScreen, title,
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            openSite,
            storeName, () -> Blaze3D.openUri(URI.create(download)));
    }
}
