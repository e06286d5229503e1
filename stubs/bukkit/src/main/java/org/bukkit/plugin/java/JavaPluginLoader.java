// Stand-in for org.bukkit.plugin.java.JavaPluginLoader: makes a plugin from its jar and plugin.yml,
// in a class loader of its own.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    /** The plugin.yml of a jar or class folder. */
    public static YamlConfiguration describe(File file) throws IOException, InvalidConfigurationException {
        try (URLClassLoader jar = new URLClassLoader(new URL[] { file.toURI().toURL() }, null)) {
            URL url = jar.findResource("plugin.yml");
            if (url == null) {
                throw new IOException("it has no plugin.yml");
            }
            YamlConfiguration description = new YamlConfiguration();
            try (InputStream in = url.openStream()) {
                description.loadFromString(new String(readAll(in), StandardCharsets.UTF_8));
            }
            return description;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            all.write(buf, 0, n);
        }
        return all.toByteArray();
    }

    /** The plugin's main class made, with its commands and permissions declared to the server. */
    public static JavaPlugin load(Server server, File file, YamlConfiguration description) throws Exception {
        // Unlike Bukkit, a plugin.yml that lacks a name, main or version is not rejected here.
        String name = description.getString("name");
        // Unlike Bukkit, classes from other plugins' jars cannot be loaded through this loader.
        URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, Server.class.getClassLoader());
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                Level l = record.getLevel();
                // Bukkit's plugin logger would use a plugin.yml prefix in place of the name, and a
                // record's parameters and exception are not printed here.
                server.log(l == Level.SEVERE ? "ERROR" : l == Level.WARNING ? "WARN" : l.getName(),
                        "[" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(server, file, loader, name, logger);
        Object commands = description.values().get("commands");
        if (commands instanceof Map) {
            for (Map.Entry<?, ?> c : ((Map<?, ?>) commands).entrySet()) {
                Map<?, ?> how = c.getValue() instanceof Map ? (Map<?, ?>) c.getValue() : java.util.Collections.emptyMap();
                server.register(new PluginCommand(String.valueOf(c.getKey()), plugin,
                        how.get("permission") == null ? null : String.valueOf(how.get("permission")),
                        how.get("usage") == null ? null : String.valueOf(how.get("usage"))));
            }
        }
        Object permissions = description.values().get("permissions");
        if (permissions instanceof Map) {
            for (Map.Entry<?, ?> p : ((Map<?, ?>) permissions).entrySet()) {
                Object def = p.getValue() instanceof Map ? ((Map<?, ?>) p.getValue()).get("default") : null;
                server.declarePermission(String.valueOf(p.getKey()), def == null ? "op" : String.valueOf(def));
            }
        }
        return plugin;
    }

    /** onEnable; a plugin that throws there is disabled again. */
    public static void enable(JavaPlugin plugin) {
        plugin.setEnabled(true);
        // This catches less than Bukkit, which catches any Throwable from onEnable.
        try {
            plugin.onEnable();
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().severe("Error occurred while enabling " + plugin.getName() + ": " + e);
            e.printStackTrace();
            plugin.setEnabled(false);
        }
    }

    public static void disable(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            // An exception from onDisable propagates and leaves the plugin enabled, whereas Bukkit
            // catches and logs it.
            plugin.onDisable();
            plugin.setEnabled(false);
        }
    }
}
