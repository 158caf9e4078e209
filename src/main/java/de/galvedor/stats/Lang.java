/*
 * Turns stat keys into display names from a bundled JSON map of localization keys, falling back to
 * a readable form of the key itself.
 */
package de.galvedor.stats;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** Stat-Namen auf Deutsch, gemappt ueber Vanilla-Lokalisierungsschluessel. */
final class Lang {

    /**
     * Prefix order tried per category: for "killed" and stat "minecraft:zombie" the first lookup
     * is "entity.minecraft.zombie". Categories not listed use DEFAULT.
     */
    private static final Map<String, List<String>> ORDER = Map.of(
            "killed", List.of("entity", "item", "block", "stat"),
            "killed_by", List.of("entity", "item", "block", "stat"),
            "custom", List.of("stat", "block", "item", "entity")
    );
    private static final List<String> DEFAULT = List.of("block", "item", "entity", "stat");
    private final Map<String, String> lang;

    Lang(Map<String, String> lang) { this.lang = lang; }

    static Lang load() {
        try (InputStream in = Lang.class.getResourceAsStream("/awdstats/de_de.json")) {
            // A missing resource or any read error yields an empty map, so statName then always
            // uses the fallback.
            if (in == null) return new Lang(Map.of());
            Map<String, String> map = new Gson().fromJson(
                    new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() {}.getType());
            return new Lang(map == null ? Map.of() : map);
        } catch (Exception e) {
            return new Lang(Map.of());
        }
    }

    String statName(String category, String stat) {
        String id = stat.replaceFirst("^minecraft:", "");
        for (String source : ORDER.getOrDefault(category, DEFAULT)) {
            String deutsch = lang.get(source + ".minecraft." + id);
            if (deutsch != null) return deutsch;
        }
        // The fallback replaces underscores with spaces and capitalizes the first letter, so
        // "zombie_villager" becomes "Zombie villager"; an empty id stays empty.
        String fallback = id.replace('_', ' ');
        return fallback.isEmpty() ? fallback : Character.toUpperCase(fallback.charAt(0)) + fallback.substring(1);
    }
}
