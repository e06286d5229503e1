// Stand-in for org.bukkit.configuration.InvalidConfigurationException.
package org.bukkit.configuration;

/**
 * Bukkit's exception also has constructors taking a cause.
 */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }
}
