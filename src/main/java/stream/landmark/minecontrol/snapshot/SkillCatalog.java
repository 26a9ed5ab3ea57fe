/*
 * Keeps a catalog of skills indexed both by id and by slug in two concurrent maps. The catalog is
 * filled either from a JSON resource bundled on the classpath (loadLocalSkills) or from a JSON
 * array handed to replaceSkills. Each load builds complete fresh maps first and only then clears
 * and refills the shared ones. The loaded flag records which source filled the catalog:
 * loadLocalSkills sets it and replaceSkills clears it, and loadLocalSkills refuses to overwrite a
 * non-empty catalog whose flag is false, so a replaced list survives a later local load.
 * getSelectableSkills filters the current entries down to those fit for a menu and orders them by
 * price in cents.
 */
package stream.landmark.minecontrol.snapshot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SkillCatalog {
    
    /**
     * Immutable view of one skill entry; local entries always have available true, paused false, a
     * null portalPriceCents and clipOnFire false, while replaced entries take each flag from JSON
     * with its own default.
     */
    public record Skill(
        String id,
        String slug,
        String label,
        boolean enabled,
        boolean paused,
        double priceUsd,
        boolean hiddenFromMenu,
        boolean available,
        boolean inLiveMode,
        Double portalPriceCents,
        boolean clipOnFire
    ) {
        /**
         * Prefers the portal price, which is already in cents, and otherwise converts the dollar
         * price; e.g. portalPriceCents 149.6 gives 150, and a null portal price with priceUsd 2.5
         * gives 250.
         */
        public long getPriceCents() { 
            return Math.round(portalPriceCents != null ? portalPriceCents : priceUsd * 100); 
        }
        
        public String getId() {
            return id;
        }
        
        public String getSlug() {
            return slug;
        }
        
        public String getLabel() {
            return label;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isPaused() {
            return paused;
        }

        public double getPriceUsd() {
            return priceUsd;
        }

        public boolean isHiddenFromMenu() {
            return hiddenFromMenu;
        }
        
        public boolean isAvailable() {
            return available;
        }
        
        public boolean isInLiveMode() {
            return inLiveMode;
        }
        
        public Double getPortalPriceCents() {
            return portalPriceCents;
        }
        
        public boolean isClipOnFire() { 
            return clipOnFire; 
        }
    }
    
    /**
     * Both maps hold the same Skill objects from one load; an entry missing an id or slug is
     * absent from the matching map only.
     */
    private final Map<String,Skill> byId   = new ConcurrentHashMap<>();
    private final Map<String,Skill> bySlug = new ConcurrentHashMap<>();
    private volatile boolean loaded = false; // true while the catalog holds the bundled local list
    
    public boolean isLoaded() {
        return loaded;
    }
    
    /**
     * currentMode is matched exactly against each string in a skill's "modes" array; local ids are
     * "local:" plus the slug, so they never collide with ids from replaceSkills.
     */
    public void loadLocalSkills(String currentMode) {
        if (!byId.isEmpty() && !loaded) return; // keep a catalog that did not come from the local list
        JsonArray skills = readSkillsResource();
        if (skills.isEmpty()) return; // no bundled catalog
        Map<String,Skill> freshById   = new HashMap<>();
        Map<String,Skill> freshBySlug = new HashMap<>();
        for (JsonElement el : skills) {
            if (!el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            String slug = getString(obj, "slug");
            // The slug is required because it builds both the id and the slug key.
            if (slug == null) continue;
            // A skill listing modes is only live when the current mode is among them
            boolean inCurrentMode = true;
            JsonElement modesEl = obj.get("modes");
            if (modesEl != null && modesEl.isJsonArray()) {
                // Once "modes" is present, an empty array, or a null currentMode (equals never
                // matches null), leaves the skill not live.
                inCurrentMode = false;
                for (JsonElement m : modesEl.getAsJsonArray()) {
                    // Non-primitive entries in "modes" are skipped rather than failing the whole
                    // skill.
                    if (m.isJsonPrimitive() && m.getAsString().equals(currentMode)) {
                        inCurrentMode = true;
                    }
                }
            }
            // default_off is inverted into enabled, so a skill is on unless the JSON turns it off.
            Skill s = new Skill(
                "local:" + slug,
                slug,
                displayLabel(slug, getString(obj, "label")),
                !getBoolean(obj, "default_off", false),
                false,
                getDouble(obj, "base_usd"),
                getBoolean(obj, "hidden_from_menu", false),
                true,
                inCurrentMode,
                null,
                false
            );
            // With duplicate slugs the later entry overwrites the earlier one in both maps.
            freshById.put(s.getId(), s);
            freshBySlug.put(slug, s);
        }
        synchronized (this) {
            byId.clear();
            byId.putAll(freshById);
            bySlug.clear();
            bySlug.putAll(freshBySlug);
            loaded = true;
        }
    }
    
    /**
     * Returns an empty array when the resource is absent, the root is not an object, "skills" is
     * missing or not an array, or reading or parsing throws; callers treat empty as nothing to
     * load.
     */
    private static JsonArray readSkillsResource() {
        try (InputStream in = SkillCatalog.class.getResourceAsStream("/minecontrol-skills.json")) {
            if (in == null) return new JsonArray();
            JsonObject root = JsonParser.parseReader(
                new InputStreamReader(in, StandardCharsets.UTF_8)
            ).getAsJsonObject();
            JsonElement sk = root.get("skills");
            return (sk != null && sk.isJsonArray()) ? sk.getAsJsonArray() : new JsonArray();
        } catch (Exception e) { return new JsonArray(); }
    }
    
    /**
     * Missing fields default to enabled, available and live, not paused, not hidden and without
     * clipOnFire; a missing or non-numeric base_usd becomes 0.0.
     */
    public void replaceSkills(JsonArray skills) {
        // Never replace catalog with empty array — keep existing list
        if (skills == null || skills.isEmpty()) {
            if (!byId.isEmpty()) return; // keep existing list
        }
        // Reached with null only when the catalog is already empty; the loop then runs zero times
        // and the catalog stays empty, but loaded still turns false.
        if (skills == null) skills = new JsonArray();
        Map<String,Skill> freshById   = new HashMap<>();
        Map<String,Skill> freshBySlug = new HashMap<>();
        for (JsonElement el : skills) {
            if (!el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            Skill s = new Skill(
                getString(obj, "id"),
                getString(obj, "slug"),
                displayLabel(getString(obj, "slug"), getString(obj, "label")),
                getBoolean(obj, "enabled", true),
                getBoolean(obj, "paused", false),
                getDouble(obj, "base_usd"),
                getBoolean(obj, "hidden_from_menu", false),
                getBoolean(obj, "available", true),
                getBoolean(obj, "in_live_mode", true),
                getDoubleOrNull(obj, "portal_price_cents"),
                getBoolean(obj, "clip_on_fire", false)
            );
            // An entry without an id is still reachable through getBySlug but not through getById,
            // getAll or size.
            if (s.getId() != null) freshById.put(s.getId(), s);
            if (s.getSlug() != null) freshBySlug.put(s.getSlug(), s);
        }
        synchronized (this) {
            byId.clear();
            byId.putAll(freshById);
            bySlug.clear();
            bySlug.putAll(freshBySlug);
            loaded = false; // catalog is no longer the local list
        }
    }
    
    /**
     * Returns a new list on each call; a null label drops a skill, which happens whenever the JSON
     * has no label and the slug is not the one displayLabel overrides.
     */
    public synchronized List<Skill> getSelectableSkills() {
        List<Skill> result = new ArrayList<>();
        for (Skill s : byId.values()) {
            if (s.isEnabled() && !s.isPaused() && !s.isHiddenFromMenu() && s.isAvailable() && s.isInLiveMode() && s.getLabel() != null) {
                result.add(s);
            }
        }
        // Ties in cents keep whatever order the map yields.
        result.sort(Comparator.comparingLong(Skill::getPriceCents));
        return result;
    }
    
    /**
     * The null guards matter because ConcurrentHashMap.get throws on a null key.
     */
    public synchronized Skill getById(String id)    { return id   == null ? null : byId.get(id); }
    public synchronized Skill getBySlug(String slug) { return slug == null ? null : bySlug.get(slug); }
    /**
     * Read-only but live: later loads change what an earlier returned collection shows.
     */
    public Collection<Skill> getAll()   { return Collections.unmodifiableCollection(byId.values()); }
    public synchronized int size()                   { return byId.size(); }
    
    /**
     * A missing key, JsonNull, object or array all give null.
     */
    private static String getString(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return (e != null && e.isJsonPrimitive()) ? e.getAsString() : null;
    }
    /**
     * Only a missing or non-primitive value falls back to def; any primitive is converted by Gson
     * without a catch.
     */
    private static boolean getBoolean(JsonObject o, String key, boolean def) {
        JsonElement e = o.get(key);
        return (e != null && e.isJsonPrimitive()) ? e.getAsBoolean() : def;
    }
    /**
     * Non-numeric text or a non-primitive value yields 0.0, so such a skill costs 0 cents and
     * sorts first in getSelectableSkills.
     */
    private static double getDouble(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try { return (e != null && e.isJsonPrimitive()) ? e.getAsDouble() : 0.0; }
        catch (Exception ex) { return 0.0; }
    }
    
    /**
     * Null here makes getPriceCents fall back to base_usd.
     */
    private static Double getDoubleOrNull(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try { return (e != null && e.isJsonPrimitive() && !e.isJsonNull()) ? e.getAsDouble() : null; }
        catch (Exception ex) { return null; }
    }
    
    /**
     * The override wins over any label in the JSON; every other slug keeps its label unchanged,
     * null included.
     */
    public static String displayLabel(String slug, String label) {
        if ("create_a_redeem".equals(slug)) return "Make a Skill";
        return label;
    }
}
