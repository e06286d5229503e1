// Stand-in for org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

import java.util.logging.Logger;

/**
 * Bukkit's Plugin declares many more methods.
 */
public interface Plugin {
    String getName();

    Logger getLogger();

    boolean isEnabled();
}
