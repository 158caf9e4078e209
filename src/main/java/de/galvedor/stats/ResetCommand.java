/*
 * Handles a staff command that first previews and then, after a second confirming command, zeroes
 * a player's statistics and/or deletes their punishment rows from the LiteBans tables. onCommand
 * parses the arguments and checks permissions, then preview runs asynchronously, counts what
 * exists and stores a Pending entry keyed by the sender. confirm takes that entry if it is under
 * 60 seconds old and runs resetStats and deletePunishments asynchronously, calling refresh only
 * when something changed. A statistics reset is stored as a baseline in PlayerResets and can be
 * withdrawn with undo. Punishment deletion writes a JSON backup inside the same database
 * transaction, before the DELETE statements run.
 */
package de.galvedor.stats;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.galvedor.api.AddonContext;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Setzt Statistiken und/oder Strafen (LiteBans) eines Spielers zurück.
 *
 * <p>Statistiken werden nicht gelöscht, sondern auf null gesetzt: Der aktuelle
 * Stand wird als Baseline gemerkt.
 *
 * <p>Nichts wird ohne Rückfrage gelöscht: erst erscheint die Vorschau,
 * erst ein zweiter Befehl innerhalb von 60 Sekunden löscht. Vor dem Löschen von
 * Strafen wird jede betroffene Zeile als JSON gesichert. Aktive Strafen kann
 * LiteBans bis zum nächsten Einloggen des Spielers im Speicher behalten – darauf
 * wird in der Vorschau hingewiesen, wenn der Betroffene gerade etwas aktiv hat.
 */
final class ResetCommand implements CommandExecutor, TabCompleter {

    static final String PERM = "awd.stats.reset";
    static final String PERM_STATS = "awd.stats.reset.stats";
    static final String PERM_PUN = "awd.stats.reset.punishments";

    // Argument (leicht zu tippen) → LiteBans-Tabelle
    static final Map<String, String> TABLES = new LinkedHashMap<>();

    static {
        TABLES.put("bans", "bans");
        TABLES.put("mutes", "mutes");
        TABLES.put("warns", "warnings");
        TABLES.put("kicks", "kicks");
    }

    /**
     * Keyed by table name, not by command argument, so "warnings" maps to a label while the
     * argument "warns" does not.
     */
    private static final Map<String, String> TABLE_LABEL = Map.of(
            "bans", "Banns", "mutes", "Mutes", "warnings", "Verwarnungen", "kicks", "Kicks");

    /**
     * Window between preview and confirm. preview stores now plus this value as the absolute
     * expiry, and confirm rejects any entry whose expiry lies before the current time.
     */
    private static final long CONFIRM_MS = 60_000;
    private static final DateTimeFormatter FILE_TS = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    private static final DateTimeFormatter SHOW = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    private final AddonContext ctx;
    private final ExtDb db;
    private final PlayerResets resets;
    private final Function<UUID, Path> statsFile;
    private final Function<String, Target> resolver; // Name oder UUID → Spieler
    private final Runnable refresh;                  // nach einer Änderung aufgerufen
    private final boolean punishmentsEnabled;

    /**
     * One pending action per sender, keyed by key(). It is written from the async preview task and
     * read or removed from the command thread, so a concurrent map is used. A new preview for the
     * same sender replaces the older one without any notice.
     */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Set after construction through withResetAll. While it is null, "alle" is not handled as a
     * subcommand and falls through to be treated as a player name.
     */
    private ResetAll resetAll;

    // tables leer = keine Strafen löschen
    private record Pending(Target target, boolean stats, List<String> tables, long expires) {
    }

    /** Gesamt‑Reset, wird nach dem Erzeugen gesetzt. */
    ResetCommand withResetAll(ResetAll r) {
        this.resetAll = r;
        return this;
    }

    ResetCommand(AddonContext ctx, ExtDb db, PlayerResets resets,
            Function<UUID, Path> statsFile, Function<String, Target> resolver,
            Runnable refresh, boolean punishmentsEnabled) {
        this.ctx = ctx;
        this.db = db;
        this.resets = resets;
        this.statsFile = statsFile;
        this.resolver = resolver;
        this.refresh = refresh;
        this.punishmentsEnabled = punishmentsEnabled;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // A bare command, "hilfe" or "help" only shows usage. No permission check happens here, so
        // the base permission must be enforced where the command is registered.
        if (args.length == 0 || args[0].equalsIgnoreCase("hilfe") || args[0].equalsIgnoreCase("help")) {
            help(sender, label);
            return true;
        }
        // Subcommand words are matched case-insensitively. Because they are checked before player
        // names, a player whose name equals one of these words can only be targeted by UUID.
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("alle") && resetAll != null) {
            resetAll.command(sender, label, args);
            return true;
        }
        if (sub.equals("bestaetigen") || sub.equals("bestätigen") || sub.equals("confirm")) {
            confirm(sender);
            return true;
        }
        if (sub.equals("abbrechen") || sub.equals("cancel")) {
            sender.sendMessage(pending.remove(key(sender)) != null
                    ? gray("Abgebrochen, es wurde nichts geändert.")
                    : gray("Es wartet nichts auf Bestätigung."));
            return true;
        }

        // With no second argument the command defaults to info, which only reports and never
        // creates a pending action.
        String word = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "info";
        boolean stats, pun;
        switch (word) {
            case "info" -> {
                stats = false;
                pun = false;
            }
            case "stats" -> {
                stats = true;
                pun = false;
            }
            case "strafen", "punishments" -> {
                stats = false;
                pun = true;
            }
            case "alles", "all" -> {
                stats = true;
                pun = true;
            }
            // Undo is dispatched here, before any permission check below, because undo() checks
            // the statistics permission itself.
            case "undo", "zurueck", "zurück" -> {
                undo(sender, args[0]);
                return true;
            }
            default -> {
                help(sender, label);
                return true;
            }
        }
        // Permissions are only checked when the command is issued. confirm does not check them
        // again, so whoever could create the pending entry can carry it out.
        if (stats && !sender.hasPermission(PERM_STATS)) {
            sender.sendMessage(red("Dir fehlt die Berechtigung " + PERM_STATS + "."));
            return true;
        }
        if (pun) {
            if (!sender.hasPermission(PERM_PUN)) {
                sender.sendMessage(red("Dir fehlt die Berechtigung " + PERM_PUN + "."));
                return true;
            }
            if (!punishmentsEnabled) {
                sender.sendMessage(red("Strafen löschen ist ausgeschaltet "
                        + "(reset.punishments in der Config von awd-stats)."));
                return true;
            }
            // db.enabled() gates every SQL statement. Info mode checks it again in preview, so
            // info still works without a database and simply omits the punishments line.
            if (!db.enabled()) {
                sender.sendMessage(red("Keine Datenbank eingetragen (db.user in der Config von awd-stats ist leer)."));
                return true;
            }
        }

        // Stays empty for "stats" and "info". An empty list means no punishment tables are
        // touched, matching the rule on Pending.
        List<String> tables = new ArrayList<>();
        if (pun) {
            // A table filter in the third argument is only read after "strafen" or "punishments".
            // "alles"/"all" always selects every table. Example: "/cmd Steve strafen
            // warns,bans,bans" yields ["warnings", "bans"], with the duplicate dropped, and any
            // unknown part aborts the whole command.
            String arg = word.startsWith("strafen") || word.equals("punishments")
                    ? args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "" : "";
            if (arg.isEmpty()) {
                tables.addAll(TABLES.values());
            } else {
                for (String part : arg.split(",")) {
                    String tbl = TABLES.get(part.trim());
                    if (tbl == null) {
                        sender.sendMessage(red("Unbekannte Strafart \"" + part + "\". Erlaubt: "
                                + String.join(", ", TABLES.keySet())));
                        return true;
                    }
                    if (!tables.contains(tbl)) {
                        tables.add(tbl);
                    }
                }
            }
        }

        // The original spelling of args[0] is passed on, because resolve() may use it unchanged as
        // the display name when it is a UUID with no known player.
        String name = args[0];
        boolean justInfo = word.equals("info");
        // Player lookup and database counting can block, so they run off the command thread. The
        // sender is messaged from that task.
        ctx.runAsync(() -> preview(sender, label, name, stats, tables, justInfo));
        return true;
    }

    private void help(CommandSender sender, String label) {
        String c = "/" + label;
        sender.sendMessage(Component.text("Stats-Reset", NamedTextColor.GOLD, TextDecoration.BOLD));
        sender.sendMessage(gray(c + " <spieler>  – zeigt, was es zu löschen gibt"));
        sender.sendMessage(gray(c + " <spieler> stats  – Statistiken auf 0 setzen"));
        sender.sendMessage(gray(c + " <spieler> strafen [bans,mutes,warns,kicks]"
                + "  – Strafen aus LiteBans löschen"));
        sender.sendMessage(gray(c + " <spieler> alles  – beides"));
        sender.sendMessage(gray(c + " <spieler> undo  – Stats-Reset zurücknehmen"));
        sender.sendMessage(gray(c + " bestaetigen | abbrechen"));
        // The "alle" line is only shown to senders who hold this permission. onTabComplete applies
        // the same rule to suggestions.
        if (sender.hasPermission("awd.stats.reset.all")) {
            sender.sendMessage(gray(c + " alle  – Gesamt-Reset für alle Spieler (erst Vorschau)"));
        }
    }

    /**
     * Runs on the async thread. Every early return leaves the pending map untouched, so an earlier
     * pending action from the same sender survives a failed lookup.
     */
    private void preview(CommandSender sender, String label, String name,
            boolean stats, List<String> tables, boolean justInfo) {
        Target target = resolve(name);
        if (target == null) {
            sender.sendMessage(red("Spieler \"" + name + "\" nicht gefunden."));
            return;
        }
        sender.sendMessage(Component.text(target.name(), NamedTextColor.GOLD, TextDecoration.BOLD)
                .append(Component.text("  " + target.uuid(), NamedTextColor.DARK_GRAY)));

        // The stats file is looked up by the target's UUID. Whether it exists decides both the
        // info text and whether a statistics reset is offered at all.
        boolean hasFile = Files.isRegularFile(statsFile.apply(UUID.fromString(target.uuid())));
        PlayerResets.Entry last = resets.get(target.uuid());

        // Statistiken
        if (justInfo || stats) {
            // Priority: a missing file wins over a recorded reset, and a recorded reset shows its
            // time and author.
            String s = !hasFile
                    ? "keine Statistik-Datei vorhanden"
                    : last == null
                    ? "Statistik-Datei vorhanden"
                    : "zuletzt zurückgesetzt am " + show(last.at()) + " von " + last.by();
            sender.sendMessage(gray("Statistiken: " + s));
        }

        // Strafen
        List<String> live = justInfo
                ? db.enabled() ? new ArrayList<>(TABLES.values()) : List.of()
                : tables;
        long rows = 0, active = 0;
        if (!live.isEmpty()) {
            List<String> parts = new ArrayList<>();
            for (String tbl : live) {
                // aktiv = Flag gesetzt und nicht abgelaufen
                boolean kicks = tbl.equals("kicks"); // Kicks zählen nie als aktiv
                // SUM over a comparison counts matching rows: a row counts as active when its
                // active column casts to 1 and until is 0 or less, or lies after the current time.
                // Kicks use a constant 0, so their parameter list holds only the UUID and the
                // placeholders stay aligned.
                String selActive = kicks ? "0"
                        : "SUM(CAST(active AS UNSIGNED) = 1 AND (until <= 0 OR until > ?))";
                List<Object> args = kicks ? List.of(target.uuid())
                        : List.of(System.currentTimeMillis(), target.uuid());
                // An empty result is treated as a read failure. The whole preview stops, so no
                // pending action is created from partial counts.
                List<Map<String, Object>> rs = db.rows(
                        "SELECT COUNT(*) AS n, " + selActive + " AS a FROM " + db.lb(tbl) + " WHERE uuid = ?", args);
                if (rs.isEmpty()) {
                    sender.sendMessage(red("Strafen konnten nicht gelesen werden "
                            + "(Datenbank nicht erreichbar? Siehe Konsole)."));
                    return;
                }
                long n = ExtDb.lng(rs.get(0).get("n")), a = ExtDb.lng(rs.get(0).get("a"));
                // rows is summed across all requested tables. Example: bans 2, mutes 0, warnings 1
                // gives rows 3, so the deletion is offered even though one table is empty.
                rows += n;
                active += a;
                parts.add(TABLE_LABEL.get(tbl) + " " + n);
            }
            sender.sendMessage(gray("Strafen: " + String.join(", ", parts)
                    + (active > 0 ? " (davon " + active + " aktiv)" : "")));
            // The warning about in-memory punishments is skipped in info mode and only appears
            // when a deletion is actually being prepared.
            if (active > 0 && !justInfo) {
                sender.sendMessage(Component.text("Aktive Strafen am besten vorher mit /unban bzw. /unmute "
                        + "aufheben: LiteBans kann sie sonst bis zum nächsten Einloggen des Spielers "
                        + "im Speicher behalten.", NamedTextColor.YELLOW));
            }
        }

        if (justInfo) {
            sender.sendMessage(gray("Löschen: /" + label + " " + target.name() + " stats | strafen | alles"));
            return;
        }

        // Löschen nur vorschlagen, was es wirklich gibt
        boolean willStats = stats && hasFile;
        if (stats && !hasFile) {
            sender.sendMessage(gray("Zu den Statistiken gibt es nichts zurückzusetzen."));
        }
        // When rows is 0, none of the selected tables has any row, so the table list is dropped.
        // With rows above 0 all selected tables are kept, including empty ones.
        List<String> willTables = rows > 0 ? tables : List.of();
        if (!tables.isEmpty() && rows == 0) {
            sender.sendMessage(gray("Es gibt keine Strafen zu löschen."));
        }
        if (!willStats && willTables.isEmpty()) {
            return;
        }

        // The pending entry stores only what was found to exist. Rows added between preview and
        // confirm are still deleted, because the DELETE filters by UUID alone.
        pending.put(key(sender), new Pending(target, willStats, willTables,
                System.currentTimeMillis() + CONFIRM_MS));

        // Example: stats with a file present plus 3 punishment rows gives "Statistiken auf 0
        // setzen und 3 Strafen endgültig löschen". With stats only, no count appears.
        String what = willStats && !willTables.isEmpty()
                ? "Statistiken auf 0 setzen und " + rows + " Strafen endgültig löschen"
                : willStats ? "Statistiken auf 0 setzen"
                : rows + " Strafen endgültig löschen";
        sender.sendMessage(Component.text("Wirklich " + what + "? ", NamedTextColor.RED)
                .append(Component.text("[Bestätigen]", NamedTextColor.GREEN, TextDecoration.BOLD)
                        .clickEvent(ClickEvent.runCommand("/" + label + " bestaetigen"))
                        .hoverEvent(HoverEvent.showText(Component.text("/" + label + " bestaetigen"))))
                .append(Component.text(" "))
                .append(Component.text("[Abbrechen]", NamedTextColor.GRAY)
                        .clickEvent(ClickEvent.runCommand("/" + label + " abbrechen"))));
        // The console cannot click the buttons, so it receives the command as text.
        if (!(sender instanceof Player)) {
            sender.sendMessage(gray("Bestätigen mit: " + label + " bestaetigen (60 Sekunden)"));
        }
    }

    private void confirm(CommandSender sender) {
        // The entry is removed before the expiry check, so an expired entry is discarded too and a
        // second confirm reports that nothing is waiting.
        Pending p = pending.remove(key(sender));
        if (p == null || p.expires < System.currentTimeMillis()) {
            sender.sendMessage(gray(p == null
                    ? "Es wartet nichts auf Bestätigung."
                    : "Zu spät: Bitte den Reset-Befehl noch einmal eingeben."));
            return;
        }

        // The stats file is written before the async reader opens it. saveData runs here, on the
        // command thread, and only for online players. A failure is logged but does not stop the
        // reset, which then uses the file as it stands on disk.
        Player online = Bukkit.getPlayer(UUID.fromString(p.target.uuid()));
        if (p.stats && online != null) {
            try {
                online.saveData();
            } catch (Throwable t) {
                ctx.logger().warning("Spieler speichern fehlgeschlagen: " + t);
            }
        }
        // The actor name is taken on the command thread and passed into the async task, where it
        // goes into the baseline, the backup and the logs.
        String by = name(sender);
        ctx.runAsync(() -> {
            boolean changed = false;
            if (p.stats) {
                // The two steps are independent. A failed stats reset does not prevent the
                // punishment deletion, and refresh runs if either of them reports a change.
                changed |= resetStats(sender, p.target, by);
            }
            if (!p.tables.isEmpty()) {
                changed |= deletePunishments(sender, p.target, p.tables, by);
            }
            if (changed) {
                refresh.run();
            }
        });
    }

    private boolean resetStats(CommandSender sender, Target target, String by) {
        Path file = statsFile.apply(UUID.fromString(target.uuid()));
        // The whole stats file is parsed as one JSON object. Any failure, such as a missing file,
        // non-object JSON or a failed put, is reported by exception class only, and nothing is
        // recorded.
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
            // The file is not modified. The current values are recorded as a Baseline, and the
            // entry stores time, actor and name so that undo and preview can show them.
            resets.put(target.uuid(), new PlayerResets.Entry(
                    System.currentTimeMillis(), by, target.name(), Baseline.capture(o)));
        } catch (Exception e) {
            sender.sendMessage(red("Statistiken konnten nicht zurückgesetzt werden: " + e.getClass().getSimpleName()));
            ctx.logger().warning("Stats-Reset fuer " + target.name() + " fehlgeschlagen: " + e);
            return false;
        }
        sender.sendMessage(Component.text("Statistiken von " + target.name() + " stehen jetzt auf 0.",
                NamedTextColor.GREEN));
        sender.sendMessage(gray("Die Web-Seite zeigt ab jetzt nur Neues. Rückgängig: /statsreset "
                + target.name() + " undo"));
        ctx.logger().info(by + " hat die Statistiken von " + target.name()
                + " (" + target.uuid() + ") zurückgesetzt.");
        return true;
    }

    private boolean deletePunishments(CommandSender sender, Target target, List<String> tables, String by) {
        // Example: at the timestamp 2024-05-01_12-00-00, a name "Foo Bar" gives
        // "2024-05-01_12-00-00_Foo_Bar_strafen.json". Every character other than ASCII letters,
        // digits, underscore, dot or hyphen becomes "_".
        Path backup = ctx.dataFolder().toPath().resolve("resets")
                .resolve(LocalDateTime.now().format(FILE_TS) + "_"
                        + target.name().replaceAll("[^\\w.-]", "_") + "_strafen.json");

        Map<String, Integer> deleted;
        try {
            deleted = db.transaction(con -> {
                // Erst sichern und dann löschen, beides in derselben Transaktion:
                // Lässt sich die Sicherung nicht schreiben, wird nichts gelöscht.
                Map<String, List<Map<String, Object>>> saved = new LinkedHashMap<>();
                for (String tbl : tables) {
                    // FOR UPDATE locks the selected rows for the rest of the transaction, so the
                    // rows written to the backup are the same ones the DELETE removes.
                    try (PreparedStatement st = con.prepareStatement(
                            "SELECT * FROM " + db.lb(tbl) + " WHERE uuid = ? FOR UPDATE")) {
                        st.setString(1, target.uuid());
                        try (ResultSet rs = st.executeQuery()) {
                            saved.put(tbl, plain(ExtDb.read(rs)));
                        }
                    }
                }
                // writeBackup throws UncheckedIOException out of the lambda before the DELETE loop
                // starts, so on a write failure no DELETE statement is ever issued.
                writeBackup(backup, target, by, saved);
                Map<String, Integer> counts = new LinkedHashMap<>();
                for (String tbl : tables) {
                    try (PreparedStatement st = con.prepareStatement(
                            "DELETE FROM " + db.lb(tbl) + " WHERE uuid = ?")) {
                        st.setString(1, target.uuid());
                        // executeUpdate returns the number of rows removed per table. These
                        // counts, rather than the preview numbers, are what gets reported.
                        counts.put(tbl, st.executeUpdate());
                    }
                }
                return counts;
            });
        } catch (SQLException e) {
            String why = ExtDb.explain(e);
            sender.sendMessage(red("Strafen wurden nicht gelöscht. " + why));
            ctx.logger().warning("Strafen loeschen fuer " + target.name() + " fehlgeschlagen: " + why);
            return false;
        } catch (UncheckedIOException e) {
            sender.sendMessage(red("Strafen wurden nicht gelöscht: Sicherung konnte nicht geschrieben werden."));
            ctx.logger().warning("Sicherung " + backup + " fehlgeschlagen: " + e.getCause());
            return false;
        }

        // Tables with 0 deletions are counted in the total but left out of the breakdown. If every
        // table was 0, the message ends with a plain period.
        int total = deleted.values().stream().mapToInt(Integer::intValue).sum();
        List<String> parts = new ArrayList<>();
        deleted.forEach((tbl, n) -> {
            if (n > 0) {
                parts.add(TABLE_LABEL.get(tbl) + " " + n);
            }
        });
        sender.sendMessage(Component.text(total + " Strafen von " + target.name() + " gelöscht"
                + (parts.isEmpty() ? "." : " (" + String.join(", ", parts) + ").")
                , NamedTextColor.GREEN));
        // The backup path is shown relative to the folder two levels above the data folder. This
        // assumes the data folder has at least two parent directories, since getParent() would
        // otherwise return null.
        sender.sendMessage(gray("Sicherung: "
                + ctx.dataFolder().toPath().getParent().getParent().relativize(backup)));
        ctx.logger().info(by + " hat " + total + " Strafen von " + target.name()
                + " (" + target.uuid() + ") aus LiteBans geloescht. Sicherung: " + backup.getFileName());
        return true;
    }

    /**
     * name is the raw first argument. The permission check happens synchronously, so a denied
     * sender never starts the async lookup.
     */
    private void undo(CommandSender sender, String name) {
        if (!sender.hasPermission(PERM_STATS)) {
            sender.sendMessage(red("Dir fehlt die Berechtigung " + PERM_STATS + "."));
            return;
        }
        String by = name(sender);
        ctx.runAsync(() -> {
            Target target = resolve(name);
            if (target == null) {
                sender.sendMessage(red("Spieler \"" + name + "\" nicht gefunden."));
                return;
            }
            PlayerResets.Entry e;
            try {
                // The baseline entry is removed, which brings back the full statistics. An
                // IOException means PlayerResets could not persist the removal, and refresh is not
                // called.
                e = resets.remove(target.uuid());
            } catch (IOException ex) {
                sender.sendMessage(red("Konnte nicht gespeichert werden: " + ex.getMessage()));
                return;
            }
            if (e == null) {
                sender.sendMessage(gray(target.name() + " wurde nicht zurückgesetzt."));
                return;
            }
            // refresh is only called when an entry really existed and was removed. A player
            // without a reset just gets an informational message.
            refresh.run();
            sender.sendMessage(Component.text("Reset vom " + show(e.at()) + " zurückgenommen: "
                    + target.name() + " hat wieder alle Statistiken.", NamedTextColor.GREEN));
            ctx.logger().info(by + " hat den Stats-Reset von " + target.name()
                    + " (" + target.uuid() + ") zurueckgenommen.");
        });
    }

    /**
     * Anything that parses as a UUID is passed to the resolver in canonical lowercase form. If the
     * resolver does not know it, a Target is still built with the input text as its name, so undo
     * and info also work for unknown UUIDs. Other input is passed on unchanged as a name and may
     * resolve to null.
     */
    private Target resolve(String nameOrUuid) {
        try {
            UUID uuid = UUID.fromString(nameOrUuid);
            Target t = resolver.apply(uuid.toString());
            return t != null ? t : new Target(uuid.toString(), nameOrUuid);
        } catch (IllegalArgumentException ignored) {
            // keine UUID, also ein Name
        }
        return resolver.apply(nameOrUuid);
    }

    /** @return Zeilen nur mit einfachen Java-Werten (für die JSON-Sicherung), ohne DB-Typen */
    private static List<Map<String, Object>> plain(List<Map<String, Object>> from) {
        // Every row is copied into a new LinkedHashMap, which keeps the column order of the result
        // for the JSON output.
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : from) {
            Map<String, Object> r = new LinkedHashMap<>();
            // Null, numbers, booleans and strings stay as they are. Byte arrays become lowercase
            // hex with two characters per byte, and every other value, such as a timestamp object,
            // becomes its toString().
            row.forEach((c, v) -> r.put(c,
                    v == null || v instanceof Number || v instanceof Boolean || v instanceof String
                            ? v
                            : v instanceof byte[] b ? HexFormat.of().formatHex(b) : v.toString()));
            out.add(r);
        }
        return out;
    }

    private static void writeBackup(Path file, Target target, String by,
            Map<String, List<Map<String, Object>>> tables) {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("player", target.name());
        root.put("uuid", target.uuid());
        root.put("deletedBy", by);
        // deletedAt uses local time without a zone, while the file name uses the same clock in the
        // FILE_TS format.
        root.put("deletedAt", LocalDateTime.now().toString());
        root.put("tables", tables);
        try {
            // The backup folder is created on first use. createDirectories does nothing if the
            // folder already exists.
            Files.createDirectories(file.getParent());
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                // serializeNulls keeps columns whose value is null in the backup, so every row
                // lists the full set of columns.
                new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(root, w);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String key(CommandSender s) {
        // Players are keyed by UUID, so a pending action survives a name change or reconnect.
        // Console-type senders are keyed by "console:" plus their name.
        return s instanceof Player p ? p.getUniqueId().toString() : "console:" + s.getName();
    }

    private static String name(CommandSender s) {
        // Every sender that is not a player is logged as "Konsole", even though key() tells such
        // senders apart by name.
        return s instanceof Player p ? p.getName() : "Konsole";
    }

    private static String show(long ms) {
        // Times are shown in the server's default time zone.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).format(SHOW);
    }

    private static Component gray(String s) {
        return Component.text(s, NamedTextColor.GRAY);
    }

    private static Component red(String s) {
        return Component.text(s, NamedTextColor.RED);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // Only the last argument is used as the filter prefix, lowercased. With no arguments every
        // suggestion passes the filter.
        String part = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            out.add("bestaetigen");
            out.add("abbrechen");
            if (sender.hasPermission("awd.stats.reset.all")) {
                out.add("alle");
            }
            // Only online players are suggested, although offline players can still be targeted by
            // typing their name or UUID.
            for (Player p : Bukkit.getOnlinePlayers()) {
                out.add(p.getName());
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("alle")) {
            out.add("bestaetigen");
        } else if (args.length == 2) {
            out.addAll(List.of("stats", "strafen", "alles", "undo"));
        } else if (args.length == 3 && args[1].equalsIgnoreCase("strafen")) {
            // The text after the last comma is the part being completed, and the text before it,
            // comma included, is kept as prefix. Example: "bans,mu" gives prefix "bans,", used
            // {"bans"}, candidates "bans,mutes", "bans,warns" and "bans,kicks", and the filter
            // leaves "bans,mutes".
            int i = part.lastIndexOf(',');
            String prefix = i < 0 ? "" : part.substring(0, i + 1);
            // With no comma the prefix is empty and splits to a single empty string, so nothing is
            // excluded and all four table keys are offered.
            Set<String> used = new LinkedHashSet<>(List.of(prefix.split(",")));
            for (String t : TABLES.keySet()) {
                if (!used.contains(t)) {
                    out.add(prefix + t);
                }
            }
        }
        // Suggestions are lowercased only for the comparison, so player names are returned in
        // their original spelling.
        return out.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(part)).toList();
    }

    /** Name und UUID eines Spielers. */
    record Target(String uuid, String name) {

    }
}
