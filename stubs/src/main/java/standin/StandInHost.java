/*
 * Stand-in host: plays the part of the Paper server and of the host plugin for one addon, and no
 * more. It is started with a server folder (world/stats/*.json, world/advancements/*.json,
 * usercache.json) and the addon's jar, hands the addon its context and enables it. Then it takes
 * console lines from standard input:
 *   /<command> args                        as the console
 *   as <player> /<command> args            as an online player
 *   tab [as <player>] /<command> args      prints the completions
 *   join <name> <uuid> [op] [<device OS>]  a player joins; Floodgate reports the device of a
 *                                          Bedrock uuid (00000000-0000-0000-0009-...)
 *   quit <name>                            the player leaves
 *   stop                                   disables the addon and ends
 * Every message a sender gets is printed as plain text after the receiver's name. Timers and
 * runSync run on one main thread (a tick is 50 ms), runAsync on a pool.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.galvedor.api.AddonContext;
import de.galvedor.api.AwdAddon;
import de.galvedor.api.Row;
import de.galvedor.api.Table;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

public final class StandInHost implements Server, AutoCloseable {
    private static final String ADDON = "awd-stats";

    private final Path dir;
    private final long tickMs;
    private final PrintStream out;
    private final ScheduledExecutorService main =
            Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final List<ScheduledFuture<?>> timers = new ArrayList<>();
    private final Map<UUID, StandInPlayer> online = new ConcurrentHashMap<>();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    /** uuid -> {erstes Mal gesehen, zuletzt gesehen}. */
    private final Map<UUID, long[]> seen = new ConcurrentHashMap<>();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Map<String, Cmd> commands = new ConcurrentHashMap<>();
    private final List<EventCall> handlers = new ArrayList<>();
    private final FileConfiguration config = new FileConfiguration();
    private final Logger logger = Logger.getAnonymousLogger();
    private final CommandSender console = new Sender("CONSOLE");
    private final World world = new World() {
        @Override public File getWorldFolder() { return getLevelDirectory().toFile(); }
        @Override public String getName() { return "world"; }
    };
    private AwdAddon addon;

    private record Cmd(String name, String permission, CommandExecutor executor) { }
    private record EventCall(Listener listener, Method method, EventPriority priority) { }
    private record Adv(String key) implements Advancement { }

    public StandInHost(Path dir, long tickMs, PrintStream out) throws IOException {
        this.dir = dir.toAbsolutePath();
        this.tickMs = tickMs;
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { out.println("[" + ADDON + "] " + r.getLevel() + ": " + r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        Path cache = this.dir.resolve("usercache.json");
        if (Files.isRegularFile(cache)) {
            for (var e : JsonParser.parseString(Files.readString(cache)).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                names.put(UUID.fromString(o.get("uuid").getAsString()), o.get("name").getAsString());
            }
        }
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Aufruf: java -jar awd-standin-1.0.jar <server-ordner> <addon.jar> [addon-klasse]");
            System.exit(2);
        }
        ClassLoader loader = new URLClassLoader(new URL[] { Path.of(args[1]).toUri().toURL() },
                StandInHost.class.getClassLoader());
        String cls = args.length > 2 ? args[2] : "de.galvedor.stats.StatsAddon";
        AwdAddon addon = (AwdAddon) loader.loadClass(cls).getDeclaredConstructor().newInstance();
        try (StandInHost host = new StandInHost(Path.of(args[0]), 50, System.out)) {
            if (!host.enable(addon)) return;
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) host.line(line);
        }
    }

    // --- Addon ---------------------------------------------------------------

    private File dataFolder() {
        return dir.resolve("plugins").resolve("awd").resolve("addons").resolve(ADDON).toFile();
    }

    /** Aktiviert das Addon auf dem Hauptthread; false, wenn onEnable scheitert. */
    public boolean enable(AwdAddon a) {
        return onMain(() -> {
            addon = a;
            try {
                Path cfg = dataFolder().toPath().resolve("config.yml");
                Files.createDirectories(cfg.getParent());
                if (!Files.exists(cfg)) {
                    try (InputStream in = a.getClass().getResourceAsStream("/config.yml")) {
                        if (in != null) Files.copy(in, cfg);
                    }
                }
                config.loadFromString(Files.exists(cfg) ? Files.readString(cfg) : "");
                a.init(new Context());
                a.onEnable();
                out.println("Addon " + ADDON + " aktiviert.");
                return true;
            } catch (Exception e) {
                out.println("Addon " + ADDON + " konnte nicht aktiviert werden: " + e.getMessage());
                disableNow();
                return false;
            }
        });
    }

    public void disable() {
        onMain(() -> { disableNow(); return null; });
    }

    private void disableNow() {
        if (addon == null) return;
        timers.forEach(t -> t.cancel(false));
        timers.clear();
        addon.onDisable();
        addon = null;
        out.println("Addon " + ADDON + " deaktiviert.");
    }

    @Override
    public void close() throws InterruptedException {
        disable();
        main.shutdownNow();
        async.shutdownNow();
        async.awaitTermination(5, TimeUnit.SECONDS);
    }

    private <T> T onMain(Callable<T> task) {
        try {
            return main.submit(task).get();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                out.println("Fehler in einer Aufgabe von " + ADDON + ": " + t);
            }
        };
    }

    private final class Context implements AddonContext {
        private final Map<String, FileTable> tables = new ConcurrentHashMap<>();

        @Override public FileConfiguration config() { return config; }

        @Override public void saveConfig() {
            try {
                Files.writeString(dataFolder().toPath().resolve("config.yml"), config.saveToString());
            } catch (IOException e) {
                logger.warning("config.yml nicht gespeichert: " + e);
            }
        }

        @Override public Logger logger() { return logger; }
        @Override public File dataFolder() { return StandInHost.this.dataFolder(); }

        @Override public Table table(String name) {
            return tables.computeIfAbsent(name, n -> new FileTable(dir.resolve("plugins").resolve("awd")
                    .resolve("tables").resolve(ADDON + "." + n + ".dat")));
        }

        @Override public void registerListener(Listener listener) {
            // Only public methods, inherited ones included, are scanned, so a non-public
            // @EventHandler method is never called; Bukkit also registers the listener class's own
            // non-public handler methods.
            for (Method m : listener.getClass().getMethods()) {
                EventHandler h = m.getAnnotation(EventHandler.class);
                if (h != null && m.getParameterCount() == 1) handlers.add(new EventCall(listener, m, h.priority()));
            }
            handlers.sort(Comparator.comparing(EventCall::priority));
        }

        @Override public void registerPermission(String name, boolean byDefault) { permissions.put(name, byDefault); }

        @Override public void registerCommand(String name, String permission, CommandExecutor executor, String... aliases) {
            Cmd cmd = new Cmd(name, permission, executor);
            commands.put(name.toLowerCase(Locale.ROOT), cmd);
            for (String alias : aliases) commands.put(alias.toLowerCase(Locale.ROOT), cmd);
        }

        @Override public void runTimer(long delayTicks, long periodTicks, Runnable task) {
            timers.add(main.scheduleAtFixedRate(guard(task), delayTicks * tickMs, periodTicks * tickMs, TimeUnit.MILLISECONDS));
        }

        @Override public void runAsync(Runnable task) { async.execute(guard(task)); }
        @Override public void runSync(Runnable task) { main.execute(guard(task)); }
    }

    /** Zeilen einer Addon-Tabelle, nach jeder Aenderung ganz in eine Datei geschrieben. */
    private static final class FileTable implements Table {
        private final Path file;
        private final Map<String, Row> rows = new LinkedHashMap<>();

        @SuppressWarnings("unchecked")
        FileTable(Path file) {
            this.file = file;
            if (Files.isRegularFile(file)) {
                try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file))) {
                    for (Row r : (List<Row>) in.readObject()) rows.put(r.key(), r);
                } catch (IOException | ClassNotFoundException e) {
                    throw new IllegalStateException("Tabelle " + file + " nicht lesbar", e);
                }
            }
        }

        @Override public synchronized CompletableFuture<List<Row>> all() {
            return CompletableFuture.completedFuture(List.copyOf(rows.values()));
        }

        @Override public synchronized void put(Row row) { rows.put(row.key(), row); write(); }
        @Override public synchronized void delete(String key) { if (rows.remove(key) != null) write(); }

        private void write() {
            try {
                Files.createDirectories(file.getParent());
                try (ObjectOutputStream o = new ObjectOutputStream(Files.newOutputStream(file))) {
                    o.writeObject(new ArrayList<>(rows.values()));
                }
            } catch (IOException e) {
                throw new IllegalStateException("Tabelle " + file + " nicht geschrieben", e);
            }
        }
    }

    // --- Konsole -------------------------------------------------------------

    /** Eine Konsolenzeile, auf dem Hauptthread ausgefuehrt. */
    public void line(String raw) {
        onMain(() -> {
            try {
                handle(raw.stripLeading());
            } catch (RuntimeException e) {
                out.println("Fehler: " + e);
            }
            return null;
        });
    }

    private void handle(String line) {
        boolean tab = line.startsWith("tab ");
        if (tab) line = line.substring(4).stripLeading();
        CommandSender sender = console;
        if (line.startsWith("as ")) {
            String[] p = line.split(" ", 3);
            sender = byName(p[1]);
            if (sender == null) {
                out.println(p[1] + " ist nicht online.");
                return;
            }
            line = p.length > 2 ? p[2].stripLeading() : "";
        }
        if (line.startsWith("/")) {
            if (tab) out.println("Tab: " + String.join(", ", complete(sender, line.substring(1))));
            else if (!dispatchCommand(sender, line.substring(1))) out.println("Unbekannter Befehl: " + line);
            return;
        }
        String[] w = line.strip().split("\\s+");
        if (w[0].equals("join") && w.length >= 3) join(w);
        else if (w[0].equals("quit") && w.length == 2) quit(w[1]);
        else if (!line.isBlank()) out.println("Unbekannte Eingabe: " + line);
    }

    private List<String> complete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        Cmd cmd = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (cmd == null || !(cmd.executor() instanceof TabCompleter tc)
                || (cmd.permission() != null && !sender.hasPermission(cmd.permission()))) return List.of();
        return tc.onTabComplete(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void join(String[] w) {
        UUID uuid = UUID.fromString(w[2]);
        boolean op = false;
        String os = null;
        for (int i = 3; i < w.length; i++) {
            if (w[i].equals("op")) op = true;
            else os = w[i].toUpperCase(Locale.ROOT);
        }
        if (os != null && uuid.toString().startsWith("00000000-0000-0000-0009-"))
            FloodgateApi.getInstance().addPlayer(uuid, FloodgatePlayer.DeviceOs.valueOf(os));
        StandInPlayer p = new StandInPlayer(w[1], uuid, op);
        names.put(uuid, w[1]);
        long now = System.currentTimeMillis();
        seen.compute(uuid, (k, v) -> new long[] { v == null ? now : v[0], now });
        online.put(uuid, p);
        fire(new PlayerJoinEvent(p));
        out.println(w[1] + " ist beigetreten.");
    }

    private void quit(String name) {
        StandInPlayer p = byName(name);
        if (p == null) {
            out.println(name + " ist nicht online.");
            return;
        }
        fire(new PlayerQuitEvent(p));
        p.saveData();
        online.remove(p.uuid);
        seen.get(p.uuid)[1] = System.currentTimeMillis();
        out.println(name + " hat den Server verlassen.");
    }

    private StandInPlayer byName(String name) {
        return online.values().stream().filter(p -> p.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private void fire(Object event) {
        for (EventCall h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                out.println("Fehler in " + h.method().getName() + ": " + (e.getCause() != null ? e.getCause() : e));
            }
        }
    }

    // --- Server --------------------------------------------------------------

    @Override public Path getLevelDirectory() { return dir.resolve("world"); }
    /**
     * Returns a copy taken at call time, whereas Paper returns a live unmodifiable view of the
     * online players.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    /**
     * saveData here writes only each online player's advancement JSON, whereas Paper also writes
     * player data and statistics.
     */
    @Override public void savePlayers() { online.values().forEach(StandInPlayer::saveData); }
    /**
     * Fixed at 20 for all three averages, whereas Paper reports measured ticks per second over the
     * last 1, 5 and 15 minutes.
     */
    @Override public double[] getTPS() { return new double[] { 20, 20, 20 }; }
    /**
     * Fixed at 20, whereas Paper takes the limit from its server settings.
     */
    @Override public int getMaxPlayers() { return 20; }
    /**
     * A fixed string, whereas Paper reports the version it is running.
     */
    @Override public String getMinecraftVersion() { return "1.21.4"; }
    @Override public File getWorldContainer() { return dir.toFile(); }
    /**
     * Only the one world named world, whereas Paper lists every loaded world.
     */
    @Override public List<World> getWorlds() { return List.of(world); }
    @Override public Player getPlayer(UUID uuid) { return online.get(uuid); }
    @Override public CommandSender getConsoleSender() { return console; }

    @Override public OfflinePlayer getOfflinePlayer(UUID uuid) {
        StandInPlayer p = online.get(uuid);
        return p != null ? p : new Offline(uuid);
    }

    @Override public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return names.entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(name)).findFirst()
                .map(e -> getOfflinePlayer(e.getKey())).orElse(null);
    }

    /**
     * Only commands registered through the addon context are known here, whereas Paper dispatches
     * to every server and plugin command.
     */
    @Override public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.strip().split("\\s+");
        Cmd cmd = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (cmd == null) return false;
        if (cmd.permission() != null && !sender.hasPermission(cmd.permission())) {
            sender.sendMessage("Dafür fehlt dir die Berechtigung " + cmd.permission() + ".");
            return true;
        }
        cmd.executor().onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** Alle Advancements, die die Dateien unter world/advancements und die Online-Spieler nennen. */
    @Override public Iterator<Advancement> advancementIterator() {
        Set<String> keys = new LinkedHashSet<>();
        try (Stream<Path> files = Files.list(getLevelDirectory().resolve("advancements"))) {
            files.filter(f -> f.toString().endsWith(".json")).forEach(f -> keys.addAll(readJson(f).keySet()));
        } catch (IOException ignored) { }
        online.values().forEach(p -> keys.addAll(p.progress.keySet()));
        keys.remove("DataVersion");
        return keys.stream().<Advancement>map(Adv::new).iterator();
    }

    private static JsonObject readJson(Path file) {
        try {
            return Files.isRegularFile(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
        } catch (IOException | RuntimeException e) {
            return new JsonObject();
        }
    }

    private class Sender implements CommandSender {
        final String name;

        Sender(String name) { this.name = name; }

        @Override public void sendMessage(String message) { out.println(name + ": " + message.replaceAll("§.", "")); }
        @Override public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }
        /** Die Konsole darf alles. */
        @Override public boolean hasPermission(String perm) { return true; }
        @Override public String getName() { return name; }
    }

    private final class StandInPlayer extends Sender implements Player {
        final UUID uuid;
        final boolean op;
        final Path advancementsFile;
        final JsonObject progress;

        StandInPlayer(String name, UUID uuid, boolean op) {
            super(name);
            this.uuid = uuid;
            this.op = op;
            this.advancementsFile = getLevelDirectory().resolve("advancements").resolve(uuid + ".json");
            this.progress = readJson(advancementsFile);
        }

        /** Operatoren duerfen alles, sonst gilt der Standard der registrierten Berechtigung. */
        @Override public boolean hasPermission(String perm) { return op || permissions.getOrDefault(perm, false); }
        @Override public UUID getUniqueId() { return uuid; }
        /**
         * Both times come only from joins and quits handled in this run, whereas Paper keeps
         * first-played and last-seen in saved player data across restarts.
         */
        @Override public long getFirstPlayed() { return seen.get(uuid)[0]; }
        @Override public long getLastSeen() { return seen.get(uuid)[1]; }

        @Override public void saveData() {
            if (progress.size() == 0 && !Files.exists(advancementsFile)) return;
            try {
                Files.createDirectories(advancementsFile.getParent());
                Files.writeString(advancementsFile, progress.toString());
            } catch (IOException e) {
                out.println("Fortschritt von " + name + " nicht gespeichert: " + e);
            }
        }

        @Override public AdvancementProgress getAdvancementProgress(Advancement advancement) {
            String key = ((Adv) advancement).key();
            return new AdvancementProgress() {
                private JsonObject criteria() {
                    return progress.has(key) && progress.getAsJsonObject(key).has("criteria")
                            ? progress.getAsJsonObject(key).getAsJsonObject("criteria") : new JsonObject();
                }

                @Override public Collection<String> getAwardedCriteria() { return Set.copyOf(criteria().keySet()); }

                @Override public boolean revokeCriteria(String criterion) {
                    if (criteria().remove(criterion) == null) return false;
                    progress.getAsJsonObject(key).addProperty("done", false);
                    return true;
                }
            };
        }
    }

    private final class Offline implements OfflinePlayer {
        private final UUID uuid;

        Offline(UUID uuid) { this.uuid = uuid; }

        @Override public UUID getUniqueId() { return uuid; }
        @Override public String getName() { return names.get(uuid); }
        @Override public long getFirstPlayed() { return seen.getOrDefault(uuid, new long[2])[0]; }
        @Override public long getLastSeen() { return seen.getOrDefault(uuid, new long[2])[1]; }
    }
}
