// Stand-in for org.bukkit.World: a named world of the stand-in server, with its players and bolts.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.event.weather.LightningStrikeEvent;

public class World {
    /** How long a bolt exists, in ticks, before isValid() turns false. */
    static final long BOLT_TICKS = 20;

    private final Server server;
    private final String name;

    World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The bottom of the world, as in 1.18 and newer. */
    public int getMinHeight() {
        return -64;
    }

    public List<Player> getPlayers() {
        List<Player> here = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) {
            if (p.getLocation().getWorld() == this) {
                here.add(p);
            }
        }
        return here;
    }

    /**
     * An effect-only bolt: LightningStrikeEvent fires first, then every player of the world who
     * does not hide it sees it. A cancelled event strikes nothing.
     */
    public LightningStrike strikeLightningEffect(Location at) {
        LightningStrike bolt = new LightningStrike(at.clone(), true);
        LightningStrikeEvent event = new LightningStrikeEvent(this, bolt);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            bolt.remove();
            return bolt;
        }
        for (Player p : getPlayers()) {
            if (p.canSee(bolt)) {
                server.print("[to " + p.getName() + "] bolt " + name + " "
                        + at.getX() + " " + at.getY() + " " + at.getZ());
            }
        }
        server.getScheduler().runTaskLater(null, bolt::remove, BOLT_TICKS);
        return bolt;
    }
}
