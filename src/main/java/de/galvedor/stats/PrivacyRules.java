/*
 * Lists the section names a player can hide and turns an incoming JSON privacy setting into a
 * Value. Anything malformed gives null rather than being repaired, and Value converts back to a
 * map for output.
 */
package de.galvedor.stats;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The seven stat sections a player can hide, and validation of an incoming privacy value.
 */
public final class PrivacyRules {

    private PrivacyRules() {
    }

    public static final Set<String> SECTIONS = Set.of(
            "playTime", "lastSeen", "combat", "blocks", "items", "travel", "general");

    /**
     * This is checked against the raw array length before repeats are removed, so 21 entries are
     * rejected even if they name only seven distinct sections.
     */
    public static final int MAX_HIDDEN = 20;

    public record Value(boolean isPrivate, List<String> hidden) {

        public Map<String, Object> toMap() {
            // Insertion order keeps "private" before "hidden" in the output.
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("private", isPrivate);
            out.put("hidden", hidden);
            return out;
        }

        public boolean isDefault() {
            // This is true only for the state that hides nothing.
            return !isPrivate && hidden.isEmpty();
        }
    }

    /**
     * Strict validation of an incoming privacy value; anything unexpected (wrong types, unknown
     * sections, oversized or non-array hidden lists) yields null — it never falls back to a default.
     */
    public static Value validate(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        JsonObject obj = element.getAsJsonObject();
        JsonElement priv = obj.get("private");
        JsonElement hidden = obj.get("hidden");
        if (priv == null || !priv.isJsonPrimitive() || !priv.getAsJsonPrimitive().isBoolean()) {
            return null;
        }
        if (hidden == null || !hidden.isJsonArray()) {
            return null;
        }
        JsonArray array = hidden.getAsJsonArray();
        if (array.size() > MAX_HIDDEN) {
            return null;
        }
        // The linked set drops repeats but keeps first-seen order; for example,
        // ["combat","travel","combat"] becomes ["combat","travel"].
        Set<String> sections = new LinkedHashSet<>();
        for (JsonElement entry : array) {
            if (!entry.isJsonPrimitive() || !entry.getAsJsonPrimitive().isString()
                    || !SECTIONS.contains(entry.getAsString())) {
                return null;
            }
            sections.add(entry.getAsString());
        }
        return new Value(priv.getAsBoolean(), new ArrayList<>(sections));
    }
}
