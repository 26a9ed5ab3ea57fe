/* Stand-in for Minecraft's Blaze3D: a plain replacement holding only what MineControl calls. */
package com.mojang.blaze3d;

import java.net.URI;

public final class Blaze3D {
    /** No browser here: the address is printed. */
    public static void openUri(URI uri) {
        System.out.println("[browser] " + uri);
    }
}
