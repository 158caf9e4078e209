/*
 * Records each player's stat counters at a chosen start moment and later subtracts them, so only
 * the growth since then shows. parse turns the start text and zone into a normalized key and epoch
 * milliseconds. capture pulls the non-zero numeric counters out of one "stats" JSON block, and
 * players holds those maps keyed by uuid. max merges two such maps, and apply and subtract remove
 * them from a later block. save writes the record as gzip-compressed JSON, and load reads it back.
 */
package de.galvedor.stats;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Momentaufnahme der Stats pro Spieler - Grundlage fuer Zeitraum-Vergleiche
 * (z.B. "2026-12-06 18:00"). Wird gzip-komprimiert gespeichert; angezeigt
 * wird dann (total - baseline).
 */
record Baseline(String key, long startMs, long takenAt, Map<String, Map<String, Map<String, Long>>> players) {

    /**
     * Used both to parse inputs longer than ten characters and to format the stored key, so keys
     * always read yyyy-MM-dd HH:mm.
     */
    private static final DateTimeFormatter KEY = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    record Start(String key, long ms) {}

    /** Versteht "2026-12-06 18:00" bzw. "2026-12-06" (00:00) in der angegebenen Zeitzone. */
    static Start parse(String value, String zone) {
        if (value == null || value.isBlank()) return null;
        // Replacing 'T' lets ISO-style input with a T separator match the same pattern.
        String v = value.trim().replace('T', ' ');
        ZoneId zid;
        try {
            // A null or blank zone falls back to Europe/Berlin; any ZoneId failure becomes an
            // IllegalArgumentException naming the zone.
            zid = ZoneId.of(zone == null || zone.isBlank() ? "Europe/Berlin" : zone.trim());
        } catch (Exception e) {
            throw new IllegalArgumentException("unbekannte Zeitzone: " + zone);
        }
        LocalDateTime ldt;
        try {
            // Input of ten characters or fewer is read as a bare ISO date at midnight, so a
            // date-only input yields a key ending in 00:00. Longer input must match KEY
            // completely, so a trailing seconds part fails.
            ldt = v.length() <= 10 ? LocalDate.parse(v).atStartOfDay() : LocalDateTime.parse(v, KEY);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Datum nicht lesbar: \"" + value + "\" (erwartet 2026-12-06 oder 2026-12-06 18:00)");
        }
        // ZonedDateTime.of resolves local times that fall in a daylight-saving gap or overlap, so
        // ms is the instant actually used, while the key keeps the typed wall-clock time.
        long ms = ZonedDateTime.of(ldt, zid).toInstant().toEpochMilli();
        return new Start(ldt.format(KEY), ms);
    }

    /** Pro Kategorie die von Null verschiedenen ganzzahligen Zaehler aus dem stats-Block. */
    static Map<String, Map<String, Long>> capture(JsonObject world) {
        // Outer keys are the keys of the "stats" object and inner keys the entries inside each
        // one; an absent or non-object stats block gives an empty map.
        Map<String, Map<String, Long>> players = new LinkedHashMap<>();
        var stats = world.get("stats");
        if (stats == null || !stats.isJsonObject()) return players;
        for (var se : stats.getAsJsonObject().entrySet()) {
            if (!se.getValue().isJsonObject()) continue;
            Map<String, Long> one = new HashMap<>();
            for (var catEntry : se.getValue().getAsJsonObject().entrySet()) {
                if (!catEntry.getValue().isJsonPrimitive()) continue;
                if (!catEntry.getValue().getAsJsonPrimitive().isNumber()) continue;
                long v = catEntry.getValue().getAsLong();
                if (v != 0) one.put(catEntry.getKey(), v); // Nullen sparen Platz
            }
            // Categories whose counters were all zero are left out, so a missing category means
            // all zeros.
            if (!one.isEmpty()) players.put(se.getKey(), one);
        }
        return players;
    }

    /** base in den world-stats des Spielers ziehen (negativ geraeten -> geklemmt). */
    JsonObject apply(String uuid, JsonObject world) {
        Map<String, Map<String, Long>> b = players.get(uuid);
        if (b == null || b.isEmpty()) return world;
        return subtract(world, b);
    }

    /** Zwei Baselines vereinigen - pro Kategorie und Stat der groessere Wert. */
    static Map<String, Map<String, Long>> max(Map<String, Map<String, Long>> a,
                                              Map<String, Map<String, Long>> b) {
        if (a == null || a.isEmpty()) return b;
        if (b == null || b.isEmpty()) return a;
        Map<String, Map<String, Long>> out = new HashMap<>();
        // Each stat keeps the larger value from either side: stone 5 in a and 3 in b gives 5, and
        // a dirt count found only in b is kept as is.
        for (var side : List.of(a, b)) {
            for (var pe : side.entrySet()) {
                var merged = out.computeIfAbsent(pe.getKey(), u -> new HashMap<>());
                for (var le : pe.getValue().entrySet())
                    merged.merge(le.getKey(), le.getValue(), Math::max);
            }
        }
        return out;
    }

    static JsonObject subtract(JsonObject world, Map<String, Map<String, Long>> base) {
        // Working on a deep copy leaves the caller's world unchanged.
        JsonObject out = world.deepCopy();
        var stats = out.get("stats");
        if (stats == null || !stats.isJsonObject()) return out;
        for (var se : stats.getAsJsonObject().entrySet()) {
            Map<String, Long> b = base.get(se.getKey());
            if (b == null) continue;
            if (!se.getValue().isJsonObject()) continue;
            JsonObject obj = se.getValue().getAsJsonObject();
            // Only stats present in both the base and the world are changed; stats absent from the
            // base keep their full value.
            for (var le : b.entrySet()) {
                var cur = obj.get(le.getKey());
                if (cur == null || !cur.isJsonPrimitive()) continue;
                if (!cur.getAsJsonPrimitive().isNumber()) continue;
                // Results below zero are clamped: current 40 against base 100 gives 0, and current
                // 150 gives 50.
                obj.addProperty(le.getKey(), Math.max(0, cur.getAsLong() - le.getValue()));
            }
        }
        return out;
    }

    private static final Gson GSON = new Gson();

    /** Komprimiert speichern + atomar ersetzen. */
    void save(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        // The data is written to a sibling ".tmp" file and then moved over the target, so readers
        // never see a half-written gzip stream.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(tmp)),
                StandardCharsets.UTF_8)) {
            // Closing the writer at the end of the try block finishes the gzip trailer before the
            // move below.
            GSON.toJson(this, w);
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Null, wenn keine (gueltige) Baseline existiert. */
    static Baseline load(Path file) throws IOException {
        // A missing file yields null, but a corrupt gzip stream or unreadable JSON throws instead.
        if (!Files.isRegularFile(file)) return null;
        try (Reader r = new InputStreamReader(new GZIPInputStream(Files.newInputStream(file)),
                StandardCharsets.UTF_8)) {
            Baseline b = GSON.fromJson(r, new TypeToken<Baseline>() {}.getType());
            if (b == null || b.key() == null) return null;
            // A missing players map is replaced with an empty one, so apply can call players.get
            // without a null check.
            return b.players() == null ? new Baseline(b.key(), b.startMs(), b.takenAt(), Map.of()) : b;
        }
    }
}
