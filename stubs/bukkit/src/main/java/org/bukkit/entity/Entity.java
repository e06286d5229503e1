// Stand-in for org.bukkit.entity.Entity: something with an id and a place, until it is removed.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public abstract class Entity {
    private final UUID id;
    private volatile Location location;
    private volatile boolean valid = true;

    protected Entity(UUID id, Location location) {
        this.id = id;
        this.location = location;
    }

    public UUID getUniqueId() {
        return id;
    }

    public Location getLocation() {
        return location.clone();
    }

    public void teleport(Location to) {
        location = to.clone();
    }

    public boolean isValid() {
        return valid;
    }

    public void remove() {
        valid = false;
    }
}
