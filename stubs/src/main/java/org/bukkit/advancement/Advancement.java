/* Stand-in for Paper's org.bukkit.advancement.Advancement. */
package org.bukkit.advancement;

public interface Advancement {
}
