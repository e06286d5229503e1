// Stand-in for org.bukkit.plugin.PluginManager: loads and enables the plugins, and calls their
// event handlers.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Bukkit's PluginManager is an interface, not a class, and has no loadAndEnable or disableAll.
 */
public class PluginManager {
    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    private static final class Handler {
        final Plugin plugin;
        final Listener listener;
        final Method method;
        final EventHandler how;

        Handler(Plugin plugin, Listener listener, Method method) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.how = method.getAnnotation(EventHandler.class);
        }
    }

    public PluginManager(Server server) {
        this.server = server;
    }

    /**
     * Reads each file's plugin.yml, then loads and enables the plugins, each after the ones its
     * softdepend names.
     */
    public void loadAndEnable(List<File> files) {
        Map<String, File> pending = new LinkedHashMap<>();
        Map<String, YamlConfiguration> described = new LinkedHashMap<>();
        for (File file : files) {
            try {
                YamlConfiguration description = JavaPluginLoader.describe(file);
                pending.put(description.getString("name"), file);
                described.put(description.getString("name"), description);
            } catch (Exception e) {
                server.log("ERROR", "Could not load '" + file + "': " + e);
            }
        }
        // Only softdepend orders the plugins here; unlike Bukkit, depend and loadbefore in
        // plugin.yml are not read.
        while (!pending.isEmpty()) {
            String next = null;
            for (String name : pending.keySet()) {
                boolean ready = true;
                for (String before : described.get(name).getStringList("softdepend")) {
                    ready &= !pending.containsKey(before) || before.equals(name);
                }
                if (ready) {
                    next = name;
                    break;
                }
            }
            // A softdepend cycle loads in file order.
            String name = next != null ? next : pending.keySet().iterator().next();
            try {
                JavaPlugin plugin = JavaPluginLoader.load(server, pending.remove(name), described.get(name));
                plugins.add(plugin);
                server.log("INFO", "[" + name + "] Enabling " + name + " v" + described.get(name).getString("version"));
                JavaPluginLoader.enable(plugin);
            } catch (Throwable e) {
                server.log("ERROR", "Error occurred while enabling " + name + ": " + e);
                e.printStackTrace();
            }
        }
    }

    public void disableAll() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            JavaPlugin plugin = plugins.get(i);
            server.log("INFO", "[" + plugin.getName() + "] Disabling " + plugin.getName());
            JavaPluginLoader.disable(plugin);
            synchronized (handlers) {
                handlers.removeIf(h -> h.plugin == plugin);
            }
            server.getScheduler().cancelTasks(plugin);
            server.getServicesManager().unregisterAll(plugin);
        }
    }

    /** Every @EventHandler method of the listener, whatever its access. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only declared methods are scanned; Bukkit also takes public inherited ones.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                synchronized (handlers) {
                    handlers.add(new Handler(plugin, listener, method));
                }
            }
        }
    }

    /** The handlers of the event, LOWEST first and MONITOR last; ignoreCancelled ones skip a cancelled event. */
    public void callEvent(Event event) {
        // Unlike Bukkit, nothing checks that an event's sync or async kind matches the calling
        // thread.
        List<Handler> matching = new ArrayList<>();
        synchronized (handlers) {
            for (Handler h : handlers) {
                if (h.method.getParameterTypes()[0].isInstance(event)) {
                    matching.add(h);
                }
            }
        }
        matching.sort(Comparator.comparing(h -> h.how.priority()));
        for (Handler h : matching) {
            if (h.how.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                server.log("ERROR", "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + h.plugin.getName() + ": " + cause);
                cause.printStackTrace();
            }
        }
    }
}
