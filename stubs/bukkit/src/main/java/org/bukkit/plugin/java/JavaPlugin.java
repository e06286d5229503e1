// Stand-in for org.bukkit.plugin.java.JavaPlugin: a plugin's part of the server, for real: its
// folder plugins/<name>, its bundled files, its commands and its log.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File file;
    private URLClassLoader loader;
    private String name;
    private Logger logger;
    private volatile boolean enabled;

    final void init(Server server, File file, URLClassLoader loader, String name, Logger logger) {
        this.server = server;
        this.file = file;
        this.loader = loader;
        this.name = name;
        this.logger = logger;
    }

    /**
     * Only sets the flag, while Bukkit's setEnabled also runs onEnable or onDisable.
     */
    final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public Server getServer() {
        return server;
    }

    /** The plugin's jar (or class folder). */
    protected File getFile() {
        return file;
    }

    public File getDataFolder() {
        // Bukkit puts the data folder beside the plugin's jar, not always under the server's
        // plugins folder.
        return new File(new File(server.getFolder(), "plugins"), name);
    }

    /** A file bundled in the plugin's own jar, or null. */
    public InputStream getResource(String filename) {
        URL url = loader.findResource(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a bundled file into the data folder; an existing one stays unless replace. */
    public void saveResource(String path, boolean replace) {
        File out = new File(getDataFolder(), path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + file);
            }
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Bukkit logs a failed copy instead of throwing.
            throw new UncheckedIOException(e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(getDataFolder(), "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    /** A command of this plugin's plugin.yml, or null. */
    public PluginCommand getCommand(String command) {
        PluginCommand found = server.getPluginCommand(command);
        // Bukkit also lowercases the name and tries the "<plugin>:<name>" form.
        return found != null && found.getPlugin() == this ? found : null;
    }
}
