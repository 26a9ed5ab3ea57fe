/* Stand-in for Minecraft's FilterMode: a plain replacement holding only what MineControl calls. */
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
