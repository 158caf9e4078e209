/* Stand-in for the host plugin's context of one addon: config, data, registrations, scheduler. */
package de.galvedor.api;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.Listener;

public interface AddonContext {
    FileConfiguration config();
    void saveConfig();
    Logger logger();
    File dataFolder();
    Table table(String name);
    void registerListener(Listener listener);
    void registerPermission(String name, boolean byDefault);
    /** Ein Executor, der auch TabCompleter ist, vervollstaendigt den Befehl. */
    void registerCommand(String name, String permission, CommandExecutor executor, String... aliases);
    void runTimer(long delayTicks, long periodTicks, Runnable task);
    void runAsync(Runnable task);
    void runSync(Runnable task);
}
