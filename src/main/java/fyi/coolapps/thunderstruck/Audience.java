package fyi.coolapps.thunderstruck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** Who a group of effects is visible, or audible, to. */
enum Audience {
    /** Every online player on the server, in any world. */
    ALL,
    /** Every player in the world the death happened in. */
    WORLD,
    /** Players within the profile's radius of the death. */
    RADIUS,
    /** Only the player who died. */
    PLAYER,
    /** No one. */
    NONE;

    /** Names accepted in the configuration: the constant names, plus English and Spanish aliases. */
    private static final Map<String, Audience> NAMES = new HashMap<>();

    static {
        // Constant names go in before the aliases, so an alias spelled like a constant name would
        // replace that constant's entry.
        for (Audience audience : values()) {
            NAMES.put(audience.name(), audience);
        }
        alias(ALL, "SERVER", "EVERYONE", "TRUE", "TODOS", "SERVIDOR");
        alias(WORLD, "MUNDO");
        alias(RADIUS, "NEARBY", "DISTANCE", "RANGE", "RADIO", "DISTANCIA", "CERCA");
        alias(PLAYER, "SELF", "VICTIM", "JUGADOR");
        alias(NONE, "NOBODY", "OFF", "FALSE", "NINGUNO", "NADIE");
    }

    private static void alias(Audience audience, String... names) {
        for (String name : names) {
            NAMES.put(name, audience);
        }
    }

    /** Reads an audience from a configuration value, or {@code null} if it does not name one. */
    static Audience parse(String raw) {
        if (raw == null) {
            return null;
        }
        // Trims, upper-cases and turns hyphens and spaces into underscores, so " nearby " and
        // "Nearby" both find RADIUS. A blank or unknown value gives null.
        return NAMES.get(raw.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_'));
    }

    /**
     * The players in this audience at the moment of the call.
     *
     * @param victim the player who died.
     * @param at     where they died.
     * @param radius the radius for the RADIUS audience, in blocks.
     */
    List<Player> select(Player victim, Location at, double radius) {
        World world = at.getWorld();
        switch (this) {
            case ALL:
                // Copied so the result is a snapshot taken at the moment of the call.
                return new ArrayList<>(Bukkit.getOnlinePlayers());
            case WORLD:
                return world == null ? Collections.emptyList() : new ArrayList<>(world.getPlayers());
            case PLAYER:
                // The victim may have left the server by the time this runs.
                return victim.isOnline() ? Collections.singletonList(victim) : Collections.emptyList();
            case NONE:
                return Collections.emptyList();
            case RADIUS:
            default:
                List<Player> near = new ArrayList<>();
                if (world == null) {
                    return near;
                }
                // Compares squared distances, so no square root is needed. A radius of 16 gives
                // max 256, and a negative radius acts like its positive value.
                double max = radius * radius;
                for (Player player : world.getPlayers()) {
                    if (player.getLocation().distanceSquared(at) <= max) {
                        near.add(player);
                    }
                }
                return near;
        }
    }

    /** A short label for the console: the RADIUS audience carries its number, the rest their name. */
    static String describe(Audience audience, double radius) {
        if (audience != RADIUS) {
            return audience.name();
        }
        // Whole radii print without decimals: 16.0 gives "RADIUS 16", while 7.5 stays "RADIUS
        // 7.5".
        return radius == Math.rint(radius) ? "RADIUS " + (long) radius : "RADIUS " + radius;
    }
}
