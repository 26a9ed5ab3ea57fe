/* Stand-in for Minecraft's Property: a plain replacement holding only what MineControl calls. */
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
}
