/*
 * Builds the maps and lists that the web frontend serializes: server status with the team roster,
 * paged punishment lists, name search, player profiles, detail stats and leaderboards. Live player
 * data comes from Source. Group, name-history and punishment rows are read through ExtDb queries.
 * Most results pass through one shared time-limited cache keyed by strings such as "rank:", "lb:"
 * or "profile:". The leaderboard views all rest on ranking(), which filters by LbConfig,
 * hiddenByDb() and per-player privacy, so setPrivacy and setLeaderboardConfig must drop the cache
 * entries that depend on them. Every name lookup goes through names().
 */
package de.galvedor.stats;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Daten-Service fuer das Website-Frontend. Stellt Status, Team, Straftaten, Suche, Profile
 * und Bestenlisten bereit. Quelldaten kommen ueber {@link Source}; SQL nur ueber {@link ExtDb}.
 */
final class StatsData {

    /**
     * Page length for getPunishments; it is used for both LIMIT and the offset, so page 3 reads
     * rows 50 to 74.
     */
    static final int PAGE_SIZE = 25;
    /**
     * Allowed key after the "custom:" prefix: 1 to 64 lowercase letters, digits or underscores;
     * validStat applies it.
     */
    static final Pattern CUSTOM_RE = Pattern.compile("^[a-z0-9_]{1,64}$");
    /**
     * Hyphenated 36-character UUID in any letter case; punishments() passes banned_by_uuid on only
     * when it matches.
     */
    static final Pattern UUID_RE = Pattern.compile(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$", Pattern.CASE_INSENSITIVE);
    /**
     * isBedrock treats any UUID that starts with this prefix as a Bedrock player; everything else
     * counts as Java.
     */
    private static final String BEDROCK = "00000000-0000-0000-0009-";

    /**
     * Insertion order is kept, so the labels iterate in the order listed below; label() falls back
     * to the raw key for unknown stats, while getLeaderboardKeys puts null there.
     */
    static final Map<String, String> STAT_LABELS = new LinkedHashMap<>();
    static {
        // Each inner array is a key/label pair copied into STAT_LABELS once, when the class loads.
        for (String[] p : new String[][]{
                {"playTime","Spielzeit"}, {"deaths","Tode"}, {"playerKills","Spieler-Kills"},
                {"mobKills","Mob-Kills"}, {"blocksMined","Abgebaute Blöcke"}, {"blocksPlaced","Gesetzte Blöcke"},
                {"distance","Gereist"}, {"jumps","Sprünge"}, {"damageDealt","Schaden ausgeteilt"},
                {"damageTaken","Schaden erlitten"}, {"fishCaught","Fische"}, {"animalsBred","Gezüchtete Tiere"},
                {"villagerTrades","Dorfbewohner-Handel"}, {"itemsEnchanted","Verzauberungen"}})
            STAT_LABELS.put(p[0], p[1]);
    }

    /** Online-Spieler im Snapshot. */
    record OnlineP(String uuid, String name, boolean bedrock, String deviceOs) {}
    /** Live-Snapshot des Servers (Zaehler, TPS, Version, Online-Liste). */
    record Snapshot(int online, int max, double tps, String version, List<OnlineP> players) {}

    /** Quelle der Live-Daten. */
    interface Source {
        /**
         * Full list of known player records; it is fetched again on each cache miss that needs it
         * rather than held here.
         */
        List<PlayerRec> players();
        Snapshot snapshot();
        /**
         * Privacy settings for one player; ranking() and getRecent call it once per player, so it
         * is hit many times per rebuild.
         */
        PrivacyView.Priv privacy(String uuid);
        /** Volle Statistik (Kategorie -> Schluessel -> Wert) fuer das Detail-Modal. */
        Map<String, Map<String, Long>> fullStats(UUID uuid);
        /**
         * Persists the setting; StatsData.setPrivacy wraps it and also drops the cached views that
         * depend on privacy.
         */
        void setPrivacy(UUID uuid, PrivacyView.Priv p);
    }
    /**
     * Source of live player records, the server snapshot, privacy settings and full stats.
     */
    private final Source src;

    /**
     * Every SQL query goes through this; lb(...) qualifies the punishment and name-history tables
     * and lp(...) the player and permission tables used here.
     */
    private final ExtDb db;
    /**
     * Supplies display names for stat keys in the detail view and for custom leaderboard keys.
     */
    private final Lang lang;

    /**
     * All three collaborators are required by the methods below and are stored without checks.
     */
    StatsData(Source src, ExtDb db, Lang lang) { this.src = src; this.db = db; this.lang = lang; }

    /** In-Memory-Cache mit Ablaufzeit. */
    private record Entry(long exp, Object value) {}
    /**
     * Concurrent so request threads can read and write at once; each Entry holds an absolute
     * expiry in epoch milliseconds.
     */
    private final Map<String, Entry> cache = new ConcurrentHashMap<>();

    /**
     * Plain get/put rather than computeIfAbsent, so a supplier may itself call cached()
     * (getLeaderboardHome calls getLeaderboard, ranking calls hiddenByDb). The supplier runs
     * without a lock, so concurrent misses on one key each compute, and the last put stays.
     */
    @SuppressWarnings("unchecked")
    private <T> T cached(String key, long ttlMs, Supplier<T> supplier) {
        long now = System.currentTimeMillis();
        Entry e = cache.get(key);
        // A hit returns the stored value even when it is null, so "not found" results are cached
        // for the full TTL too; an expired entry stays in the map until it is overwritten or
        // swept.
        if (e != null && e.exp() > now) return (T) e.value();
        // Above 500 entries, expired ones are swept first; for example, 520 entries with 30
        // expired leaves 490 and nothing more happens.
        if (cache.size() > 500) cache.values().removeIf(v -> v.exp() <= now);
        // If the map is still over 500 after the sweep, every entry is dropped, live ones
        // included, to bound memory.
        if (cache.size() > 500) cache.clear();
        // If the supplier throws, the exception reaches the caller and nothing is stored.
        T value = supplier.get();
        // The expiry is counted from the time taken before the supplier ran; with a 15000 ms TTL
        // the entry lives 15 s from the start of the lookup.
        cache.put(key, new Entry(now + ttlMs, value));
        return value;
    }

    /** Cache komplett leeren. */
    void invalidateAll() { cache.clear(); }

    /** Nach einem Datenschutz-Wechsel NUR die datenschutzabhaengigen Ansichten leeren
     *  (Rang-Top-Listen, Leaderboards, "Zuletzt online") — Spielstatistiken bleiben erhalten. */
    void invalidatePrivacyDependent() {
        // Keys left in place, such as "status", "pun:", "profile:", "full:" and "lbhide", do not
        // embed privacy filtering, so they can stay until their TTL ends.
        cache.keySet().removeIf(k -> k.startsWith("rank:") || k.startsWith("lb:")
                || k.equals("lbhome") || k.equals("recent"));
    }

    // ---- reine Helfer -------------------------------------------------------
    static boolean isBedrock(String uuid) { return uuid.startsWith(BEDROCK); }

    /**
     * Maps the stored device OS name to a coarse device class; null stays null and any unlisted
     * name becomes "other".
     */
    static String toDevice(String os) {
        if (os == null) return null;
        return switch (os) {
            case "ANDROID", "IOS", "AMAZON", "WINDOWS_PHONE" -> "mobile";
            case "WIN32", "UWP", "OSX" -> "pc";
            case "NX" -> "switch";
            case "XBOX" -> "xbox";
            case "PS4" -> "playstation";
            default -> "other";
        };
    }

    /** Zuletzt bekannte Namen nachladen: zuerst Namensverlauf, dann bekannte Spieler,
     *  zuletzt die Spielertabelle. */
    private Map<String, String> names(Collection<String> uuids, List<PlayerRec> players) {
        // Deduplicates while keeping the caller's order; the list serves both as IN-clause
        // parameters and as the set of wanted UUIDs.
        List<String> list = new ArrayList<>(new LinkedHashSet<>(uuids));
        Map<String, String> map = new HashMap<>();
        // No query runs for an empty list, because an empty IN () would not be valid SQL.
        if (!list.isEmpty()) {
            List<Object> params = new ArrayList<>(list);
            // The inner query picks the highest history id per UUID, so each UUID gets the name
            // from its newest history row.
            for (Map<String, Object> row : db.rows(
                    "SELECT h.uuid, h.name FROM " + db.lb("history") + " h "
                            + "JOIN (SELECT uuid, MAX(id) AS mid FROM " + db.lb("history")
                            + " WHERE uuid IN (" + ExtDb.in(list.size()) + ") GROUP BY uuid) m ON h.id = m.mid",
                    params)) map.put(ExtDb.str(row.get("uuid")), ExtDb.str(row.get("name")));
        }
        // Player records fill only requested UUIDs that the history left unresolved, so a history
        // name always wins over the record's name.
        for (PlayerRec p : players)
            if (p.name() != null && !map.containsKey(p.uuid()) && list.contains(p.uuid())) map.put(p.uuid(), p.name());
        // Whatever neither source knew is looked up in the player table's username column as a
        // last step.
        List<String> unresolved = list.stream().filter(u -> !map.containsKey(u)).toList();
        if (!unresolved.isEmpty()) {
            for (Map<String, Object> row : db.rows(
                    "SELECT uuid, username FROM " + db.lp("players") + " WHERE uuid IN (" + ExtDb.in(unresolved.size()) + ")",
                    new ArrayList<>(unresolved)))
                map.put(ExtDb.str(row.get("uuid")), ExtDb.str(row.get("username")));
        }
        // UUIDs that no source resolves are absent from the map, so callers either skip them or
        // use a fallback such as the first 8 UUID characters.
        return map;
    }

    /** LIKE-Praefix sicher: Wildcards des Nutzers escapen. */
    private static String like(String q) { return q.replaceAll("[\\\\%_]", "\\\\$0") + "%"; }

    /** Geraeteklasse eines Spielers anhand seiner UUID. */
    private String deviceOf(List<PlayerRec> players, String uuid) {
        // First record with an equal UUID wins; null when the player is unknown or the record has
        // no OS.
        for (PlayerRec p : players) if (p.uuid().equals(uuid)) return toDevice(p.deviceOs());
        return null;
    }

    // ---- Team (LuckPerms-Gruppen) ------------------------------------------
    /** Grundwerte; per setTeamGroups() ueberschreibbar. */
    private volatile List<String> adminGroups = List.of("admin", "administrator", "dev");
    private volatile List<String> modGroups = List.of("moderator", "seniormod");
    /**
     * Appended to permission queries: only rows with value 1 that have no expiry (0) or expire
     * later than the database's current Unix time count as active.
     */
    private static final String ACTIVE = " AND value = 1 AND (expiry = 0 OR expiry > UNIX_TIMESTAMP())";

    /** Uebernimmt die Rang-Gruppen (validiert, normalisiert, dedupliziert). */
    void setTeamGroups(List<String> admins, List<String> mods) {
        // Lowercases and trims each name, keeps only names matching the pattern and removes
        // duplicates after normalizing, so " Admin" and "admin" collapse to one entry.
        Function<List<String>, List<String>> norm = list ->
                list.stream().map(s -> s.toLowerCase(Locale.ROOT).trim())
                        .filter(s -> s.matches("[a-z0-9_-]{1,64}")).distinct().toList();
        adminGroups = norm.apply(admins);
        modGroups = norm.apply(mods);
    }

    /**
     * Builds quoted literals rather than bound parameters; for ["admin","dev"] with prefix
     * "group." it yields 'group.admin','group.dev'.
     */
    private static String inList(List<String> vals, String prefix) {
        return vals.stream().map(v -> "'" + prefix + v + "'").collect(Collectors.joining(","));
    }

    /** uuid -> Gruppennamen fuer alle direkt und aktiv zugewiesenen Gruppen.
     *  Sonderfall default: Spieler mit Primaergruppe default ohne group.*-Eintrag zaehlen zu "default". */
    private Map<String, Set<String>> groupMembers(List<String> groups) {
        // Insertion order follows the returned rows; each user's groups are a LinkedHashSet, so
        // repeated rows add a group only once.
        Map<String, Set<String>> m = new LinkedHashMap<>();
        // An empty group list returns at once instead of sending an empty IN list.
        if (groups.isEmpty()) return m;
        // The "group." prefix is stripped with replace(), which removes every occurrence in the
        // permission string.
        for (Map<String, Object> row : db.rows("SELECT uuid, permission AS g FROM " + db.lp("user_permissions")
                + " WHERE permission IN (" + inList(groups, "group.") + ")" + ACTIVE, List.of()))
            m.computeIfAbsent(ExtDb.str(row.get("uuid")), k -> new LinkedHashSet<>())
                    .add(ExtDb.str(row.get("g")).replace("group.", ""));
        // Users whose primary group is default and who have no group.* permission at all (active
        // or not) are added under "default", because they have no membership row of their own.
        if (groups.contains("default")) {
            for (Map<String, Object> row : db.rows("SELECT uuid FROM " + db.lp("players")
                    + " WHERE primary_group = 'default' AND uuid NOT IN (SELECT uuid FROM "
                    + db.lp("user_permissions") + " WHERE permission LIKE 'group.%')", List.of()))
                m.computeIfAbsent(ExtDb.str(row.get("uuid")), k -> new LinkedHashSet<>()).add("default");
        }
        return m;
    }

    /**
     * Active direct groups of one player with the "group." prefix cut off; it may be empty, and
     * groupList then shows "default".
     */
    private List<String> directGroups(String uuid) {
        return db.rows("SELECT permission AS g FROM " + db.lp("user_permissions")
                        + " WHERE uuid = ? AND permission LIKE 'group.%'" + ACTIVE, List.of(uuid))
                .stream().map(r -> ExtDb.str(r.get("g")).substring("group.".length())).distinct().toList();
    }

    /** Gruppen fuer die Anzeige: hoechstes weight.* zuerst. */
    private List<Map<String, Object>> profileGroups(List<String> groups) {
        // Labels and weights are filled by groupMeta and then used to sort and label the player's
        // groups.
        Map<String, String> labels = new LinkedHashMap<>();
        Map<String, Integer> weights = new LinkedHashMap<>();
        groupMeta(groups, labels, weights);
        return groupList(groups, labels, weights, adminGroups, modGroups);
    }

    /** displayname.*- und weight.*-Eigenschaften aus LuckPerms laden. */
    private void groupMeta(List<String> groups, Map<String, String> labels, Map<String, Integer> weights) {
        // Skips the query for an empty group list, which would give an empty IN clause.
        if (groups.isEmpty()) return;
        // Only active weight.* and displayname.* permissions of the listed groups are read, with
        // the group names as bound parameters.
        for (Map<String, Object> row : db.rows("SELECT name, permission AS p FROM " + db.lp("group_permissions")
                + " WHERE name IN (" + ExtDb.in(groups.size())
                + ") AND (permission LIKE 'weight.%' OR permission LIKE 'displayname.%')" + ACTIVE,
                new ArrayList<>(groups))) {
            // When a group has several displayname rows, the last one read wins; weights need 1 to
            // 9 digits with an optional minus, so parseInt cannot overflow, and with weight.10 and
            // weight.50 the max() merge keeps 50.
            String g = ExtDb.str(row.get("name")), p = ExtDb.str(row.get("p"));
            if (p.startsWith("displayname."))
                labels.put(g, p.substring("displayname.".length()));
            else if (p.substring("weight.".length()).matches("-?\\d{1,9}"))
                weights.merge(g, Integer.parseInt(p.substring("weight.".length())), Math::max);
        }
    }

    /**
     * Turns group names into display entries sorted by weight (highest first) and then by name; an
     * empty input is shown as a single "default" group.
     */
    static List<Map<String, Object>> groupList(List<String> groups, Map<String, String> labels,
            Map<String, Integer> weights, List<String> admins, List<String> mods) {
        List<String> sorted = new ArrayList<>(groups.isEmpty() ? List.of("default") : groups);
        // Groups without a weight count as 0; with admin=100, mod=50 and builder unweighted, the
        // order is admin, mod, builder, and equal weights sort alphabetically.
        sorted.sort(Comparator.comparingInt((String g) -> weights.getOrDefault(g, 0)).reversed()
                .thenComparing(g -> g));
        List<Map<String, Object>> out = new ArrayList<>();
        for (String g : sorted) {
            // Without a displayname the name is capitalized, so "builder" becomes "Builder"; an
            // empty name stays empty instead of failing on charAt.
            String label = labels.getOrDefault(g,
                    g.isEmpty() ? g : Character.toUpperCase(g.charAt(0)) + g.substring(1));
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", g);
            entry.put("label", label);
            // Each group's rank is judged on that group alone, while a member's overall rank is
            // judged on all of their groups.
            entry.put("rank", teamRank(List.of(g), admins, mods));
            entry.put("weight", weights.getOrDefault(g, 0));
            out.add(entry);
        }
        return out;
    }

    /** Admin schlaegt Mod schlaegt default. */
    static String teamRank(List<String> groups, List<String> admins, List<String> mods) {
        if (groups.stream().anyMatch(admins::contains)) return "admin";
        if (groups.stream().anyMatch(mods::contains)) return "moderator";
        return "default";
    }

    /** Aus der Teamliste ausgeblendete Gruppen. Per setTeamHidden() ersetzbar. */
    private volatile Set<String> teamHidden = Set.of("default", "spieler");
    /**
     * Lowercases and trims, but applies no pattern filter, unlike setTeamGroups; the result is an
     * unmodifiable set that replaces the old one.
     */
    void setTeamHidden(List<String> names) {
        teamHidden = names.stream().map(s -> s.toLowerCase(Locale.ROOT).trim())
                .collect(Collectors.toUnmodifiableSet());
    }

    /** Jeder Nutzer mit mindestens einer nicht ausgeblendeten Gruppe; seine Gruppen
     *  nach Gewicht sortiert (hoechstes zuerst). */
    private List<Map<String, Object>> team() {
        // Reads the volatile field once, so a concurrent setTeamHidden cannot mix two sets within
        // one build.
        Set<String> hidden = teamHidden;
        Map<String, List<String>> byUuid = new LinkedHashMap<>();
        Set<String> names = new LinkedHashSet<>();
        // Reads every active group.* assignment; a user whose only groups are hidden never gets an
        // entry.
        for (Map<String, Object> row : db.rows(
                "SELECT uuid, permission AS g FROM " + db.lp("user_permissions")
                        + " WHERE permission LIKE 'group.%'" + ACTIVE, List.of())) {
            String g = ExtDb.str(row.get("g")).substring("group.".length());
            if (hidden.contains(g)) continue;
            List<String> gl = byUuid.computeIfAbsent(ExtDb.str(row.get("uuid")),
                    k -> new ArrayList<>());
            // A group seen twice for one user is added only once; the names set gathers every
            // visible group for one metadata query.
            if (!gl.contains(g)) gl.add(g);
            names.add(g);
        }
        Map<String, String> labels = new LinkedHashMap<>();
        Map<String, Integer> weights = new LinkedHashMap<>();
        // One groupMeta call covers the union of all visible groups, instead of one query per
        // member.
        groupMeta(List.copyOf(names), labels, weights);
        List<Map<String, Object>> out = new ArrayList<>();
        // A member's rank comes from all of their visible groups, and their group list is sorted
        // by weight.
        byUuid.forEach((uuid, groups) -> {
            Map<String, Object> member = new LinkedHashMap<>();
            member.put("uuid", uuid);
            member.put("rank", teamRank(groups, adminGroups, modGroups));
            member.put("groups", groupList(groups, labels, weights, adminGroups, modGroups));
            out.add(member);
        });
        return out;
    }

    /** Status: Online-Zaehler live + ganzes Team (online oder nicht) aus LuckPerms. */
    @SuppressWarnings("unchecked")
    Map<String, Object> status() {
        // Cached for 10 s; the body includes the live counters, so they can be up to 10 s old when
        // served.
        return cached("status", 10_000, () -> {
            Snapshot snap = src.snapshot();
            List<PlayerRec> players = src.players();
            List<Map<String, Object>> team = team();
            // Team-Namen NUR fuer Mitglieder aufloesen, mit derselben Query wie alle anderen Namen-Lookups.
            Map<String, String> names = names(team.stream().map(m -> (String) m.get("uuid")).toList(), players);
            Set<String> onlineUuids = new LinkedHashSet<>();
            Map<String, String> osByUuid = new HashMap<>();
            // Online membership and the device OS both come from the snapshot, so a team member
            // counts as online only if the snapshot lists them.
            for (OnlineP op : snap.players()) { onlineUuids.add(op.uuid()); osByUuid.put(op.uuid(), op.deviceOs()); }
            List<Map<String, Object>> t = new ArrayList<>();
            for (Map<String, Object> m : team) {
                String uuid = (String) m.get("uuid");
                boolean bedrock = isBedrock(uuid);
                Map<String, Object> member = new LinkedHashMap<>();
                member.put("uuid", uuid);
                // Falls back to the first 8 UUID characters when no name source knows the member.
                member.put("name", names.getOrDefault(uuid, uuid.substring(0, 8)));
                member.put("rank", m.get("rank"));
                member.put("groups", m.get("groups"));
                member.put("online", onlineUuids.contains(uuid));
                member.put("bedrock", bedrock);
                // Device is filled only for Bedrock members: the snapshot OS is preferred, and
                // when that gives null the OS from the stored player record is used; Java members
                // get null.
                member.put("device", bedrock ? toDevice(osByUuid.get(uuid)) != null
                        ? toDevice(osByUuid.get(uuid)) : deviceOf(players, uuid) : null);
                t.add(member);
            }
            // The online list is built straight from the snapshot, with no name lookup.
            List<Map<String, Object>> onlines = new ArrayList<>();
            for (OnlineP op : snap.players()) {
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("uuid", op.uuid());
                o.put("name", op.name());
                o.put("bedrock", op.bedrock());
                o.put("device", op.bedrock() ? toDevice(op.deviceOs()) : null);
                onlines.add(o);
            }
            Map<String, Object> body = new LinkedHashMap<>();
            // Always true whenever this method returns.
            body.put("online", true);
            body.put("playersOnline", snap.online());
            body.put("maxPlayers", snap.max());
            body.put("tps", snap.tps());
            body.put("version", snap.version());
            body.put("players", onlines);
            body.put("team", t);
            // Stamped when the body is built, not when it is served, so clients can see how old
            // the cached copy is.
            body.put("updatedAt", System.currentTimeMillis());
            return body;
        });
    }

    // ---- Straftaten ---------------------------------------------------------
    private static final Map<String, String> TABLES = Map.of(
            "ban", "bans", "mute", "mutes", "warn", "warnings", "kick", "kicks");

    /** Teil-SELECT einer Straftart (einheitliche Spalten, Kicks ohne Dauer-/Aufheb-Felder). */
    private String part(String type) {
        // Every branch selects the same 14 columns in the same order, which UNION ALL needs; kicks
        // fill removal fields with NULL and until, ipban and active with 0.
        String table = db.lb(TABLES.get(type));
        if (type.equals("kick"))
            return "(SELECT id, 'kick' AS type, uuid, reason, banned_by_uuid, banned_by_name, NULL AS removed_by_name, NULL AS removed_by_reason, NULL AS removed_at, time, 0 AS until, CAST(silent AS UNSIGNED) AS silent, 0 AS ipban, 0 AS active FROM " + table + ")";
        // removed_by_date becomes epoch milliseconds, so it matches time and until, which
        // punishments() compares with currentTimeMillis.
        return "(SELECT id, '" + type + "' AS type, uuid, reason, banned_by_uuid, banned_by_name,"
                + " removed_by_name, removed_by_reason,"
                + " UNIX_TIMESTAMP(removed_by_date) * 1000 AS removed_at, time, until, CAST(silent AS UNSIGNED) AS silent, CAST(ipban AS UNSIGNED) AS ipban, CAST(active AS UNSIGNED) AS active FROM " + table + ")";
    }

    /**
     * One page of mapped punishment rows, plus the total count before paging.
     */
    private record Pun(List<Map<String, Object>> items, long total) {}

    /** Straftaten per UNION ALL der Teil-SELECTs; WHERE, ORDER BY und SQL-seitiges Paging
     *  (LIMIT/OFFSET) liegen ueber dem Subselect. */
    private Pun punishments(List<String> types, boolean activeOnly, String uuid, int limit, int start) {
        // Taken once, so the SQL filter and the Java active check use the same instant.
        long now = System.currentTimeMillis();
        List<String> where = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        if (uuid != null) { where.add("uuid = ?"); params.add(uuid); }
        // Active means the flag is 1 and until is 0 or negative (no end) or still in the future.
        if (activeOnly) { where.add("active = 1 AND (until <= 0 OR until > ?)"); params.add(now); }
        // Filters go outside the union, so they apply the same way to all included types.
        String uni = "(" + String.join(" UNION ALL ", types.stream().map(this::part).toList()) + ") t"
                + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where));

        // Counts with the same filter parameters, so the total matches the rows that paging walks
        // through.
        List<Map<String, Object>> cnt = db.rows("SELECT COUNT(*) AS n FROM " + uni, params);
        List<Object> p = new ArrayList<>(params);
        // LIMIT and OFFSET values follow the filter values, in the same order as the placeholders.
        p.add(limit); p.add(start);
        List<Map<String, Object>> rows = db.rows("SELECT id, type, uuid, reason, banned_by_uuid,"
                + " banned_by_name, removed_by_name, removed_by_reason, removed_at, time, until,"
                + " silent, ipban, active FROM " + uni
                + " ORDER BY time DESC, type, id DESC LIMIT ? OFFSET ?", p);

        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            String type = ExtDb.str(r.get("type"));
            long rawUntil = ExtDb.lng(r.get("until"));
            // Zero or negative until becomes null, meaning no end time.
            Long until = rawUntil > 0 ? rawUntil : null;
            Object removedAt = r.get("removed_at");
            String staffUuid = ExtDb.str(r.get("banned_by_uuid"));
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", ExtDb.lng(r.get("id")));
            item.put("type", type);
            item.put("uuid", ExtDb.str(r.get("uuid")));
            // Placeholder that withNames fills in later.
            item.put("name", null);
            item.put("reason", r.get("reason") == null ? "" : ExtDb.str(r.get("reason")));
            // A missing issuer name is shown as "Console".
            item.put("staffName", r.get("banned_by_name") == null ? "Console" : ExtDb.str(r.get("banned_by_name")));
            // Nur gueltige UUIDs durchreichen; Konsole u. ae. ausfiltern.
            item.put("staffUuid", (staffUuid != null && UUID_RE.matcher(staffUuid).matches()) ? staffUuid : null);
            item.put("time", ExtDb.lng(r.get("time")));
            item.put("until", until);
            // Computed again in Java: a kick is never active, and an expired until or any removal
            // date makes the entry inactive even when the column says 1.
            item.put("active", !type.equals("kick") && ExtDb.lng(r.get("active")) == 1 && (until == null || until > now) && removedAt == null);
            item.put("removedBy", ExtDb.str(r.get("removed_by_name")));
            item.put("removedReason", ExtDb.str(r.get("removed_by_reason")));
            item.put("removedAt", removedAt == null ? null : ExtDb.lng(removedAt));
            item.put("ipBan", ExtDb.lng(r.get("ipban")) == 1);
            item.put("silent", ExtDb.lng(r.get("silent")) == 1);
            items.add(item);
        }
        // The total is 0 when the count query returns no row.
        return new Pun(items, cnt.isEmpty() ? 0 : ExtDb.lng(cnt.get(0).get("n")));
    }

    /**
     * Resolves every UUID with one names() call and writes names into the same maps; unresolved
     * UUIDs get a null name.
     */
    private List<Map<String, Object>> withNames(List<Map<String, Object>> items) {
        Map<String, String> names = names(items.stream().map(i -> (String) i.get("uuid")).filter(u -> u != null).toList(), src.players());
        for (Map<String, Object> i : items) i.put("name", i.get("uuid") == null ? null : names.get(i.get("uuid")));
        return items;
    }

    /**
     * Cached for 30 s per type, page and flag; "all" unions the four types, and the all flag
     * selects only active entries.
     */
    Map<String, Object> getPunishments(String type, int page, boolean all) {
        return cached("pun:" + type + ":" + page + ":" + all, 30_000, () -> {
            // Page 1 gives offset 0, page 2 offset 25; a page below 1 would give a negative
            // offset.
            Pun r = punishments(type.equals("all") ? List.of("ban", "mute", "warn", "kick") : List.of(type),
                    all, null, PAGE_SIZE, (page - 1) * PAGE_SIZE);
            Map<String, Object> res = new LinkedHashMap<>();
            res.put("items", withNames(r.items()));
            res.put("page", page);
            // For 51 rows, ceil(51/25) gives 3 pages; 0 rows still reports 1 page.
            res.put("pages", Math.max(1, (int) Math.ceil(r.total() / (double) PAGE_SIZE)));
            res.put("total", r.total());
            return res;
        });
    }

    // ---- Suche --------------------------------------------------------------
    /** Live-Suche nach Namenspraefix (bekannte Spieler, Namensverlauf, Spielertabelle). */
    List<Map<String, Object>> search(String raw) {
        // Null or empty input returns an empty list at once and is never cached.
        String q = raw == null ? "" : raw;
        if (q.isEmpty()) return List.of();
        // The cache key is lowercased, so "Steve" and "steve" share one result for 15 s.
        return cached("search:" + q.toLowerCase(Locale.ROOT), 15_000, () -> {
            List<PlayerRec> players = src.players();
            String lower = q.toLowerCase(Locale.ROOT);
            Set<String> uuids = new LinkedHashSet<>();
            // Known players match by case-insensitive name prefix and come first, in record order.
            for (PlayerRec p : players)
                if (p.name() != null && p.name().toLowerCase(Locale.ROOT).startsWith(lower))
                    uuids.add(p.uuid());
            // Adds up to 10 UUIDs from the name history, ordered by their newest history row; the
            // pattern keeps the query's original case.
            for (Map<String, Object> r : db.rows("SELECT uuid FROM " + db.lb("history")
                    + " WHERE name LIKE ? GROUP BY uuid ORDER BY MAX(id) DESC LIMIT ?", List.of(like(q), 10)))
                uuids.add(ExtDb.str(r.get("uuid")));
            // Adds up to 10 UUIDs from the player table, matched against the lowercased query.
            for (Map<String, Object> r : db.rows("SELECT uuid FROM " + db.lp("players")
                    + " WHERE username LIKE ? ORDER BY username LIMIT ?", List.of(like(lower), 10)))
                uuids.add(ExtDb.str(r.get("uuid")));
            // A UUID without any resolvable name is dropped from the results.
            Map<String, String> names = names(uuids, players);
            List<Map<String, Object>> matches = new ArrayList<>();
            for (String uuid : uuids) {
                String name = names.get(uuid);
                if (name == null) continue;
                Map<String, Object> match = new LinkedHashMap<>();
                match.put("uuid", uuid);
                match.put("name", name);
                match.put("bedrock", isBedrock(uuid));
                match.put("device", isBedrock(uuid) ? deviceOf(players, uuid) : null);
                matches.add(match);
            }
            // Sorted case-insensitively by display name and cut to 10; the cached value is a
            // subList view of the sorted list.
            matches.sort(Comparator.comparing(m -> ((String) m.get("name")).toLowerCase(Locale.ROOT)));
            return matches.size() > 10 ? matches.subList(0, 10) : matches;
        });
    }

    // ---- Profil -------------------------------------------------------------
    private record Resolved(String uuid, String name) {}

    /** Name -> UUID: zuerst Namensverlauf, dann Spielertabelle, zuletzt bekannte Spieler
     *  (Namensvergleich case-insensitiv). */
    private Resolved resolve(String name) {
        // Cached 15 s per lowercased name, including null when nobody matches.
        return cached("res:" + name.toLowerCase(Locale.ROOT), 15_000, () -> {
            List<PlayerRec> players = src.players();
            String q = name.toLowerCase(Locale.ROOT);
            // Computed first but used only when both database lookups find nothing.
            String known = players.stream()
                    .filter(p -> p.name() != null && p.name().toLowerCase(Locale.ROOT).equals(q))
                    .map(PlayerRec::uuid).findFirst().orElse(null);
            String uuid = null;
            // Exact name match in the history, newest row first, using the name as given.
            List<Map<String, Object>> rows = db.rows("SELECT uuid FROM " + db.lb("history")
                    + " WHERE name = ? ORDER BY id DESC LIMIT 1", List.of(name));
            if (!rows.isEmpty()) uuid = ExtDb.str(rows.get(0).get("uuid"));
            if (uuid == null) {
                // The player table is queried with the lowercased name.
                List<Map<String, Object>> p = db.rows("SELECT uuid FROM " + db.lp("players")
                        + " WHERE username = ? LIMIT 1", List.of(q));
                if (!p.isEmpty()) uuid = ExtDb.str(p.get(0).get("uuid"));
            }
            if (uuid == null) uuid = known;
            if (uuid == null) return null;
            // The display name comes from names(), so it can differ from the query when the player
            // has since changed name; without a result, the queried name is kept.
            String n = names(List.of(uuid), players).get(uuid);
            return new Resolved(uuid, n == null ? name : n);
        });
    }

    /** Spielerauflosung fuer das ResetCommand: Name ODER UUID -> Ziel; offline ok. */
    ResetCommand.Target findPlayer(String query) {
        // Exactly 36 characters are treated as a UUID and lowercased; it resolves only when
        // names() finds a name for it.
        if (query.length() == 36) {
            String n = names(List.of(query.toLowerCase(Locale.ROOT)), src.players()).get(query.toLowerCase(Locale.ROOT));
            return n == null ? null : new ResetCommand.Target(query.toLowerCase(Locale.ROOT), n);
        }
        Resolved r = resolve(query);
        return r == null ? null : new ResetCommand.Target(r.uuid(), r.name());
    }

    /**
     * Cached 15 s per lowercased name; holds everything about the player that does not depend on
     * the viewer, and getProfile adds ranks and the privacy filter.
     */
    private Map<String, Object> baseProfile(String name) {
        return cached("profile:" + name.toLowerCase(Locale.ROOT), 15_000, () -> {
            Resolved r = resolve(name);
            if (r == null) return null;
            String uuid = r.uuid();
            PlayerRec rec = src.players().stream().filter(p -> p.uuid().equals(uuid)).findFirst().orElse(null);
            // The rank comes from the player's direct active groups.
            List<String> groups = directGroups(uuid);
            String rank = teamRank(groups, adminGroups, modGroups);

            // Earliest and latest history dates in milliseconds; both are used only when both are
            // non-null.
            List<Map<String, Object>> hr = db.rows("SELECT UNIX_TIMESTAMP(MIN(date)) * 1000 AS f,"
                    + " UNIX_TIMESTAMP(MAX(date)) * 1000 AS l FROM " + db.lb("history") + " WHERE uuid = ?", List.of(uuid));
            Long firstSeen = null, lastSeen = null;
            if (!hr.isEmpty() && hr.get(0).get("f") != null && hr.get(0).get("l") != null) {
                firstSeen = ExtDb.lng(hr.get(0).get("f")); lastSeen = ExtDb.lng(hr.get(0).get("l"));
            }
            // The newest 100 punishments of all types, with no paging and no active filter.
            Pun pun = punishments(List.of("ban", "mute", "warn", "kick"), false, uuid, 100, 0);
            // Online when the stored record says so or the live snapshot lists the UUID.
            boolean online = (rec != null && rec.online()) || src.snapshot().players().stream().anyMatch(op -> op.uuid().equals(uuid));

            Map<String, Object> profile = new LinkedHashMap<>();
            profile.put("uuid", uuid);
            profile.put("name", r.name());
            profile.put("bedrock", isBedrock(uuid));
            // Device only for Bedrock players who have a stored record.
            profile.put("device", isBedrock(uuid) ? (rec == null ? null : toDevice(rec.deviceOs())) : null);
            profile.put("rank", rank);
            profile.put("groups", profileGroups(groups));
            // Positive values from the record win; otherwise the history timestamps are used,
            // which may be null.
            profile.put("firstPlayed", rec != null && rec.firstPlayed() > 0 ? Long.valueOf(rec.firstPlayed()) : firstSeen);
            profile.put("lastSeen", rec != null && rec.lastSeen() > 0 ? Long.valueOf(rec.lastSeen()) : lastSeen);
            profile.put("online", online);
            // Null when the player has no stored record, for example when known only from the
            // database.
            profile.put("stats", rec == null ? null : rec.statsMap());
            // Captured when the profile is cached, so it can be up to 15 s old.
            profile.put("counting", counting());
            profile.put("punishments", withNames(pun.items()));
            return profile;
        });
    }

    /** Profil gefiltert nach Datenschutz, inklusive Rangplaetze je Bestenlisten-Stat. */
    Map<String, Object> getProfile(String name, String viewer) {
        // The base profile is cached and shared between viewers; ranks and filtering are computed
        // on every call.
        Map<String, Object> profile = baseProfile(name);
        if (profile == null) return null;
        String uuid = (String) profile.get("uuid");
        PrivacyView.Priv priv = src.privacy(uuid);
        Map<String, Long> ranks = new LinkedHashMap<>();
        // Rank is the 1-based position in the all-platform ranking: index 0 gives rank 1, and a
        // player not listed for a stat gets no entry.
        for (String key : lb.stats()) {
            List<Ranked> rk = ranking(key, "all");
            for (int i = 0; i < rk.size(); i++)
                if (rk.get(i).p().uuid().equals(uuid)) { ranks.put(key, (long) (i + 1)); break; }
        }
        // Changes go to a copy, so the cached map stays untouched. Removing "stats" and putting it
        // back as null moves the key to the end, and the raw stats go to filterProfile separately.
        @SuppressWarnings("unchecked") Map<String, Object> stats = (Map<String, Object>) profile.get("stats");
        Map<String, Object> body = new LinkedHashMap<>(profile);
        body.remove("stats");
        // The viewer counts as the owner when the UUIDs match, ignoring case.
        return PrivacyView.filterProfile(withKey(body, "stats"), ranks, stats, priv,
                viewer != null && viewer.equalsIgnoreCase(uuid));
    }

    /**
     * Changes the given map and returns the same instance.
     */
    private static Map<String, Object> withKey(Map<String, Object> m, String k) { m.put(k, null); return m; }

    /** Volle Statistik fuer das Detail-Popup (nach Kategorie gruppiert, hoechster Wert zuerst). */
    Object getDetail(String name, String viewer) {
        // Returns null for an unknown name or missing stats, the string "private" for a blocked
        // viewer, or a body map, so callers must check the type.
        Resolved r = resolve(name);
        if (r == null) return null;
        PrivacyView.Priv priv = src.privacy(r.uuid());
        boolean self = viewer != null && viewer.equalsIgnoreCase(r.uuid());
        // The private check comes before the stats load, so blocked viewers never trigger
        // fullStats.
        if (priv.isPrivate() && !self) return "private";
        // Cached 15 s per UUID; the resolved UUID is parsed with UUID.fromString, which throws on
        // malformed text.
        Map<String, Map<String, Long>> full = cached("full:" + r.uuid(), 15_000,
                () -> src.fullStats(UUID.fromString(r.uuid())));
        if (full == null) return null;
        Map<String, List<Map<String, Object>>> stats = new LinkedHashMap<>();
        for (var cat : full.entrySet()) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (var st : cat.getValue().entrySet()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("key", st.getKey());
                row.put("name", lang.statName(cat.getKey(), st.getKey()));
                row.put("value", st.getValue());
                list.add(row);
            }
            // Each category's entries are sorted by value, highest first.
            list.sort((a, b) -> Long.compare((Long) b.get("value"), (Long) a.get("value")));
            stats.put(cat.getKey(), list);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("uuid", r.uuid());
        body.put("name", r.name());
        body.put("categories", PrivacyView.filterDetail(stats, priv, self));
        body.put("hidden", (!self && priv.isPrivate()) ? List.of() : priv.hidden());
        return body;
    }

    // ---- Bestenlisten -------------------------------------------------------
    /** Aktuelle Bestenlisten-Konfiguration. */
    private volatile LbConfig lb = LbConfig.DEFAULT;
    /** Liefert since/next der laufenden Zaehlung. */
    private volatile Supplier<Map<String, Object>> counting =
            () -> { Map<String, Object> c = new LinkedHashMap<>(); c.put("since", null); c.put("next", null); return c; };
    void setCounting(Supplier<Map<String, Object>> c) { counting = c; }
    Map<String, Object> counting() { return counting.get(); }
    /**
     * Clears the whole cache, because rankings, hidden sets, key menus and home lists all depend
     * on the configuration.
     */
    void setLeaderboardConfig(LbConfig c) { lb = c; cache.clear(); }
    LbConfig leaderboardConfig() { return lb; }
    boolean leaderboardAllowed(String stat) { return lb.allowed(stat); }
    /**
     * One ranked player with the value used for ordering.
     */
    private record Ranked(PlayerRec p, long v) {}

    /** Plattform-Filter validieren; alles Unbekannte wird "all". */
    static String platform(String p) { return "java".equals(p) || "bedrock".equals(p) ? p : "all"; }

    /** Datengesteuertes Ausblenden aus Bestenlisten: Mitglieder der konfigurierten LuckPerms-Gruppen
     *  (+Teamgruppen optional) und aktiv gebannte Spieler, eine Minute gecacht. */
    private Set<String> hiddenByDb() {
        // Cached 60 s; UUIDs are lowercased so ranking() can compare them without regard to case.
        return cached("lbhide", 60_000, () -> {
            LbConfig c = lb;
            Set<String> out = new HashSet<>();
            List<String> groups = new ArrayList<>(c.hideGroups());
            // hideTeam adds the current admin and moderator groups to the configured hide groups;
            // duplicates are removed before the query.
            if (c.hideTeam()) { groups.addAll(adminGroups); groups.addAll(modGroups); }
            // If "default" is among the groups, groupMembers also hides default-primary players
            // who have no group rows.
            for (String uuid : groupMembers(groups.stream().distinct().toList()).keySet())
                out.add(uuid.toLowerCase(Locale.ROOT));
            // hideBanned adds every UUID with an active, unexpired ban.
            if (c.hideBanned())
                for (Map<String, Object> r : db.rows("SELECT DISTINCT uuid FROM " + db.lb("bans")
                        + " WHERE active = 1 AND (until <= 0 OR until > ?)", List.of(System.currentTimeMillis())))
                    if (r.get("uuid") != null) out.add(ExtDb.str(r.get("uuid")).toLowerCase(Locale.ROOT));
            return out;
        });
    }

    /**
     * One cache entry per stat: the Java or Bedrock view is filtered from the cached "all" list on
     * every call, not stored separately.
     */
    private List<Ranked> ranking(String stat, String platform) {
        if (!"all".equals(platform)) {
            boolean bedrock = platform.equals("bedrock");
            return ranking(stat, "all").stream().filter(r -> isBedrock(r.p().uuid()) == bedrock).toList();
        }
        return cached("rank:" + stat, 15_000, () -> {
            // Uses one configuration for the whole build, even if setLeaderboardConfig runs
            // meanwhile.
            LbConfig c = lb; // Momentaufnahme
            // The seven characters of "custom:" are cut off to get the custom key.
            boolean custom = stat.startsWith("custom:");
            String key = custom ? stat.substring(7) : null;
            // The privacy section decides whether a player's value may appear on this list.
            String section = custom ? PrivacyView.sectionOfCustom(key) : PrivacyView.sectionOfStat(stat);
            Set<String> hiddenUuids = hiddenByDb();
            List<Ranked> list = new ArrayList<>();
            for (PlayerRec p : src.players()) {
                // A player is skipped when the configuration hides them, the database-derived hide
                // set contains them, their value is 0 or less, or their privacy leaves the section
                // unlisted.
                if (c.playerHidden(p)) continue;
                if (hiddenUuids.contains(p.uuid().toLowerCase(Locale.ROOT))) continue;
                long v = custom ? p.custom().getOrDefault(key, 0L) : p.stat(stat);
                if (v > 0 && PrivacyView.isListed(src.privacy(p.uuid()), section)) list.add(new Ranked(p, v));
            }
            // Descending; List.sort is stable, so equal values keep the record order and still get
            // separate ranks.
            list.sort((a, b) -> Long.compare(b.v(), a.v()));
            return list;
        });
    }

    /** Stat-Key gegen die feste Whitelist (PrivacyView) bzw. das Custom-Muster pruefen. */
    static boolean validStat(String stat) {
        // Fixed stats must be on the PrivacyView list; custom stats need the prefix plus a key
        // that matches CUSTOM_RE.
        return PrivacyView.STATS.contains(stat)
                || stat.startsWith("custom:") && CUSTOM_RE.matcher(stat.substring(7)).matches();
    }

    /**
     * The name prefers the record's own name, then the resolved map, then the first 8 UUID
     * characters.
     */
    private Map<String, Object> entry(int rank, PlayerRec p, long value, Map<String, String> names) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("rank", rank);
        e.put("uuid", p.uuid());
        e.put("name", p.name() != null ? p.name() : names.getOrDefault(p.uuid(), p.uuid().substring(0, 8)));
        e.put("bedrock", isBedrock(p.uuid()));
        e.put("device", isBedrock(p.uuid()) ? toDevice(p.deviceOs()) : null);
        e.put("value", value);
        return e;
    }

    List<Map<String, Object>> getLeaderboard(String stat) { return getLeaderboard(stat, "all"); }

    /**
     * Invalid or disallowed stats return an empty list that is not cached; without the platform
     * filter every request uses the "all" view.
     */
    List<Map<String, Object>> getLeaderboard(String stat, String platform) {
        if (!validStat(stat) || !lb.allowed(stat)) return List.of();
        String eff = lb.platformFilter() ? platform(platform) : "all";
        return cached("lb:" + stat + ":" + eff, 15_000, () -> {
            List<Ranked> list = ranking(stat, eff);
            int size = lb.size();
            // Cut to the configured size; the cached value is a subList view of the ranking.
            List<Ranked> top = list.size() > size ? list.subList(0, size) : list;
            // Names are resolved only for the top slice, with those records as the fallback
            // source.
            Map<String, String> names = names(top.stream().map(x -> x.p().uuid()).toList(),
                    top.stream().map(Ranked::p).toList());
            List<Map<String, Object>> out = new ArrayList<>();
            for (int i = 0; i < top.size(); i++)
                out.add(entry(i + 1, top.get(i).p(), top.get(i).v(), names));
            return out;
        });
    }

    /** Eigener Bestenlisten-Eintrag inkl. Gesamtzahl. */
    Map<String, Object> getLeaderboardMe(String stat, String platform, String uuid) {
        // Not cached itself; it scans the cached ranking and compares UUIDs ignoring case.
        if (uuid == null || !validStat(stat) || !lb.allowed(stat)) return null;
        String eff = lb.platformFilter() ? platform(platform) : "all";
        List<Ranked> list = ranking(stat, eff);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).p().uuid().equalsIgnoreCase(uuid)) {
                PlayerRec p = list.get(i).p();
                Map<String, Object> e = entry(i + 1, p, list.get(i).v(),
                        names(List.of(p.uuid()), List.of(p)));
                Map<String, Object> out = new LinkedHashMap<>(e);
                // "of" is the size of the ranking for that platform view, so position 5 among 40
                // gives rank 5, of 40.
                out.put("of", list.size());
                return out;
            }
        }
        return null;
    }

    /** Abschnittsname eines Stat-Keys (playTime/lastSeen zaehlen zu "time"). */
    private static String section(String stat) {
        String s = stat.startsWith("custom:") ? PrivacyView.sectionOfCustom(stat.substring(7))
                : PrivacyView.sectionOfStat(stat);
        return switch (s) { case "playTime", "lastSeen" -> "time"; default -> s; };
    }

    /**
     * Custom keys take their name from Lang; fixed keys use STAT_LABELS or fall back to the key
     * itself.
     */
    private String label(String key) {
        return key.startsWith("custom:") ? lang.statName("custom", key.substring(7))
                : STAT_LABELS.getOrDefault(key, key);
    }

    /** Menue der Bestenlisten-Tabs: alle konfigurierten Grund-Stats + freigegebene Extra-Platzhalter,
     *  jeweils mit Label und Abschnittsname. */
    List<Map<String, Object>> getLeaderboardKeys() {
        // Cached 5 minutes; setLeaderboardConfig clears it sooner. Custom keys appear only if some
        // known player has that key and the configuration allows it.
        return cached("lbkeys", 300_000, () -> {
        LbConfig c = lb;
        // Freigegebene Extra-Platzhalter, tatsaechlich vorhanden, deutsch sortiert
        Set<String> customKeys = new LinkedHashSet<>();
        if (c.customEnabled())
            for (PlayerRec p : src.players())
                for (String k : p.custom().keySet()) if (c.customAllowed(k)) customKeys.add(k);
        List<Map<String, Object>> custom = new ArrayList<>();
        for (String k : customKeys) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("stat", "custom:" + k);
            m.put("label", lang.statName("custom", k));
            m.put("group", "custom");
            m.put("section", section("custom:" + k));
            custom.add(m);
        }
        // A German collator sorts labels with umlauts next to their base letters instead of after
        // z.
        Collator de = Collator.getInstance(Locale.GERMAN);
        custom.sort((a, b) -> de.compare((String) a.get("label"), (String) b.get("label")));
        List<Map<String, Object>> out = new ArrayList<>();
        // Main stats keep the configured order; a key missing from STAT_LABELS gets a null label
        // here.
        for (String key : c.stats()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("stat", key);
            m.put("label", STAT_LABELS.get(key));
            m.put("group", "main");
            m.put("section", section(key));
            out.add(m);
        }
        // Main stats always come before the custom ones.
        out.addAll(custom);
        return out;
        });
    }

    /** Kompaktes Menue der Bestenlisten-Tabs + Konfiguration. */
    Map<String, Object> getLeaderboardMenu() {
        // Not cached as a whole; only the key list inside it comes from the cache.
        LbConfig c = lb; // Momentaufnahme, alle Felder aus derselben Ladung
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("size", c.size());
        out.put("platformFilter", c.platformFilter());
        out.put("home", c.home());
        out.put("counting", counting());
        out.put("keys", getLeaderboardKeys());
        return out;
    }

    /** Startseiten-Auswahl: je Stat die Top 3. */
    List<Map<String, Object>> getLeaderboardHome() {
        // Top 3 per configured home stat; a disallowed or invalid key gives an empty entries list,
        // because getLeaderboard returns an empty list.
        return cached("lbhome", 15_000, () -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (String key : lb.home()) {
                List<Map<String, Object>> top = getLeaderboard(key);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("stat", key);
                m.put("label", label(key));
                m.put("entries", top.size() > 3 ? top.subList(0, 3) : top);
                out.add(m);
            }
            return out;
        });
    }

    // ---- Live-Schalter ------------------------------------------------------
    /** Aktuell hinterlegte Datenschutz-Stufe. */
    PrivacyView.Priv privacyOf(String uuid) { return src.privacy(uuid); }
    /**
     * Stores the setting first and then drops privacy-dependent caches, so the next ranking build
     * reads the new value.
     */
    void setPrivacy(UUID uuid, PrivacyView.Priv p) { src.setPrivacy(uuid, p); invalidatePrivacyDependent(); }

    /** Zuletzt online: Spieler mit Listung im lastSeen-Schalter, Online-Spieler oben. */
    List<Map<String, Object>> getRecent() {
        // Cached 30 s; online players sort with the current time, so they always come before
        // offline ones.
        return cached("recent", 30_000, () -> {
        List<PlayerRec> players = src.players();
        long now = System.currentTimeMillis();
        // Offline players need a positive lastSeen and a listed "lastSeen" section; the list is
        // cut to 12 before names are resolved.
        List<PlayerRec> list = players.stream()
                .filter(p -> (p.online() ? now : p.lastSeen()) > 0
                        && PrivacyView.isListed(src.privacy(p.uuid()), "lastSeen"))
                .sorted((a, b) -> Long.compare(b.online() ? now : b.lastSeen(), a.online() ? now : a.lastSeen()))
                .limit(12).toList();
        Map<String, String> names = names(list.stream().map(PlayerRec::uuid).toList(), list);
        List<Map<String, Object>> out = new ArrayList<>();
        for (PlayerRec p : list) {
            String n = p.name() != null ? p.name() : names.get(p.uuid());
            // Players with no resolvable name are skipped, so fewer than 12 rows can be returned.
            if (n == null) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("uuid", p.uuid());
            row.put("name", n);
            row.put("bedrock", isBedrock(p.uuid()));
            row.put("device", isBedrock(p.uuid()) ? toDevice(p.deviceOs()) : null);
            // For online players, lastSeen reports the build time instead of the stored value.
            row.put("lastSeen", p.online() ? now : p.lastSeen());
            row.put("online", p.online());
            out.add(row);
        }
        return out;
        });
    }
}
