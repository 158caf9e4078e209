/*
 * Reads a player's statistics JSON, a root whose "stats" object maps category to resource to
 * number, into three views. compute fills a fixed Stats record of headline figures, custom
 * flattens the minecraft:custom category, and categories flattens every category. All lookups go
 * through obj and num, which return an empty object or 0 for missing or wrongly typed nodes, so
 * incomplete files give zeros instead of exceptions. The flat views drop the "minecraft:" prefix
 * from keys.
 */
package de.galvedor.stats;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/** Wandelt die Vanilla-Statistikdatei eines Spielers in ein kompaktes, lesbares Profil. */
public final class StatsCalc {

    /**
     * Static helpers only, never instantiated.
     */
    private StatsCalc() {
    }

    /**
     * playTime is in seconds and distance in centimetres; travel maps each movement type to
     * centimetres, fall included.
     */
    public record Stats(long playTime, long deaths, long playerKills, long mobKills,
                        long blocksMined, long blocksPlaced, long distance, long jumps,
                        long damageDealt, long damageTaken, long fishCaught, long animalsBred,
                        long villagerTrades, long itemsEnchanted, Map<String, Long> travel) {
    }

    /**
     * Aggregierte Kennzahlen. {@code blockFilter} entscheidet (pro Block-Ressourcen-id),
     * welche {@code used}-Eintraege als "Bloecke platziert" zaehlen.
     */
    public static Stats compute(JsonObject root, Predicate<String> blockFilter) {
        // A missing "stats" or "minecraft:custom" becomes an empty object, so the loops below run
        // zero times.
        JsonObject stats = obj(root, "stats");
        JsonObject custom = obj(stats, "minecraft:custom");

        long mined = 0;
        for (var e : obj(stats, "minecraft:mined").entrySet()) mined += num(e.getValue());

        long placed = 0;
        // Only keys accepted by blockFilter add to placed, so the caller decides which used
        // entries are blocks.
        for (var e : obj(stats, "minecraft:used").entrySet()) {
            if (blockFilter.test(e.getKey())) placed += num(e.getValue());
        }

        Map<String, Long> dist = new LinkedHashMap<>();
        long totalCm = 0;
        for (var e : custom.entrySet()) {
            String k = e.getKey();
            if (k.startsWith("minecraft:") && k.endsWith("_one_cm")) {
                // "minecraft:<type>_one_cm" -> "<type>"
                String type = k.substring(10, k.length() - 7);
                long cm = num(e.getValue());
                dist.put(type, cm);
                // Fall distance is kept in dist but left out of the total.
                if (!type.equals("fall")) totalCm += cm;
            }
        }

        return new Stats(
                // Ticks -> Sekunden
                num(custom.get("minecraft:play_time")) / 20,
                num(custom.get("minecraft:deaths")),
                num(custom.get("minecraft:player_kills")),
                num(custom.get("minecraft:mob_kills")),
                mined, placed, totalCm,
                num(custom.get("minecraft:jump")),
                num(custom.get("minecraft:damage_dealt")),
                num(custom.get("minecraft:damage_taken")),
                num(custom.get("minecraft:fish_caught")),
                num(custom.get("minecraft:animals_bred")),
                num(custom.get("minecraft:traded_with_villager")),
                num(custom.get("minecraft:enchant_item")),
                dist);
    }

    /** Alle {@code minecraft:custom}-Eintraege, nach Namespace bereinigt. */
    public static Map<String, Long> custom(JsonObject root) {
        return flat(obj(obj(root, "stats"), "minecraft:custom"));
    }

    /** Kompletter Rohinhalt von {@code stats}: Kategorie -> (Ressource -> Wert). */
    public static Map<String, Map<String, Long>> categories(JsonObject root) {
        Map<String, Map<String, Long>> out = new LinkedHashMap<>();
        for (var e : obj(root, "stats").entrySet()) {
            // Categories whose value is not an object are skipped.
            if (e.getValue().isJsonObject()) out.put(strip(e.getKey()), flat(e.getValue().getAsJsonObject()));
        }
        return out;
    }

    private static Map<String, Long> flat(JsonObject o) {
        Map<String, Long> m = new LinkedHashMap<>();
        for (var e : o.entrySet()) {
            // Non-numeric entries are skipped; if two keys become the same after stripping, the
            // later one overwrites the earlier.
            if (e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isNumber()) {
                m.put(strip(e.getKey()), e.getValue().getAsLong());
            }
        }
        return m;
    }

    private static String strip(String k) {
        return k.startsWith("minecraft:") ? k.substring(10) : k;
    }

    private static JsonObject obj(JsonObject parent, String key) {
        JsonElement e = parent.get(key);
        // The fallback is a new object, not attached to parent.
        return (e != null && e.isJsonObject()) ? e.getAsJsonObject() : new JsonObject();
    }

    private static long num(JsonElement e) {
        return (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) ? e.getAsLong() : 0L;
    }
}
