// Stand-in for org.bukkit.entity.LightningStrike: a bolt, real or effect-only.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class LightningStrike extends Entity {
    private final boolean effect;

    public LightningStrike(Location at, boolean effect) {
        super(UUID.randomUUID(), at);
        this.effect = effect;
    }

    public boolean isEffect() {
        return effect;
    }
}
