/*
 * Keeps one reset record per player name in memory and mirrors every change to a gzipped JSON
 * file. load replaces the map from disk, while put, putAll and remove copy the current map, write
 * the whole copy through save, and only then publish an immutable snapshot. Writers are
 * synchronized, and readers take the volatile snapshot without locking, so they never see a
 * half-applied change.
 */
package de.galvedor.stats;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reset records keyed by lower-cased player name, persisted as gzipped JSON. Every write replaces
 * the file atomically and then swaps in an immutable copy of the map.
 */
final class PlayerResets {

    /**
     * values nests category, then key, down to a number; load drops any record whose values is
     * null.
     */
    record Entry(long at, String by, String name, Map<String, Map<String, Long>> values) {
    }

    private static final Gson GSON = new Gson();
    private static final Type TYPE = new TypeToken<Map<String, Entry>>() {
    }.getType();

    private final Path file;
    /**
     * This is always an immutable map that is replaced as a whole and never changed in place,
     * which is why get, values and size need no lock.
     */
    private volatile Map<String, Entry> map = Map.of();

    PlayerResets(Path file) {
        this.file = file;
    }

    synchronized void load() throws IOException {
        // A missing file counts as an empty store, not an error.
        if (!Files.isRegularFile(file)) {
            map = Map.of();
            return;
        }
        try (Reader reader = new InputStreamReader(new GZIPInputStream(Files.newInputStream(file)), StandardCharsets.UTF_8)) {
            Map<String, Entry> parsed = GSON.fromJson(reader, TYPE);
            // Names are lower-cased here, as on every write, so lookups ignore case; two stored
            // names that differ only in case collapse to one entry.
            Map<String, Entry> lowered = new HashMap<>();
            if (parsed != null) {
                parsed.forEach((name, entry) -> {
                    if (entry == null || entry.values() == null) return; // skip incomplete entries
                    lowered.put(name.toLowerCase(Locale.ROOT), entry);
                });
            }
            map = Map.copyOf(lowered);
        }
    }

    Entry get(String name) {
        return map.get(name.toLowerCase(Locale.ROOT));
    }

    /** Category → key → value of the snapshot stored under the given key, or null if there is none. */
    Map<String, Map<String, Long>> values(String key) {
        // Unlike get, this uses the key exactly as passed, so the caller must pass the stored
        // lower-cased form.
        Entry e = map.get(key);
        return e == null ? null : e.values();
    }

    int size() {
        return map.size();
    }

    synchronized void put(String name, Entry entry) throws IOException {
        Map<String, Entry> copy = new HashMap<>(map);
        copy.put(name.toLowerCase(Locale.ROOT), entry);
        // Because saving comes before the swap, a failed write leaves the in-memory map as it was.
        save(copy);
        map = Map.copyOf(copy);
    }

    synchronized void putAll(Map<String, Entry> entries) throws IOException {
        Map<String, Entry> copy = new HashMap<>(map);
        entries.forEach((name, entry) -> copy.put(name.toLowerCase(Locale.ROOT), entry));
        save(copy);
        map = Map.copyOf(copy);
    }

    synchronized Entry remove(String name) throws IOException {
        Entry removed = map.get(name.toLowerCase(Locale.ROOT));
        // An absent name returns early and does not rewrite the file.
        if (removed == null) {
            return null;
        }
        Map<String, Entry> copy = new HashMap<>(map);
        copy.remove(name.toLowerCase(Locale.ROOT));
        save(copy);
        map = Map.copyOf(copy);
        return removed;
    }

    private void save(Map<String, Entry> content) throws IOException {
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        // The writer is closed before the move so the gzip stream is complete; the move then
        // replaces the target in one step.
        try (Writer writer = new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(tmp)), StandardCharsets.UTF_8)) {
            GSON.toJson(content, TYPE, writer);
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
