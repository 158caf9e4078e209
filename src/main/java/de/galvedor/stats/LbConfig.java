/*
 * Holds the leaderboard display rules. of cleans raw config values: it clamps size, matches stats
 * against PrivacyView.STATS, lowercases names and groups, converts minutes to seconds and filters
 * the home list through normalize. normalize, customAllowed and allowed then decide which standard
 * or "custom:" keys may be shown, and playerHidden decides which players are left out.
 */
package de.galvedor.stats;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Anzeigeregeln der Bestenliste. */
record LbConfig(
        int size,
        List<String> stats,         // erlaubte Standard-Stats
        boolean customEnabled,
        Set<String> customOnly,     // leer = alle abzueglich Duplikate/Ausgeblendete
        Set<String> customHide,
        List<String> home,          // Stats der Startansicht, hoechstens 8
        Set<String> hidePlayers,
        List<String> hideGroups,    // in lowercase
        boolean hideTeam,
        boolean hideBanned,
        long minPlayTimeSec,
        boolean platformFilter,
        boolean requireLogin
) {
    /** Vanilla-Custom-Stat, die mit einem Standard-Stat zusammenfaellt. */
    static final Map<String, String> DUPLICATES = Map.ofEntries(
            Map.entry("play_time", "playTime"), Map.entry("deaths", "deaths"),
            Map.entry("player_kills", "playerKills"), Map.entry("mob_kills", "mobKills"),
            Map.entry("jump", "jumps"), Map.entry("damage_dealt", "damageDealt"),
            Map.entry("damage_taken", "damageTaken"), Map.entry("fish_caught", "fishCaught"),
            Map.entry("animals_bred", "animalsBred"), Map.entry("traded_with_villager", "villagerTrades"),
            Map.entry("enchant_item", "itemsEnchanted"));

    /** Standard-Auswahl fuer home. */
    static final List<String> DEFAULT_HOME = List.of("playTime", "blocksMined", "mobKills", "distance");

    /** Standard-Ausblendliste fuer Custom-Stats. */
    static final List<String> DEFAULT_CUSTOM_HIDE = List.of(
            "total_world_time", "leave_game", "time_since_death", "time_since_rest");

    /**
     * DEFAULT must stay below DUPLICATES, DEFAULT_HOME and DEFAULT_CUSTOM_HIDE, because static
     * fields initialize in order and of reads them.
     */
    static final LbConfig DEFAULT = of(50, PrivacyView.STATS, true, List.of(), DEFAULT_CUSTOM_HIDE, DEFAULT_HOME,
            List.of(), List.of(), false, true, 0, true, false);

    static LbConfig of(
            int size,
            java.util.Collection<String> stats,
            boolean customEnabled,
            java.util.Collection<String> customOnly,
            java.util.Collection<String> customHide,
            java.util.Collection<String> home,
            java.util.Collection<String> hidePlayers,
            java.util.Collection<String> hideGroups,
            boolean hideTeam,
            boolean hideBanned,
            long minPlayTimeMin,
            boolean platformFilter,
            boolean requireLogin
    ) {
        List<String> valid = new ArrayList<>();
        // Stats are matched case-insensitively against PrivacyView.STATS and stored in its
        // spelling; unknown and repeated entries are dropped, and input order is kept.
        for (String value : stats == null ? List.<String>of() : stats) {
            String norm = value == null ? "" : value.trim();
            String match = PrivacyView.STATS.stream()
                    .filter(s -> s.equalsIgnoreCase(norm)).findFirst().orElse(null);
            if (match != null && !valid.contains(match)) valid.add(match);
        }
        // The probe has an empty home list so that normalize can check home entries against the
        // already-cleaned settings. Size is clamped to 1..100 (0 becomes 1, 250 becomes 100).
        // Minutes become seconds: 30 gives 1800, and negative values give 0.
        LbConfig probe = new LbConfig(Math.max(1, Math.min(100, size)), List.copyOf(valid), customEnabled,
                keys(customOnly), keys(customHide), List.of(), lower(hidePlayers),
                List.copyOf(groups(hideGroups)), hideTeam, hideBanned,
                Math.max(0, minPlayTimeMin) * 60L, platformFilter, requireLogin);
        List<String> kacheln = new ArrayList<>();
        for (String raw : home == null ? List.<String>of() : home) {
            String stat = probe.normalize(raw);
            // home keeps at most 8 distinct normalized entries in input order; later ones are
            // ignored.
            if (stat != null && !kacheln.contains(stat) && kacheln.size() < 8) kacheln.add(stat);
        }
        return new LbConfig(probe.size, probe.stats, customEnabled, probe.customOnly,
                probe.customHide, List.copyOf(kacheln), probe.hidePlayers, probe.hideGroups,
                hideTeam, hideBanned, probe.minPlayTimeSec, platformFilter, requireLogin);
    }

    /** Validiert einen home-Eintrag: Standard-Stat oder freigegebener Custom-Key. */
    String normalize(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        for (String k : stats) if (k.equalsIgnoreCase(value)) return k;
        // A known standard stat that is not enabled returns null here instead of being tried as a
        // custom key.
        for (String s : PrivacyView.STATS) if (s.equalsIgnoreCase(value)) return null;
        // For example, "Custom:minecraft:Jump" becomes "jump", which DUPLICATES rejects, so the
        // result is null.
        String custom = value.toLowerCase(Locale.ROOT).replaceFirst("^custom:", "").replaceFirst("^minecraft:", "");
        return customAllowed(custom) ? "custom:" + custom : null;
    }

    boolean customAllowed(String key) {
        // An empty customOnly allows every key that passes StatsData.CUSTOM_RE and is neither a
        // duplicate of a standard stat nor hidden.
        return customEnabled && key != null && StatsData.CUSTOM_RE.matcher(key).matches()
                && !DUPLICATES.containsKey(key)
                && !customHide.contains(key)
                && (customOnly.isEmpty() || customOnly.contains(key));
    }

    boolean allowed(String key) {
        if (key == null) return false;
        // Strips the seven-character "custom:" prefix; all other keys must be among the enabled
        // standard stats.
        if (key.startsWith("custom:")) return customAllowed(key.substring(7));
        return stats.contains(key);
    }

    boolean playerHidden(PlayerRec r) {
        // hidePlayers holds lowercased values, so uuid and name are compared lowercased; the
        // play-time check applies only when the minimum is above zero.
        return hidePlayers.contains(r.uuid().toLowerCase(Locale.ROOT))
                || (r.name() != null && hidePlayers.contains(r.name().toLowerCase(Locale.ROOT)))
                || (minPlayTimeSec > 0 && r.stats().playTime() < minPlayTimeSec);
    }

    private static Set<String> keys(java.util.Collection<String> col) {
        Set<String> out = new LinkedHashSet<>();
        if (col != null) for (String v : col) {
            if (v == null) continue;
            String k = v.trim().toLowerCase(Locale.ROOT).replaceFirst("^custom:", "").replaceFirst("^minecraft:", "");
            // Keys are lowercased and stripped of "custom:" and "minecraft:" prefixes; keys that
            // fail CUSTOM_RE are dropped.
            if (StatsData.CUSTOM_RE.matcher(k).matches()) out.add(k);
        }
        // Set.copyOf returns an immutable set that does not keep the insertion order.
        return Set.copyOf(out);
    }

    private static Set<String> lower(java.util.Collection<String> col) {
        Set<String> out = new LinkedHashSet<>();
        if (col != null) for (String v : col) if (v != null && !v.isBlank()) out.add(v.trim().toLowerCase(Locale.ROOT));
        return Set.copyOf(out);
    }

    static Set<String> groups(java.util.Collection<String> col) {
        Set<String> out = new LinkedHashSet<>();
        if (col != null) for (String v : col) {
            if (v == null) continue;
            String g = v.trim().toLowerCase(Locale.ROOT);
            // Group names must be 1 to 64 characters of lowercase letters, digits, underscore or
            // hyphen; all others are skipped.
            if (g.matches("[a-z0-9_-]{1,64}")) out.add(g);
        }
        return out;
    }
}
