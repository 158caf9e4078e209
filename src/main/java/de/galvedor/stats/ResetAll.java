/*
 * Runs a two-step wipe of every player's data, guarded by the PERM permission. A plain call runs
 * an async preview. The preview counts stats files, table rows and advancement files, and only if
 * it succeeds does it store a deadline in pending for that sender. A confirming call within the
 * deadline takes the busy flag, flushes players to disk and runs execute on another thread.
 * execute works through three steps in order: each configured table is backed up and cleared in
 * its own transaction, then statistics baselines are written through PlayerResets, and finally
 * advancements and configured console commands run on the main thread. The first failure stops
 * everything that would come after it, and stage tracks which step that was.
 */
package de.galvedor.stats;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import de.galvedor.api.AddonContext;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Gesamt-Reset fuer alle Spieler: Statistiken, LiteBans-Strafen, die in der
 * Config eingetragenen CoreProtect- und Counter-Tabellen sowie Advancements.
 *
 * <p>Abgesichert durch eine eigene Berechtigung, eine Vorschau (zaehlt, was
 * geloescht wird) und eine Bestaetigung, die nur innerhalb von 2 Minuten nach
 * der Vorschau gilt.
 *
 * <p>Jede Tabelle wird zuerst gelesen, als Sicherung (JSON-Zeilen, gzip)
 * gespeichert und erst danach geloescht. Ein Abbruch wird gemeldet und
 * geloggt; am Ende folgt der Hinweis auf einen Server-Neustart.
 */
final class ResetAll {

    static final String PERM = "awd.stats.reset.all";
    /**
     * Two minutes in milliseconds. It is added to the current time only when a preview succeeds,
     * so the window starts when the preview finishes, not when it was requested.
     */
    private static final long CONFIRM_MS = 120_000L;
    /**
     * Names the per-run backup folder to the second, using only hyphens and an underscore as
     * separators.
     */
    private static final DateTimeFormatter FILE_TS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    /**
     * serializeNulls keeps SQL NULL columns as JSON null instead of dropping them, so every backup
     * line has every column. Without HTML escaping, characters such as < and & are written as they
     * are.
     */
    private static final Gson GSON = new GsonBuilder()
            .serializeNulls().disableHtmlEscaping().create();

    /** Eine Quelle: Name fuer Meldungen, Datenbankname ("" = nicht eingetragen), Tabellen. */
    record Source(String label, String database, List<String> tables) { }

    private final AddonContext ctx;
    private final ExtDb db;
    private final PlayerResets resets;
    /**
     * Evaluated on every use rather than once. The advancements folder is always taken as the
     * sibling of whatever this returns.
     */
    private final Supplier<Path> statsDir;
    /**
     * Run once after the statistics baselines are stored, still on the async thread.
     */
    private final Runnable refresh;
    /**
     * Maps a sender key to its confirmation deadline in epoch milliseconds. The preview thread
     * writes it and the command thread reads and removes it, hence the concurrent map.
     */
    private final Map<String, Long> pending = new ConcurrentHashMap<>();
    /**
     * Lets only one confirmed reset run at a time. It is set with compareAndSet and cleared in the
     * finally block of the async task once execute returns.
     */
    private final AtomicBoolean busy = new AtomicBoolean();

    ResetAll(AddonContext ctx, ExtDb db, PlayerResets resets, Supplier<Path> statsDir, Runnable refresh) {
        this.ctx = ctx;
        this.db = db;
        this.resets = resets;
        this.statsDir = statsDir;
        this.refresh = refresh;
    }

    void command(CommandSender sender, String label, String[] args) {
        if (!sender.hasPermission(PERM)) {
            sender.sendMessage("§cDir fehlt die Berechtigung " + PERM + ".");
            return;
        }
        // args[0] is not inspected here. The sub-command is the second argument, and it is empty
        // when there is none, which selects the preview.
        String sub = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        // Players are keyed by UUID and everything else by "console:" plus its name, so each
        // sender has its own pending confirmation.
        String key = sender instanceof Player p ? p.getUniqueId().toString() : "console:" + sender.getName();
        // Accepts both the ASCII and the umlaut spelling of the confirm word.
        if (sub.equals("bestaetigen") || sub.equals("bestätigen")) {
            // remove makes a confirmation single-use and also consumes an expired one. With a
            // preview deadline of t+120000, a confirm at t+120000 passes and one at t+120001 is
            // refused.
            Long deadline = pending.remove(key);
            if (deadline == null || deadline < System.currentTimeMillis()) {
                sender.sendMessage("§7Erst §f/" + label + " alle §7ausführen und dann innerhalb von"
                        + " 2 Minuten bestätigen.");
                return;
            }
            // Fails when another reset holds the flag. The pending entry is already consumed at
            // that point, so a new preview is needed.
            if (!busy.compareAndSet(false, true)) {
                sender.sendMessage("§cEs läuft bereits ein Gesamt-Reset.");
                return;
            }
            try {
                // Flushes online players to disk before the async run, so the stats files read for
                // the baselines reflect the current state. A failure here is only logged and the
                // reset goes ahead.
                Bukkit.savePlayers();
            } catch (Throwable t) {
                ctx.logger().warning("Spieler speichern fehlgeschlagen: " + t);
            }
            String who = sender instanceof Player p ? p.getName() : "Konsole";
            sender.sendMessage("§7Gesamt-Reset läuft, bitte warten ...");
            // The finally block clears busy even if execute throws. It runs as soon as execute
            // returns, whether or not the main-thread part scheduled there has finished.
            ctx.runAsync(() -> {
                try {
                    execute(sender, who);
                } finally {
                    busy.set(false);
                }
            });
            return;
        }
        // Any other sub-command only prints usage and leaves an existing pending confirmation
        // untouched.
        if (!sub.isEmpty()) {
            sender.sendMessage("§7/" + label + " alle  §8|  §7/" + label + " alle bestaetigen");
            return;
        }
        // Drops any earlier confirmation first, so a preview that fails leaves nothing that could
        // be confirmed.
        pending.remove(key);
        ctx.runAsync(() -> {
            if (preview(sender)) {
                pending.put(key, System.currentTimeMillis() + CONFIRM_MS);
                sender.sendMessage("§c§lDas betrifft ALLE Spieler. Aktive Banns und Mutes werden mit gelöscht.");
                sender.sendMessage("§cBestätigen (2 Minuten): §f/" + label + " alle bestaetigen");
            }
        });
    }

    /**
     * Liest die Quellen aus der Config (Abschnitt reset-all): LiteBans mit der
     * uebergebenen Datenbank, falls Strafen zurueckgesetzt werden sollen,
     * dazu CoreProtect und Counter.
     */
    static List<Source> sources(FileConfiguration config, String litebansDatabase) {
        // LiteBans is added only when both flags are true (both default to true), and its database
        // is the litebansDatabase argument. CoreProtect and Counter are always appended, even when
        // unconfigured, and the callers skip them through the empty database name.
        List<Source> list = new ArrayList<>();
        if (config.getBoolean("reset.punishments", true)
                && config.getBoolean("reset-all.litebans", true)) {
            list.add(source("LiteBans", litebansDatabase, List.of(
                    "litebans_bans", "litebans_mutes", "litebans_warnings", "litebans_kicks")));
        }
        // Each pair is a config key and a display label. For example, the first one reads
        // reset-all.coreprotect.database and reset-all.coreprotect.tables.
        for (String[] key : new String[][] { { "coreprotect", "CoreProtect" }, { "counter", "Counter" } }) {
            list.add(source(key[1],
                    config.getString("reset-all." + key[0] + ".database", ""),
                    config.getStringList("reset-all." + key[0] + ".tables")));
        }
        return list;
    }

    /**
     * Prueft Datenbank- und Tabellennamen gegen \w+, weil sie direkt ins SQL
     * eingesetzt werden. Ein leerer Datenbankname bedeutet "nicht eingetragen".
     */
    static Source source(String label, String database, List<String> tables) {
        // A null database becomes "" and surrounding spaces are trimmed, so a blank entry counts
        // as not configured.
        String name = database == null ? "" : database.trim();
        // Only letters, digits and underscore are allowed. "core-protect" is rejected. The
        // exception reaches preview and execute, which report it as an abort.
        if (!name.isEmpty() && !name.matches("\\w+")) {
            throw new IllegalArgumentException(label + ": ungültiger Datenbankname");
        }
        // Table names are not trimmed, so " co_block" with a leading space fails the check.
        for (String table : tables) {
            if (!table.matches("\\w+")) {
                throw new IllegalArgumentException(label + ": ungültiger Tabellenname \"" + table + "\"");
            }
        }
        return new Source(label, name, List.copyOf(tables));
    }

    /** Eine vollqualifizierte Tabelle, nur aus geprueften Namen gebaut. */
    private static String q(String database, String table) {
        // MySQL-style backtick quoting. For example, ("cp", "co_block") gives `cp`.`co_block`.
        return "`" + database + "`.`" + table + "`";
    }

    /** Wirklich vorhandene Tabellen einer Datenbank. */
    private static TreeSet<String> existing(Connection conn, String database) throws SQLException {
        // Sorted, so the list of existing tables shown in the preview is alphabetical. contains()
        // later needs an exact match with the configured name.
        TreeSet<String> tables = new TreeSet<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT table_name FROM information_schema.tables WHERE table_schema = ?")) {
            ps.setString(1, database);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
        }
        return tables;
    }

    private static long count(Connection conn, String table) throws SQLException {
        try (Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
            // COUNT(*) without GROUP BY always returns exactly one row, so next() is not checked.
            rs.next();
            return rs.getLong(1);
        }
    }

    private List<Path> statsFiles() throws IOException {
        return jsonFiles(statsDir.get());
    }

    private Path advancementsDir() {
        // For a stats folder such as world/stats this gives world/advancements.
        return statsDir.get().resolveSibling("advancements");
    }

    private static List<Path> jsonFiles(Path dir) throws IOException {
        // A missing folder yields an empty list, so the preview shows 0 players and the reset
        // touches nothing.
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            // Keeps only names made of 36 hex or hyphen characters followed by .json, i.e.
            // UUID-shaped files. Sorting gives a stable processing order.
            return files.filter(f -> f.getFileName().toString().matches("[0-9a-fA-F-]{36}\\.json"))
                    .sorted().toList();
        }
    }

    // --- Vorschau ----------------------------------------------------------

    private boolean preview(CommandSender sender) {
        sender.sendMessage("§6§lGesamt-Reset: Vorschau §7(noch wird nichts geändert)");
        try {
            // The config is read fresh on each preview, so edits take effect without a reload.
            FileConfiguration config = ctx.config();
            if (config.getBoolean("reset-all.stats", true)) {
                sender.sendMessage("§7Statistiken: §f" + statsFiles().size()
                        + " Spieler §7werden auf 0 gesetzt");
            } else {
                sender.sendMessage("§7Statistiken: §8abgeschaltet");
            }
            for (Source src : sources(config, db.litebansDatabase())) {
                if (src.database().isEmpty()) {
                    sender.sendMessage("§e" + src.label()
                            + ": ÜBERSPRUNGEN, keine Datenbank eingetragen (reset-all in der Config)");
                    continue;
                }
                // One connection per source, closed before the next source. Only existing tables
                // are counted, so no query runs against a missing name.
                try (Connection conn = db.openLong()) {
                    TreeSet<String> present = existing(conn, src.database());
                    // When no tables are configured, lists what the database actually contains, to
                    // help fill in the config.
                    if (src.tables().isEmpty()) {
                        sender.sendMessage("§e" + src.label()
                                + ": ÜBERSPRUNGEN, keine Tabellen eingetragen. In " + src.database()
                                + " gibt es: " + (present.isEmpty() ? "nichts (Name oder Rechte prüfen)"
                                        : String.join(", ", present)));
                        continue;
                    }
                    List<String> counts = new ArrayList<>();
                    List<String> missing = new ArrayList<>();
                    for (String table : src.tables()) {
                        if (present.contains(table)) {
                            counts.add(table + " " + count(conn, q(src.database(), table)));
                        } else {
                            missing.add(table);
                        }
                    }
                    sender.sendMessage("§7" + src.label() + " §8(" + src.database() + ")§7: §f"
                            + (counts.isEmpty() ? "nichts gefunden" : String.join(", ", counts))
                            + " §7Zeilen werden gelöscht");
                    if (!missing.isEmpty()) {
                        sender.sendMessage("§e  nicht vorhanden, wird übersprungen: "
                                + String.join(", ", missing));
                    }
                }
            }
            if (config.getBoolean("reset-all.advancements", true)) {
                sender.sendMessage("§7Advancements: §f" + jsonFiles(advancementsDir()).size()
                        + " Spieler §7verlieren alle Fortschritte");
            } else {
                sender.sendMessage("§7Advancements: §8abgeschaltet");
            }
            for (String command : config.getStringList("reset-all.commands")) {
                sender.sendMessage("§7Danach Konsolenbefehl: §f" + command);
            }
            // Reaching this line is the only way to return true, and therefore the only way a
            // pending confirmation gets stored.
            return true;
        } catch (SQLException e) {
            sender.sendMessage("§cVorschau abgebrochen: " + explain(e));
        } catch (IOException | IllegalArgumentException e) {
            sender.sendMessage("§cVorschau abgebrochen: " + e.getMessage());
        }
        return false;
    }

    private static String explain(SQLException e) {
        // Appends the privileges that the preview (SELECT) and the reset (DELETE) need on each
        // configured database.
        return ExtDb.explain(e) + " (für jede eingetragene Datenbank: GRANT SELECT, DELETE ON <db>.* TO <db.user>)";
    }

    // --- Ausfuehrung -------------------------------------------------------

    private void execute(CommandSender sender, String who) {
        FileConfiguration config = ctx.config();
        // The backup folder sits under the data folder, e.g. resets/alle_ followed by the
        // formatted timestamp. Every backup of this run goes into it.
        Path dir = ctx.dataFolder().toPath().resolve("resets")
                .resolve("alle_" + LocalDateTime.now().format(FILE_TS));
        ctx.logger().info(who + " startet den Gesamt-Reset. Sicherung: " + dir);
        // Names the current step for fail(). It is updated before each step, so an abort reports
        // where it happened.
        String stage = "Vorbereitung";
        try {
            Files.createDirectories(dir);
            // Quellen nacheinander; nicht vorhandene Tabellen werden uebersprungen,
            // der erste Fehler bricht den Lauf ab.
            for (Source src : sources(config, db.litebansDatabase())) {
                // Unconfigured sources are skipped silently here because the preview already
                // reported them.
                if (src.database().isEmpty() || src.tables().isEmpty()) {
                    continue; // nicht eingetragen (lief schon als ÜBERSPRUNGEN in der Vorschau)
                }
                stage = src.label();
                try (Connection conn = db.openLong()) {
                    TreeSet<String> present = existing(conn, src.database());
                    for (String table : src.tables()) {
                        if (!present.contains(table)) {
                            continue;
                        }
                        stage = src.label() + " " + table;
                        // The backup file is named <database>.<table>.jsonl.gz. Each table gets
                        // its own transaction, so tables finished before a failure stay cleared.
                        long n = backupAndClear(conn, q(src.database(), table),
                                dir.resolve(src.database() + "." + table + ".jsonl.gz"));
                        sender.sendMessage("§a" + stage + ": " + n + " Zeilen gelöscht");
                    }
                }
            }
            // Statistics are handled only after all tables. An exception below returns before the
            // main-thread part, so advancements and commands never run after a failure.
            if (config.getBoolean("reset-all.stats", true)) {
                stage = "Statistiken";
                int n = resetStats(dir, who);
                sender.sendMessage("§aStatistiken von " + n + " Spielern stehen auf 0");
                refresh.run();
            }
        } catch (SQLException e) {
            fail(sender, stage, explain(e));
            return;
        } catch (IOException | RuntimeException e) {
            fail(sender, stage, e.getClass().getSimpleName() + ": " + e.getMessage());
            return;
        }
        // Advancements und Zusatzbefehle laufen auf dem Hauptthread;
        // dispatchCommand darf nicht asynchron aufgerufen werden.
        List<String> commands = config.getStringList("reset-all.commands");
        boolean advancements = config.getBoolean("reset-all.advancements", true);
        ctx.runSync(() -> {
            if (advancements) {
                try {
                    sender.sendMessage("§aAdvancements von " + resetAdvancements(dir)
                            + " Spielern zurückgesetzt");
                } catch (IOException | RuntimeException e) {
                    fail(sender, "Advancements", e.getClass().getSimpleName() + ": " + e.getMessage());
                    // Skips the console commands and the completion messages as well.
                    return;
                }
            }
            for (String command : commands) {
                // dispatchCommand returns false when no command matches, which is reported as not
                // found. Output of the command goes to the console.
                boolean found = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                sender.sendMessage(found
                        ? "§7Ausgeführt: " + command + " §8(Ergebnis in der Konsole)"
                        : "§cBefehl nicht gefunden: " + command);
            }
            sender.sendMessage("§a§lGesamt-Reset fertig. §7Sicherung: addons/awd-stats/resets/"
                    + dir.getFileName());
            sender.sendMessage("§eBitte jetzt den Server neu starten, damit LiteBans keine alten"
                    + " Strafen im Speicher behält.");
            ctx.logger().info("Gesamt-Reset fertig (" + who + ").");
        });
    }

    private void fail(CommandSender sender, String stage, String message) {
        sender.sendMessage("§cAbgebrochen bei \"" + stage + "\": " + message);
        // Tells the sender that earlier deletions are kept and backed up, and that later steps did
        // not run.
        sender.sendMessage("§7Was oben als gelöscht gemeldet ist, bleibt gelöscht (Sicherung"
                + " liegt in resets/). Der Rest ist unverändert.");
        ctx.logger().warning("Gesamt-Reset abgebrochen bei " + stage + ": " + message);
    }

    /** Liest, schreibt gzipt und loescht eine Tabelle in einer Transaktion;
     *  scheitert das Schreiben der Sicherung, bleibt die Tabelle unberuehrt. */
    private static long backupAndClear(Connection conn, String table, Path file)
            throws SQLException, IOException {
        // Autocommit is turned off so that the locking read, the backup and the DELETE form one
        // transaction.
        conn.setAutoCommit(false);
        boolean committed = false;
        try {
            try (Statement st = conn.createStatement()) {
                // Fetch-size hint of 1000 rows per round trip while streaming the table.
                st.setFetchSize(1000);
                // The writer is closed, which writes the gzip trailer, before the DELETE runs. If
                // reading or writing throws, the DELETE is never reached.
                try (ResultSet rs = st.executeQuery("SELECT * FROM " + table + " FOR UPDATE");
                        Writer out = new BufferedWriter(new OutputStreamWriter(
                                new GZIPOutputStream(Files.newOutputStream(file)), StandardCharsets.UTF_8))) {
                    writeRows(rs, out);
                }
            }
            long deleted;
            try (Statement st = conn.createStatement()) {
                // The large variant returns the deleted row count as a long.
                deleted = st.executeLargeUpdate("DELETE FROM " + table);
            }
            conn.commit();
            committed = true;
            return deleted;
        } finally {
            // Any exception before commit rolls back. Errors from the rollback itself are
            // swallowed, so the original exception is what propagates.
            if (!committed) {
                try {
                    conn.rollback();
                } catch (SQLException ignored) {
                    // Fehler beim Rollback werden ignoriert.
                }
            }
        }
    }

    /** Eine JSON-Zeile je Datenbankzeile, Spalten unter ihrem Label. */
    static void writeRows(ResultSet rs, Writer out) throws SQLException, IOException {
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            // Keys are column labels in column order. Numbers, booleans and strings keep their
            // JSON types.
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                Object value = rs.getObject(i);
                if (value instanceof byte[] bytes) {
                    // Binary values become lowercase hex, e.g. bytes 0x0A 0xFF become "0aff".
                    value = HexFormat.of().formatHex(bytes);
                } else if (value != null && !(value instanceof Number || value instanceof Boolean
                        || value instanceof String)) {
                    value = value.toString(); // Zeit, ENUM und Co. als Text
                }
                row.put(meta.getColumnLabel(i), value);
            }
            out.write(GSON.toJson(row));
            out.write('\n');
        }
    }

    /** Sichert die Advancement-Dateien, widerruft bei Online-Spielern alle
     *  vergebenen Kriterien und loescht die Dateien aller anderen Spieler. */
    private int resetAdvancements(Path dir) throws IOException {
        List<Path> files = jsonFiles(advancementsDir());
        // All files are copied into the backup before anything changes. Files.copy throws if the
        // target already exists.
        Path backup = Files.createDirectories(dir.resolve("advancements"));
        for (Path file : files) {
            Files.copy(file, backup.resolve(file.getFileName()));
        }
        Set<String> protectedIds = new HashSet<>();
        // Online players keep their files. All awarded criteria are revoked through the API, and
        // the savePlayers call below writes the emptied progress to disk.
        for (Player player : Bukkit.getOnlinePlayers()) {
            protectedIds.add(player.getUniqueId().toString());
            Iterator<Advancement> it = Bukkit.advancementIterator();
            while (it.hasNext()) {
                AdvancementProgress progress = player.getAdvancementProgress(it.next());
                // Iterates over a copy, so revoking does not alter the collection being looped
                // over.
                for (String criterion : List.copyOf(progress.getAwardedCriteria())) {
                    progress.revokeCriteria(criterion);
                }
            }
        }
        // The count starts with all online players, even those without a file. With 2 online
        // players and 5 files, one of them an online player's, the result is 2 + 4 = 6.
        Set<String> changed = new HashSet<>(protectedIds);
        for (Path file : files) {
            // Lowercased to match UUID.toString(), so an uppercase file name is still recognised
            // as an online player's.
            String id = file.getFileName().toString().substring(0, 36).toLowerCase(Locale.ROOT);
            if (protectedIds.contains(id)) {
                continue;
            }
            Files.delete(file);
            changed.add(id);
        }
        if (!protectedIds.isEmpty()) {
            Bukkit.savePlayers(); // schreibt die geleerten Fortschritte der Online-Spieler
        }
        return changed.size();
    }

    /** Traegt fuer jede Statistik-Datei einen Reset mit dem aktuellen Stand
     *  als Baseline ein; der bisherige Reset-Verlauf wird vorher gesichert. */
    private int resetStats(Path dir, String who) throws IOException {
        // Backs up the previous reset history before new entries are added.
        Path old = ctx.dataFolder().toPath().resolve("resets.json.gz");
        if (Files.isRegularFile(old)) {
            Files.copy(old, dir.resolve("resets.json.gz"));
        }
        long now = System.currentTimeMillis();
        Map<String, PlayerResets.Entry> entries = new LinkedHashMap<>();
        // Unlesbare Dateien werden uebersprungen und geloggt.
        for (Path file : statsFiles()) {
            // UUID.fromString normalises the name to canonical lowercase. This call sits outside
            // the try below.
            String uuid = UUID.fromString(file.getFileName().toString().substring(0, 36)).toString();
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // Each entry records the time, the initiator, the UUID and a baseline captured
                // from the file's current JSON.
                entries.put(uuid, new PlayerResets.Entry(now, who, uuid,
                        Baseline.capture(JsonParser.parseReader(in).getAsJsonObject())));
            } catch (RuntimeException e) {
                ctx.logger().warning("Gesamt-Reset: Statistik-Datei uebersprungen: " + file.getFileName());
            }
        }
        // All entries are handed over in one call, only after every file has been read.
        resets.putAll(entries);
        return entries.size();
    }
}
