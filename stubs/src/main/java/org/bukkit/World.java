/* Stand-in for Paper's org.bukkit.World. */
package org.bukkit;

import java.io.File;

public interface World {
    File getWorldFolder();
    String getName();
}
