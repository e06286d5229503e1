// Stand-in for org.bukkit.event.weather.LightningStrikeEvent: a bolt is about to strike.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.entity.LightningStrike;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Bukkit's extends WeatherEvent, which supplies getWorld.
 */
public class LightningStrikeEvent extends Event implements Cancellable {
    private final World world;
    private final LightningStrike bolt;
    private boolean cancelled;

    public LightningStrikeEvent(World world, LightningStrike bolt) {
        this.world = world;
        this.bolt = bolt;
    }

    public World getWorld() {
        return world;
    }

    public LightningStrike getLightning() {
        return bolt;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
