/* Stand-in for Paper's org.bukkit.entity.Player: an online player. */
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender, OfflinePlayer {
    void saveData();
    AdvancementProgress getAdvancementProgress(Advancement advancement);
}
