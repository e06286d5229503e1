// Stand-in for org.bukkit.plugin.RegisteredServiceProvider: one plugin's provider of a service.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
    private final T provider;
    private final Plugin plugin;

    RegisteredServiceProvider(T provider, Plugin plugin) {
        this.provider = provider;
        this.plugin = plugin;
    }

    public T getProvider() {
        return provider;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
