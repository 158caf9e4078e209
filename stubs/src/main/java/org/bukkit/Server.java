/* Stand-in for Paper's org.bukkit.Server: what Bukkit hands on, and the level directory. */
package org.bukkit;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.bukkit.advancement.Advancement;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public interface Server {
    Path getLevelDirectory();
    Collection<? extends Player> getOnlinePlayers();
    void savePlayers();
    double[] getTPS();
    int getMaxPlayers();
    String getMinecraftVersion();
    File getWorldContainer();
    List<World> getWorlds();
    OfflinePlayer getOfflinePlayer(UUID uuid);
    OfflinePlayer getOfflinePlayerIfCached(String name);
    Player getPlayer(UUID uuid);
    boolean dispatchCommand(CommandSender sender, String line);
    CommandSender getConsoleSender();
    Iterator<Advancement> advancementIterator();
}
