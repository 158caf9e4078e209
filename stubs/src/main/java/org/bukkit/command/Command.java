/* Stand-in for Paper's org.bukkit.command.Command: the command a line was sent to. */
package org.bukkit.command;

public class Command {
}
