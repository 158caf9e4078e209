/*
 * Serves per-player Minecraft statistics to a built-in web server and keeps the state it needs in
 * memory. On enable it loads privacy and device rows from addon tables, registers listeners and
 * commands, and starts two timers. One timer refreshes the server snapshot with the online list
 * and TPS. The other saves players and re-reads every stats JSON file into a cache list that is
 * replaced as a whole. Stats are adjusted before use: remembered start values (the count-from
 * baseline) and per-player resets are subtracted, and the web side reads everything through the
 * Source and Host methods, which add live online state and devices.
 */
package de.galvedor.stats;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.galvedor.api.AddonContext;
import de.galvedor.api.AwdAddon;
import de.galvedor.api.Row;
import de.galvedor.api.Table;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Trägt die Statistik-Teile zusammen und startet Webserver, Cache und Web-Login.
 * Online-UUIDs folgen den Join/Quit-Events, Privacy und Geräte liegen in den
 * Addon-Tabellen, die Stats-Dateien werden regelmäßig neu eingelesen.
 */
public final class StatsAddon extends AwdAddon implements Listener, StatsData.Source, WebServer.Host, CommandExecutor {

    /** Bedrock-Spieler (Floodgate) haben UUIDs mit diesem Anfang. */
    private static final String BEDROCK_PREFIX = "00000000-0000-0000-0009-";

    /**
     * Written by the join and quit handlers and read by players() to mark records as online; a
     * concurrent set because rebuilds run asynchronously.
     */
    private final Set<UUID> onlineSet = ConcurrentHashMap.newKeySet();
    /** UUID → os-Namensschlüssel (Plattform-Erkennung, bevölkert sich beim Spielen). */
    private final Map<UUID, String> devices = new ConcurrentHashMap<>();
    /**
     * Keys are UUID strings as produced by UUID.toString(). Only players with a non-default
     * setting have an entry; absent players fall back to PrivacyView.Priv.DEFAULT in privacy().
     */
    private final Map<String, PrivacyView.Priv> privacy = new ConcurrentHashMap<>();
    /**
     * Only ever replaced as a whole by rebuildCache, so a reader holding the old list keeps a
     * consistent view. Records in it always have online set to false and no device.
     */
    private volatile List<PlayerRec> cache = List.of();
    /** Stichtag: gemerkte Startwerte, vom Aufstart geladen, sonst beim Erreichen von count-from. */
    private volatile Baseline baseline;
    /** Ab wann gezählt wird (null: immer). */
    private volatile Baseline.Start countFrom;
    /**
     * Set while an asynchronous baseline capture runs, so timer ticks during that time do not
     * start a second capture.
     */
    private volatile boolean takingBaseline;
    /**
     * Created in onEnable; adjust() treats null as having no resets.
     */
    private PlayerResets resets;
    private StatsData data;
    /**
     * Placeholder until the first updateSnapshot call: 0 online, 0 slots, TPS 20 and an empty
     * version string.
     */
    private volatile StatsData.Snapshot snapshot = new StatsData.Snapshot(0, 0, 20, "", List.of());
    /**
     * Shared by /weblogin, which issues codes, and redeem(), through which the web side resolves
     * them.
     */
    private final LoginCodes loginCodes = new LoginCodes(System::currentTimeMillis);
    private Table privacyTable;
    private Table devicesTable;
    private WebServer web;
    /**
     * Stays empty when web.public-url is unset; onCommand then names the stats page generically.
     */
    private String publicUrl = "";

    // Floodgate-Zugriff über Reflection: kein Compile-Only-Name sichtbar.
    private Object floodgate;
    /**
     * Resolved once in initFloodgate and used only while floodgate is non-null.
     */
    private java.lang.reflect.Method fgGetPlayer;
    private java.lang.reflect.Method fgGetDeviceOs;

    @Override
    public void onEnable() {
        // The order matters: the secret, the table data and the online players must exist before
        // the listeners and the web server run, and count-from must be initialised before the
        // first checkCountFrom.
        AddonContext ctx = ctx();
        var cfg = ctx.config();

        // Sitzungsschlüssel: beim ersten Start erzeugen und in der Addon-Config merken.
        if (cfg.getString("session-secret", "").length() < 32) {
            // A missing secret or one shorter than 32 characters is replaced. 32 random bytes
            // become 64 hex characters, which are saved so later starts reuse the same value.
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            cfg.set("session-secret", HexFormat.of().formatHex(key));
            ctx.saveConfig();
            ctx.logger().info("Neues Sitzungs-Geheimnis erzeugt und in der Addon-Config gespeichert.");
        }
        publicUrl = cfg.getString("web.public-url", "");

        // Addon-Tabellen für Privacy und Geräte.
        privacyTable = ctx.table("privacy");
        devicesTable = ctx.table("devices");
        // Each load blocks for up to 15 seconds. Any failure, including a timeout, aborts enabling
        // with an IllegalStateException.
        try {
            for (Row row : privacyTable.all().get(15, TimeUnit.SECONDS)) {
                // The row key is stored as-is, and privacy() lowercases its argument before the
                // lookup.
                privacy.put(row.key(), new PrivacyView.Priv(
                        row.getBoolean("private", false),
                        splitCsv(row.getString("hidden", ""))));
            }
            for (Row row : devicesTable.all().get(15, TimeUnit.SECONDS)) {
                // Device rows whose key is not a canonical UUID are skipped silently.
                UUID u = parseUuid(row.key());
                if (u != null) devices.put(u, row.getString("os", ""));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Daten konnten nicht geladen werden: " + e.getMessage(), e);
        }

        // Floodgate must be probed before rememberDevice runs for players who are already online.
        initFloodgate();
        // Players who are already online when the addon is enabled never fire a join event here,
        // so they are added directly.
        for (Player p : Bukkit.getOnlinePlayers()) {
            onlineSet.add(p.getUniqueId());
            rememberDevice(p.getUniqueId());
        }

        ctx.registerListener(this);
        ctx.registerPermission("awd.stats.weblogin", true);
        ctx.registerCommand("weblogin", "awd.stats.weblogin", this);

        updateSnapshot();
        // The period is given in ticks, the same unit as the refresh timer below, which multiplies
        // seconds by 20. That makes 100 ticks about 5 seconds.
        ctx.runTimer(100, 100, this::updateSnapshot);

        // Values below 10 seconds are raised to 10. The default of 30 gives a period of 600 ticks
        // in the timer below.
        int refresh = Math.max(10, cfg.getInt("stats.refresh-seconds", 30));
        boolean savePlayers = cfg.getBoolean("stats.save-players", true);

        // Clears the remembered folder so the search runs against the current config;
        // locateStatsDir caches what it finds.
        statsDir = null;
        locateStatsDir();

        // Stichtag: gemerkte Startwerte vom letzten Lauf wieder laden.
        initCountFrom(cfg);

        // Zurückgesetzte Spieler: ihre Resets wirken wie ein eigener Stichtag.
        resets = new PlayerResets(ctx.dataFolder().toPath().resolve("resets.json.gz"));
        // A read failure only logs a warning and enabling continues.
        try {
            resets.load();
            if (resets.size() > 0) ctx.logger().info(resets.size() +
                    " Spieler mit zurueckgesetzten Statistiken.");
        } catch (Exception e) {
            ctx.logger().warning("resets.json.gz nicht lesbar, zurueckgesetzte Spieler zaehlen wieder alles: "
                    + e.getMessage());
        }

        // Erster Cache-Aufbau asynchron. Ist der Stichtag erreicht, übernimmt
        // takeBaseline den Aufbau (nach den gemerkten Startwerten).
        if (!checkCountFrom()) ctx.runAsync(this::rebuildCache);
        // Each run optionally flushes player data to disk so the files reflect current play. It
        // then either starts the baseline capture or a plain rebuild; when checkCountFrom returns
        // true, its own task rebuilds afterwards.
        ctx.runTimer(refresh * 20L, refresh * 20L, () -> {
            // Saving is skipped while nobody is online.
            if (savePlayers && !Bukkit.getOnlinePlayers().isEmpty()) {
                try {
                    Bukkit.savePlayers();
                } catch (Throwable t) {
                    // Any failure, including Errors, is only logged, so the check and rebuild
                    // below still run.
                    ctx.logger().warning("Spieler speichern fehlgeschlagen: " + t);
                }
            }
            // Stichtag erreicht? Dann Startwerte merken und sauberen Cache bauen.
            if (!checkCountFrom()) ctx.runAsync(this::rebuildCache);
        });

        // Credentials default to empty. With an empty db.user, extDb reports itself disabled and
        // the warning below names the data that will be missing.
        ExtDb extDb = new ExtDb(
                cfg.getString("db.host", "127.0.0.1"),
                cfg.getInt("db.port", 3306),
                cfg.getString("db.user", ""),
                cfg.getString("db.password", ""),
                cfg.getString("db.litebans-database", "sdcp_litebans"),
                cfg.getString("db.luckperms-database", "sdcp_luckperms"),
                ctx.logger());
        if (!extDb.enabled()) {
            ctx.logger().warning("db.user ist leer: Strafen, Team und Namen aus" +
                    " LiteBans/LuckPerms fehlen (siehe config.yml).");
        }

        // Created after the first rebuild has been scheduled. rebuildCache does not use data, but
        // the reset command and the web server below do.
        this.data = new StatsData(this, extDb, Lang.load());
        this.data.setCounting(this::countingInfo);
        this.data.setTeamGroups(ctx.config().getStringList("team.admin-groups"),
                ctx.config().getStringList("team.moderator-groups"));
        // Only an explicit list replaces the hidden team groups; an absent key leaves StatsData
        // unchanged.
        if (ctx.config().isList("team.hide-groups"))
            this.data.setTeamHidden(ctx.config().getStringList("team.hide-groups"));
        this.data.setLeaderboardConfig(leaderboardConfig(cfg));

        // Zurücksetzen einzelner Spieler oder aller (/statsreset).
        ctx.registerPermission("awd.stats.reset", false);
        ctx.registerPermission("awd.stats.reset.stats", false);
        ctx.registerPermission("awd.stats.reset.punishments", false);
        ctx.registerPermission("awd.stats.reset.all", false);
        // Local copy captured by the reset callbacks, which rebuild the cache first and then
        // invalidate StatsData's derived data.
        StatsData d = this.data;
        // Single-player resets locate the file as <uuid>.json in the current stats folder, and
        // reset-all receives the folder supplier itself, so both follow a relocated folder.
        ctx.registerCommand("statsreset", "awd.stats.reset",
                new ResetCommand(ctx, extDb, resets, u -> statsDir().resolve(u + ".json"),
                        this::findPlayer,
                        () -> { rebuildCache(); d.invalidateAll(); },
                        cfg.getBoolean("reset.punishments", true)).withResetAll(
                new ResetAll(ctx, extDb, resets, this::statsDir,
                        () -> { rebuildCache(); d.invalidateAll(); })),
                "awdstatsreset");

        // Webserver.
        var webConfig = new WebServer.Config(
                cfg.getString("web.bind", "0.0.0.0"),
                cfg.getInt("web.port", 8765),
                publicUrl,
                cfg.getBoolean("web.behind-proxy", false),
                cfg.getStringList("web.trusted-proxies"),
                cfg.getString("web.secure-cookies", "auto"));
        // The session is keyed with the secret from above, which is at least 32 characters long at
        // this point.
        web = new WebServer(webConfig, data, new Session(cfg.getString("session-secret", "")), this, ctx.logger());
        try {
            web.start();
        } catch (IOException e) {
            // A failed start aborts enabling; the message suggests the port may already be taken.
            throw new IllegalStateException("Webserver konnte nicht starten (Port " + webConfig.port()
                    + " belegt?): " + e.getMessage(), e);
        }
    }

    @Override
    public void onDisable() {
        // The null check covers an enable that failed before the server was created.
        if (web != null) web.stop();
        web = null;
    }

    // --- Stichtag (count-from): gemerkte Startwerte ----------------------

    /** Fest im Addon-Datenordner. */
    private Path baselineFile() {
        return ctx().dataFolder().toPath().resolve("count-from.json.gz");
    }

    /** Beim Start: gemerkte Werte laden und den Stichtag deuten. */
    private void initCountFrom(org.bukkit.configuration.file.FileConfiguration cfg) {
        try {
            // If loading throws, a warning is logged and baseline stays null, so a count-from date
            // that has passed is captured again.
            baseline = Baseline.load(baselineFile());
        } catch (Exception e) {
            ctx().logger().warning("count-from.json.gz nicht lesbar, Stichtag wird neu gesetzt: " + e.getMessage());
            baseline = null;
        }
        try {
            // The date is read in the stats.timezone zone. An invalid value turns counting from a
            // date off.
            countFrom = Baseline.parse(cfg.getString("stats.count-from", ""),
                    cfg.getString("stats.timezone", "Europe/Berlin"));
        } catch (IllegalArgumentException e) {
            ctx().logger().warning("stats.count-from: " + e.getMessage() + ". Es wird alles gezaehlt.");
            countFrom = null;
        }
        // The branches only log. They cover an unset count-from, a baseline already taken for this
        // key, and a date still in the future. A past date without a matching baseline is handled
        // later by checkCountFrom.
        if (countFrom == null) {
            // Aus: gemerkte Werte bleiben gespeichert, wirken aber nicht mehr,
            // bis stats.count-from wieder gesetzt wird.
            if (baseline != null)
                ctx().logger().info("stats.count-from ist leer: Es zaehlt wieder alles"
                        + " (der gemerkte Stand vom " + baseline.key() + " bleibt gespeichert).");
        } else if (baseline != null && baseline.key().equals(countFrom.key())) {
            ctx().logger().info("Statistiken zaehlen ab " + countFrom.key() + ".");
        } else if (countFrom.ms() > System.currentTimeMillis()) {
            ctx().logger().info("Statistiken zaehlen ab " + countFrom.key() +
                    (baseline == null ? ", bis dahin zaehlt alles." : ", bis dahin gilt der Stichtag " + baseline.key() + "."));
        }
    }

    /** Der Stichtag gilt nur, solange stats.count-from gesetzt ist. */
    private Baseline activeBaseline() {
        // Ignoring a kept baseline while count-from is unset makes every stat count in full again
        // without deleting the file.
        return countFrom == null ? null : baseline;
    }

    /** true (einmalige Übernahme ist unterwegs), sobald der Stichtag erreicht ist.
        Schon genommene Stichtage lösen nichts mehr aus. */
    private boolean checkCountFrom() {
        Baseline.Start due = countFrom;
        // Returns false in four cases: no count-from, a capture already running, a date not yet
        // reached, or a baseline already taken for this key. For example, count-from key X with a
        // stored baseline key X gives false on every call.
        if (due == null || takingBaseline || System.currentTimeMillis() < due.ms()) return false;
        Baseline taken = baseline;
        if (taken != null && taken.key().equals(due.key())) return false;   // schon übernommen
        // Set before scheduling so the timer cannot start a second capture. It is cleared in
        // finally, even when takeBaseline throws.
        takingBaseline = true;
        // Vorab speichern: so stehen die Dateien dem Merken so nah wie möglich.
        try { Bukkit.savePlayers(); } catch (Throwable t) {
            ctx().logger().warning("Spieler speichern fehlgeschlagen: " + t); }
        ctx().runAsync(() -> {
            // The rebuild runs after the new baseline is set, so the cache already subtracts it.
            try { takeBaseline(due); rebuildCache(); }
            finally { takingBaseline = false; }
        });
        // True tells callers to skip their own rebuild.
        return true;
    }

    /** Werte aller Spieler lesen und als gemerkte Startwerte speichern. Asynchron. */
    private void takeBaseline(Baseline.Start due) {
        // Files that cannot be parsed, or whose name is not a UUID, are skipped with a warning.
        // Those players get no start values and count everything.
        Path dir = statsDir();
        Map<String, Map<String, Map<String, Long>>> players = new HashMap<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path f : (Iterable<Path>) files
                        .filter(p -> p.toString().endsWith(".json") && !p.getFileName().toString().startsWith("._"))::iterator) {
                    try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                        String name = f.getFileName().toString();
                        // Cuts the 5 characters of ".json" from the name, and UUID.toString()
                        // normalises the rest, so the key matches what adjust() looks up.
                        String uuid = UUID.fromString(name.substring(0, name.length() - 5)).toString();
                        players.put(uuid, Baseline.capture(JsonParser.parseReader(r).getAsJsonObject()));
                    } catch (Exception ex) {
                        ctx().logger().warning("Stichtag: Datei uebersprungen: " + f.getFileName());
                    }
                }
            } catch (IOException e) {
                ctx().logger().warning("Stichtag: stats-Ordner nicht lesbar: " + e);
            }
        }
        // Key and due time come from count-from; the third value is the moment of capture.
        Baseline fresh = new Baseline(due.key(), due.ms(), System.currentTimeMillis(), players);
        try {
            // When saving fails, the baseline lives only in memory. After a restart the date is
            // past and does not match, so a new capture is taken.
            fresh.save(baselineFile());
        } catch (IOException e) {
            ctx().logger().warning("Stichtag konnte nicht gespeichert werden (gilt bis zum Neustart): " + e.getMessage());
        }
        // Assigned only after all files are read, so a rebuild sees either the old baseline or the
        // complete new one.
        baseline = fresh;
        ctx().logger().info("Stichtag " + due.key() + " erreicht: Werte von " + players.size() +
                " Spielern gemerkt, ab jetzt zaehlt nur Neues.");
    }

    /** Zeitraum-Status für das Web (since/next, Epoch-Millis). */
    private Map<String, Object> countingInfo() {
        var m = new LinkedHashMap<String, Object>();
        // "since" is the start of the active baseline, or null while everything counts.
        Baseline b = activeBaseline();
        Baseline.Start due = countFrom;
        m.put("since", b == null ? null : b.startMs());
        // "next" is set only for a future count-from that has not been taken yet. A configured
        // future date yields its millis; once that date is captured, the value is null.
        m.put("next", (due != null && (b == null || !b.key().equals(due.key())) &&
                due.ms() > System.currentTimeMillis()) ? due.ms() : null);
        return m;
    }

    /** Spielersuche für den Reset-Befehl: erst die Stats-Daten, dann der Bukkit-Cache. */
    private ResetCommand.Target findPlayer(String nameOrUuid) {
        // Looks in the stats data first. A 36-character input, the length of a canonical UUID,
        // that is not found there yields null without consulting the Bukkit cache.
        ResetCommand.Target hit = data.findPlayer(nameOrUuid);
        if (hit != null) return hit;
        if (nameOrUuid.length() == 36) return null;
        // By name, only players already cached by the server are found, and entries without a name
        // yield null.
        OfflinePlayer op = Bukkit.getOfflinePlayerIfCached(nameOrUuid);
        return op != null && op.getName() != null
                ? new ResetCommand.Target(op.getUniqueId().toString(), op.getName()) : null;
    }

    /** Rollt Zurücksetzungen und Stichtag ab: von den Endständen der Datei. */
    private JsonObject adjust(String uuid, JsonObject stats, Baseline b) {
        // Baseline.max combines the player's baseline values with their reset values. If both are
        // absent or the result is empty, the stats object is returned untouched; otherwise the
        // combined values are subtracted from it.
        Map<String, Map<String, Long>> m = Baseline.max(
                b == null ? null : b.players().get(uuid),
                resets == null ? null : resets.values(uuid));
        return (m == null || m.isEmpty()) ? stats : Baseline.subtract(stats, m);
    }

    /** Bestenlisten-Aufbau aus der Config (leaderboards.*). */
    private static LbConfig leaderboardConfig(org.bukkit.configuration.file.FileConfiguration cfg) {
        // A list is taken from the config only when the key really is a list. An absent key keeps
        // the default, while an explicit empty list clears it.
        LbConfig d = LbConfig.DEFAULT;
        String base = "leaderboards.";
        return LbConfig.of(
                cfg.getInt(base + "size", d.size()),
                cfg.isList(base + "stats") ? cfg.getStringList(base + "stats") : d.stats(),
                cfg.getBoolean(base + "custom.enabled", d.customEnabled()),
                cfg.getStringList(base + "custom.only"),
                cfg.isList(base + "custom.hide") ? cfg.getStringList(base + "custom.hide") : LbConfig.DEFAULT_CUSTOM_HIDE,
                cfg.isList(base + "home") ? cfg.getStringList(base + "home") : d.home(),
                cfg.getStringList(base + "hide.players"),
                cfg.getStringList(base + "hide.groups"),
                cfg.getBoolean(base + "hide.team", d.hideTeam()),
                cfg.getBoolean(base + "hide.banned", d.hideBanned()),
                cfg.getLong(base + "hide.min-playtime-minutes", 0L),
                cfg.getBoolean(base + "platform-filter", d.platformFilter()),
                cfg.getBoolean(base + "require-login", d.requireLogin()));
    }

    // --- Geräteerkennung (Floodgate, per Reflection) ----------------------

    private void initFloodgate() {
        try {
            // Loaded by name at runtime, so the addon also runs without Floodgate. Any failure
            // leaves floodgate null.
            Class<?> api = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            floodgate = api.getMethod("getInstance").invoke(null);
            fgGetPlayer = api.getMethod("getPlayer", UUID.class);
            fgGetDeviceOs = Class.forName("org.geysermc.floodgate.api.player.FloodgatePlayer")
                    .getMethod("getDeviceOs");
        } catch (Throwable t) {
            floodgate = null;   // Floodgate fehlt: nur die UUID-Präfix-Heuristik bleibt
        }
    }

    /** Aktuelles Gerät laut Floodgate (os-Name) oder null. */
    private String floodgateDevice(UUID uuid) {
        // Yields null when Floodgate is missing, when the player is unknown to it, or on any
        // reflective failure. Otherwise it returns the name of the OS enum constant.
        if (floodgate == null) return null;
        try {
            Object fgPlayer = fgGetPlayer.invoke(floodgate, uuid);
            Object os = fgPlayer == null ? null : fgGetDeviceOs.invoke(fgPlayer);
            return os == null ? null : ((Enum<?>) os).name();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Speichert ein Gerät nur bei Änderungen; true bei neuem Eintrag.
        Java-Spieler lösen keine Floodgate-Abfrage aus. */
    private boolean rememberDevice(UUID uuid) {
        // Only UUIDs that start with BEDROCK_PREFIX are queried.
        if (!isBedrock(uuid)) return false;
        String os = floodgateDevice(uuid);
        // Map.put returns the previous value, so the table is written only for a new or changed
        // OS. An undetected OS (null) leaves both the map and the table untouched.
        if (os == null || os.equals(devices.put(uuid, os))) return false;
        devicesTable.put(Row.of(uuid.toString()).with("os", os));
        return true;
    }

    private static boolean isBedrock(UUID uuid) {
        return uuid.toString().startsWith(BEDROCK_PREFIX);
    }

    // --- Events -----------------------------------------------------------

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        onlineSet.add(e.getPlayer().getUniqueId());
    }

    /**
     * MONITOR handlers run after those of every other priority, so the device lookup comes last in
     * the join handling.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoinDevice(PlayerJoinEvent e) {
        rememberDevice(e.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Device entries are kept after a player quits; only the online state is dropped.
        onlineSet.remove(e.getPlayer().getUniqueId());
    }

    // --- /weblogin --------------------------------------------------------

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The console and other non-player senders get a message and no code.
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Dieser Befehl ist nur fuer Spieler im Spiel.");
            return true;
        }
        // The code is issued for this player's UUID and name; redeem() later resolves it through
        // the same LoginCodes instance.
        String code = loginCodes.issue(p.getUniqueId(), p.getName());
        String host = publicUrl.isBlank() ? "der Stats-Seite" : publicUrl.replaceFirst("^https?://", "");
        p.sendMessage(Component.text("Dein Anmelde-Code: ", NamedTextColor.GRAY)
                .append(Component.text(code, NamedTextColor.GOLD, TextDecoration.BOLD)
                        .clickEvent(ClickEvent.copyToClipboard(code))
                        .hoverEvent(HoverEvent.showText(Component.text("Klicken zum Kopieren")))));
        p.sendMessage(Component.text("Gib ihn auf " + host + " unter Anmelden ein. Gültig 5 Minuten.",
                NamedTextColor.GRAY));
        return true;
    }

    // --- Source ----------------------------------------------------------

    @Override
    public LoginCodes.Entry redeem(String code) {
        return loginCodes.redeem(code);
    }

    @Override
    public List<PlayerRec> players() {
        // Builds a new list on each call and copies every cached record with live state: online if
        // its UUID is in onlineSet, plus the remembered device or null. The cache itself is never
        // changed.
        List<PlayerRec> out = new ArrayList<>(cache.size());
        for (PlayerRec p : cache) {
            UUID u = UUID.fromString(p.uuid());
            out.add(p.with(onlineSet.contains(u), devices.get(u)));
        }
        return out;
    }

    @Override
    public StatsData.Snapshot snapshot() {
        return snapshot;
    }

    @Override
    public PrivacyView.Priv privacy(String uuid) {
        // Lowercasing matches the keys written by setPrivacy; unknown players get the default.
        return privacy.getOrDefault(uuid.toLowerCase(Locale.ROOT), PrivacyView.Priv.DEFAULT);
    }

    @Override
    public void setPrivacy(UUID player, PrivacyView.Priv value) {
        String key = player.toString();
        // "Public with nothing hidden" is stored as absence: the entry and the row are removed,
        // and privacy() falls back to the default.
        if (!value.isPrivate() && value.hidden().isEmpty()) {
            privacy.remove(key);
            privacyTable.delete(key);
            return;
        }
        privacy.put(key, value);
        // hidden is stored comma-joined, and splitCsv splits it again on the next start.
        privacyTable.put(Row.of(key)
                .with("private", value.isPrivate())
                .with("hidden", String.join(",", value.hidden())));
    }

    @Override
    public Map<String, Map<String, Long>> fullStats(UUID player) {
        // Reads the file on demand rather than from the cache, applies the same adjustments as
        // rebuildCache, then groups the result with StatsCalc.categories.
        Path file = statsDir().resolve(player + ".json");
        // Returns null both for a player without a stats file and for an unreadable one.
        if (!Files.isRegularFile(file)) return null;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            return StatsCalc.categories(adjust(player.toString(), root, activeBaseline()));
        } catch (Exception e) {
            ctx().logger().warning("Stats-Datei nicht lesbar: " + file.getFileName());
            return null;
        }
    }

    // --- Helfer -----------------------------------------------------------

    private static List<String> splitCsv(String csv) {
        // A blank string gives an empty list, because splitting an empty string would yield one
        // empty element. Names not in PrivacyRules.SECTIONS are dropped.
        if (csv.isBlank()) return List.of();
        return Stream.of(csv.split(",")).filter(PrivacyRules.SECTIONS::contains).toList();
    }

    /** Eindeutige UUIDs (anders als die tolerante UUID.fromString). */
    private static UUID parseUuid(String s) {
        try {
            UUID u = UUID.fromString(s);
            // fromString accepts short groups such as "1-2-3-4-5", whose toString is
            // "00000001-0002-0003-0004-000000000005". The case-insensitive round-trip comparison
            // rejects such forms.
            return u.toString().equalsIgnoreCase(s) ? u : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Builds a complete new Snapshot and publishes it through the volatile field, so readers never
     * see one that is half built.
     */
    private void updateSnapshot() {
        List<StatsData.OnlineP> online = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            UUID u = p.getUniqueId();
            // The Bedrock flag comes from the UUID prefix; the device is null if it was never
            // detected.
            online.add(new StatsData.OnlineP(u.toString(), p.getName(),
                    isBedrock(u), devices.get(u)));
        }
        // TPS is capped at 20 and rounded to two decimals, so 19.876 becomes 19.88 and 21.3
        // becomes 20.0.
        double tps = Math.round(Math.min(20, Bukkit.getTPS()[0]) * 100) / 100.0;
        snapshot = new StatsData.Snapshot(online.size(), Bukkit.getMaxPlayers(), tps,
                Bukkit.getMinecraftVersion(), online);
    }

    // --- Stats lesen -----------------------------------------------------

    private volatile String lastStatsInfo = "";
    /**
     * Set once the warning has been logged, so it appears only once for this instance.
     */
    private volatile boolean warnedNoStats;
    /**
     * Holds the last folder found; null forces a new search.
     */
    private volatile Path statsDir;

    /** Gemerkter stats-Ordner, sonst neu suchen. */
    private Path statsDir() {
        // When nothing is cached, it searches. A search that finds nothing returns a default path
        // without caching it, so the next call searches again.
        Path dir = statsDir;
        return dir != null ? dir : locateStatsDir();
    }

    /**
     * Findet den Ordner mit den Stats-Dateien. Gesucht wird unter dem
     * Level-Ordner, dem Ordner der ersten Welt samt bis zu drei Ebenen darüber
     * und unter den Standardnamen; bevorzugt wird ein Ordner mit .json-Dateien.
     * Mit stats.folder (config.yml) lässt sich der Ordner fest vorgeben.
     */
    private Path locateStatsDir() {
        // A configured folder wins and is cached without checking that it exists. A relative path
        // is resolved against the world container.
        String forced = ctx().config().getString("stats.folder", "").trim();
        if (!forced.isEmpty()) {
            Path p = Path.of(forced);
            if (!p.isAbsolute()) p = Bukkit.getWorldContainer().toPath().resolve(p);
            return statsDir = p.normalize();
        }

        // Kandidaten-Welt-Ordner, wo ein "players/stats" stehen müsste.
        List<Path> roots = new ArrayList<>();
        try {
            // The level directory comes first; the catch covers server APIs that lack this method.
            Path level = Bukkit.getServer().getLevelDirectory();           // "world"
            roots.add(level.toAbsolutePath().normalize());
        } catch (Throwable ignored) { }                                    // API-Version ohne Methode
        if (!Bukkit.getWorlds().isEmpty()) {
            World w = Bukkit.getWorlds().get(0);
            Path wf = w.getWorldFolder().toPath().toAbsolutePath().normalize();
            Path p = wf;
            // A world folder /a/b/world gives the candidates /a/b/world, /a/b, /a and /, stopping
            // early at the filesystem root. Each is added only once.
            for (int i = 0; p != null && i < 4; i++, p = p.getParent())    // Welt-Ordner und bis zu 3 Ebenen darüber
                if (!roots.contains(p)) roots.add(p);
            // The world container joined with the first world's name, and below with "world", may
            // repeat earlier candidates; the search simply checks them again.
            roots.add(Bukkit.getWorldContainer().toPath().toAbsolutePath().resolve(w.getName()).normalize());
        }
        roots.add(Bukkit.getWorldContainer().toPath().toAbsolutePath().resolve("world").normalize());

        Path nonEmpty = null;
        for (Path root : roots) {
            // For each root, players/stats is checked before stats.
            for (Path dir : List.of(root.resolve("players").resolve("stats"), root.resolve("stats"))) {
                if (!Files.isDirectory(dir)) continue;
                // The first existing folder is kept as a fallback, even when it holds no .json
                // files.
                if (nonEmpty == null) nonEmpty = dir;              // vorhanden genügt im Zweifel
                try (var s = Files.list(dir)) {
                    // The first folder that contains a .json file is cached and returned at once.
                    if (s.anyMatch(f -> f.getFileName().toString().endsWith(".json"))) {
                        return statsDir = dir;
                    }
                } catch (IOException ignored) { }
            }
        }
        // Without any folder that holds .json files, the first existing one is cached.
        if (nonEmpty != null) return statsDir = nonEmpty;
        if (!warnedNoStats) {
            ctx().logger().warning("Kein stats-Ordner gefunden (gesucht unter " + roots
                    + "). Pfad mit stats.folder in der Config angeben.");
            warnedNoStats = true;
        }
        // This fallback is used only when no candidate exists, and it is not cached.
        return roots.isEmpty() ? Path.of("world", "players", "stats")
                : roots.get(0).resolve("players").resolve("stats");
    }

    private void rebuildCache() {
        Path dir = statsDir();
        // A missing cached folder, for example after it was moved, triggers a new search.
        if (statsDir == null || !Files.isDirectory(dir)) dir = locateStatsDir();   // nach Verschieben neu suchen
        // Block-Erkennung gecacht (sonst pro Eintrag teurer Bukkit-Registry-Zugriff).
        var blockCache = new ConcurrentHashMap<String, Boolean>();
        // Material lookups are remembered for the length of one rebuild; unknown names count as
        // non-blocks.
        java.util.function.Predicate<String> isBlock = name ->
                blockCache.computeIfAbsent(name, n -> {
                    Material m = Material.matchMaterial(n);
                    return m != null && m.isBlock();
                });
        List<PlayerRec> next = new ArrayList<>();
        // Read once, so every file in this pass uses the same baseline.
        Baseline baseline = activeBaseline();
        if (Files.isDirectory(dir)) {
            try (var files = Files.list(dir)) {
                for (Path f : (Iterable<Path>) files
                        .filter(p -> p.toString().endsWith(".json") && !p.getFileName().toString().startsWith("._"))::iterator) {
                    try (Reader reader = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                        String name = f.getFileName().toString();
                        // The name without ".json" must parse as a UUID; otherwise the exception
                        // skips the file.
                        UUID uuid = UUID.fromString(name.substring(0, name.length() - 5));   // ".json"
                        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                        // The adjustment comes before the computation, so totals and custom stats
                        // exclude reset values and values from before the cut-off.
                        root = adjust(uuid.toString(), root, baseline);   // minus Reset/Startwerte
                        // First-played and last-seen come from Bukkit's offline player data; the
                        // name may be null.
                        OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
                        long first = op.getFirstPlayed();
                        long last = op.getLastSeen();
                        // Online is false and the device is null here; players() fills both in for
                        // each request.
                        next.add(new PlayerRec(uuid.toString(), op.getName(), first, last,
                                false, isBedrock(uuid), null,
                                StatsCalc.compute(root, isBlock),
                                new LinkedHashMap<>(StatsCalc.custom(root))));
                    } catch (Exception e) {
                        ctx().logger().warning("Stats-Datei uebersprungen: " + f.getFileName() +
                                " (" + e.getClass().getSimpleName() + ")");
                    }
                }
            } catch (IOException e) {
                ctx().logger().warning("stats-Ordner nicht lesbar: " + e);
            }
        }
        // The new list replaces the old one in a single assignment. If the folder is missing, the
        // list is empty.
        cache = next;
        String info = next.size() + " Spieler aus " + dir;
        // Info is logged only on the first rebuild or when no players were found. Other changes
        // just update the remembered text.
        if (!info.equals(lastStatsInfo)) {
            if (lastStatsInfo.isEmpty() || next.isEmpty()) ctx().logger().info("Statistiken: " + info);
            lastStatsInfo = info;
        }
    }
}
