// Stand-in for org.bukkit.plugin.ServicesManager: services that plugins provide to each other.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServicesManager {
    private final Map<Class<?>, RegisteredServiceProvider<?>> providers = new LinkedHashMap<>();

    /** The latest registration of a service wins. */
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin) {
        providers.put(service, new RegisteredServiceProvider<>(provider, plugin));
    }

    public synchronized Collection<Class<?>> getKnownServices() {
        return new ArrayList<>(providers.keySet());
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) providers.get(service);
    }

    /** A disabled plugin's services go with it. */
    synchronized void unregisterAll(Plugin plugin) {
        providers.values().removeIf(r -> r.getPlugin() == plugin);
    }
}
