/* Stand-in for Mojang's GameProfile: a plain replacement holding only what MineControl calls. */
package com.mojang.authlib;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.mojang.authlib.properties.Property;
import java.util.UUID;

public record GameProfile(UUID id, String name, Multimap<String, Property> properties) {
    public GameProfile(UUID id, String name) {
        this(id, name, LinkedHashMultimap.create());
    }
}
