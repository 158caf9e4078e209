/*
 * Stand-in for Paper's org.bukkit.Bukkit: static access to the one running Server, which the
 * stand-in host sets. Only the members the addon calls.
 */
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.bukkit.advancement.Advancement;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Bukkit {
    private static Server server;

    private Bukkit() { }

    public static void setServer(Server s) { server = s; }
    public static Server getServer() { return server; }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static void savePlayers() { server.savePlayers(); }
    public static double[] getTPS() { return server.getTPS(); }
    public static int getMaxPlayers() { return server.getMaxPlayers(); }
    public static String getMinecraftVersion() { return server.getMinecraftVersion(); }
    public static File getWorldContainer() { return server.getWorldContainer(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static OfflinePlayer getOfflinePlayer(UUID uuid) { return server.getOfflinePlayer(uuid); }
    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return server.getOfflinePlayerIfCached(name); }
    public static Player getPlayer(UUID uuid) { return server.getPlayer(uuid); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }
    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static Iterator<Advancement> advancementIterator() { return server.advancementIterator(); }
}
