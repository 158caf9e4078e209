/* Stand-in for Paper's org.bukkit.advancement.AdvancementProgress: one player's progress on one advancement. */
package org.bukkit.advancement;

import java.util.Collection;

public interface AdvancementProgress {
    Collection<String> getAwardedCriteria();
    boolean revokeCriteria(String criterion);
}
