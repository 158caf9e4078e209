/*
 * Decides which parts of a player's profile and detail data a viewer may see. MAPPED assigns each
 * stat name, custom-key pattern and detail category to one section, and "general" catches
 * everything unassigned. hides then checks that section against a Priv, where the private flag
 * hides every section. filterProfile and filterDetail use these lookups to build trimmed copies:
 * they pass data through unchanged for the owner and return only emptied fields for a private
 * profile.
 */
package de.galvedor.stats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Section→stat/category mapping that {@link #filterProfile} structurally removes values by. */
final class PrivacyView {

    private PrivacyView() {
    }

    /** A player's privacy state: whole-profile flag plus the hidden sections. */
    record Priv(boolean isPrivate, List<String> hidden) {
        static final Priv DEFAULT = new Priv(false, List.of());
        static final Priv PRIVATE_ALL = new Priv(true, List.of());
    }

    // Built-in stats-block keys, in the order they are copied into a filtered profile.
    static final List<String> STATS = List.of("playTime", "deaths", "playerKills", "mobKills",
            "blocksMined", "blocksPlaced", "distance", "jumps", "damageDealt", "damageTaken",
            "fishCaught", "animalsBred", "villagerTrades", "itemsEnchanted");

    private record Sec(String name, List<String> stats, List<String> categories,
                       List<Pattern> custom) {
    }

    /**
     * Sections are searched in list order, so an earlier entry wins when a key matches several.
     * "lastSeen" maps nothing and only gates the timestamp fields, and "general" has no entry
     * because it is the fallback for every lookup.
     */
    private static final List<Sec> MAPPED = List.of(
            new Sec("playTime", List.of("playTime"), List.of(),
                    pats("^play_time$", "^total_world_time$", "^time_since_")),
            new Sec("lastSeen", List.of(), List.of(), List.of()),
            new Sec("combat", List.of("deaths", "playerKills", "mobKills", "damageDealt", "damageTaken"),
                    List.of("killed", "killed_by"), pats("^damage_", "_kills$", "^deaths$")),
            new Sec("blocks", List.of("blocksMined", "blocksPlaced"), List.of("mined"), List.of()),
            new Sec("items", List.of(), List.of("used", "crafted", "broken", "picked_up", "dropped"),
                    List.of()),
            new Sec("travel", List.of("distance", "jumps"), List.of(),
                    pats("_one_cm$", "^jump$")));

    private static List<Pattern> pats(String... regexes) {
        List<Pattern> out = new ArrayList<>();
        for (String r : regexes) {
            out.add(Pattern.compile(r));
        }
        return out;
    }

    /** Section a built-in {@code stats}-block key belongs to ("general" for everything unmapped). */
    static String sectionOfStat(String stat) {
        for (Sec s : MAPPED) {
            if (s.stats().contains(stat)) {
                return s.name();
            }
        }
        return "general";
    }

    /** Section a custom key matches (first match in section order), else "general". */
    static String sectionOfCustom(String key) {
        for (Sec s : MAPPED) {
            for (Pattern p : s.custom()) {
                // find() matches anywhere, so the anchors decide the fit: "player_kills" hits
                // "_kills$" for combat, "walk_one_cm" hits "_one_cm$" for travel, and
                // "time_since_death" resolves to playTime because that section is checked first.
                if (p.matcher(key).find()) {
                    return s.name();
                }
            }
        }
        return "general";
    }

    /** Section a detail category belongs to; "custom" is handled per entry, not here. */
    static String sectionOfCategory(String category) {
        for (Sec s : MAPPED) {
            if (s.categories().contains(category)) {
                return s.name();
            }
        }
        return "general";
    }

    private static boolean hides(Priv priv, String section) {
        return priv.isPrivate() || priv.hidden().contains(section);
    }

    static boolean isStatHidden(Priv priv, String stat) {
        return hides(priv, sectionOfStat(stat));
    }

    static boolean isCustomHidden(Priv priv, String key) {
        return hides(priv, sectionOfCustom(key));
    }

    static boolean isCategoryHidden(Priv priv, String category) {
        // The "custom" category is hidden as a whole only when the profile is private; otherwise
        // filterDetail removes its entries key by key.
        return category.equals("custom") ? priv.isPrivate() : hides(priv, sectionOfCategory(category));
    }

    /** Whether the given section is visible, i.e. the profile is not private and the section not hidden. */
    static boolean isListed(Priv priv, String section) {
        return !hides(priv, section);
    }

    /**
     * Strips every value a hidden section carries out of a player's profile payload. The owner view
     * passes through untouched, plus the private flag and the hidden list.
     *
     * @param stats      the payload's {@code stats} block, or null if there is none
     * @param placements the payload's placements map
     */
    static Map<String, Object> filterProfile(Map<String, Object> profile,
                                             Map<String, Long> placements,
                                             Map<String, Object> stats,
                                             Priv priv, boolean owner) {
        // This works on a copy, so the caller's profile map is never modified.
        Map<String, Object> out = new LinkedHashMap<>(profile);
        if (owner) {
            out.put("stats", stats);
            out.put("placements", placements);
            out.put("private", priv.isPrivate());
            out.put("hidden", priv.hidden());
            out.put("isOwner", true);
            return out;
        }
        // A private profile also reports an empty hidden list, so the chosen sections are not
        // exposed.
        if (priv.isPrivate()) {
            out.put("firstPlayed", null);
            out.put("lastSeen", null);
            out.put("online", null);
            out.put("stats", null);
            out.put("placements", Map.of());
            out.put("private", true);
            out.put("hidden", List.of());
            out.put("isOwner", false);
            return out;
        }
        boolean showLastSeen = !hides(priv, "lastSeen");
        // Hiding lastSeen also blanks firstPlayed and online, not just the lastSeen field.
        if (!showLastSeen) {
            out.put("firstPlayed", null);
            out.put("lastSeen", null);
            out.put("online", null);
        }
        Map<String, Object> statsOut = null;
        if (stats != null) {
            // The block is rebuilt from the STATS list rather than copied, so keys outside STATS
            // and "travel" never reach a non-owner; a null stats block stays null.
            statsOut = new LinkedHashMap<>();
            for (String s : STATS) {
                if (!isStatHidden(priv, s) && stats.containsKey(s)) {
                    statsOut.put(s, stats.get(s));
                }
            }
            if (!hides(priv, "travel") && stats.containsKey("travel")) {
                statsOut.put("travel", stats.get("travel"));
            }
        }
        out.put("stats", statsOut);
        Map<String, Long> placementsOut = new LinkedHashMap<>();
        for (Map.Entry<String, Long> e : placements.entrySet()) {
            // Placement keys are looked up as stat names, so a key that matches no section counts
            // as "general"; for example, with hidden ["combat"] a "deaths" placement is dropped.
            if (!isStatHidden(priv, e.getKey())) {
                placementsOut.put(e.getKey(), e.getValue());
            }
        }
        out.put("placements", placementsOut);
        out.put("private", false);
        out.put("hidden", priv.hidden());
        out.put("isOwner", false);
        return out;
    }

    /**
     * Strips hidden categories out of a detail response: whole sections by category, single custom
     * keys inside "custom". Owners get everything.
     */
    static Map<String, List<Map<String, Object>>> filterDetail(Map<String, List<Map<String, Object>>> detail,
                                                               Priv priv, boolean owner) {
        if (owner) {
            // This returns the caller's own map, not a copy.
            return detail;
        }
        Map<String, List<Map<String, Object>>> out = new LinkedHashMap<>();
        if (priv.isPrivate()) {
            return out;
        }
        for (Map.Entry<String, List<Map<String, Object>>> e : detail.entrySet()) {
            if (isCategoryHidden(priv, e.getKey())) {
                continue;
            }
            List<Map<String, Object>> entries = e.getKey().equals("custom")
                    ? e.getValue().stream().filter(entry -> !isCustomHidden(priv, (String) entry.get("key"))).toList()
                    : e.getValue();
            // Categories left with no entries after filtering are left out rather than sent empty.
            if (!entries.isEmpty()) {
                out.put(e.getKey(), entries);
            }
        }
        return out;
    }
}
