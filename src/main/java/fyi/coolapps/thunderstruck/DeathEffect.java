package fyi.coolapps.thunderstruck;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.weather.LightningStrikeEvent;

/**
 * Plays the death effects: strikes an effect-only bolt, hides it from players outside the
 * lightning audience where the server allows it, and plays the configured sounds to the sound
 * audience.
 */
final class DeathEffect implements Listener {
    private final Thunderstruck plugin;
    /** The bolt currently being struck, so the lightning event handler can recognise it. */
    private Pending pending;
    /** Whether the warning about a bolt struck without an event has been logged. */
    private boolean warnedLate;
    /** Whether the warning about a failed hide has been logged. */
    private boolean warnedHide;

    /** State of one bolt while it is being struck. */
    private static final class Pending {
        final Location at;
        final List<Player> hideFrom;
        final Set<UUID> hidden = new HashSet<>();
        boolean seen;

        Pending(Location at, List<Player> hideFrom) {
            this.at = at;
            this.hideFrom = hideFrom;
        }
    }

    DeathEffect(Thunderstruck plugin) {
        this.plugin = plugin;
    }

    /** Allows the one-time warnings to be logged again. */
    void resetWarnings() {
        warnedLate = false;
        warnedHide = false;
    }

    /** Strikes the bolt and plays the sounds; a failed strike is logged and the sounds still play. */
    void play(Player victim, Location at, Profile profile) {
        try {
            strike(victim, at, profile);
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Could not strike the bolt at " + where(at) + ": " + e);
        }
        sound(victim, at, profile);
    }

    /** Strikes the bolt and hides it from players outside the lightning audience. */
    private void strike(Player victim, Location at, Profile profile) {
        if (profile.lightningAudience == Audience.NONE) {
            return;
        }
        World world = at.getWorld();
        if (world == null) {
            return;
        }
        // Keep the bolt from being struck below the bottom of the world.
        Location spot = at.clone();
        int bottom = Compat.minHeight(world);
        // For example, with a minimum height of -64, a death at Y -80 in the void strikes at Y
        // -64.
        if (spot.getY() < bottom) {
            spot.setY(bottom);
        }

        // Players in this world outside the lightning audience should not see the bolt.
        List<Player> hideFrom = new ArrayList<>();
        // ALL and WORLD cover every player in this world, so there is nothing to hide. If the
        // server cannot hide entities, the list stays empty and everyone sees the bolt.
        if (profile.lightningAudience != Audience.ALL
                && profile.lightningAudience != Audience.WORLD
                && Compat.canHideBolts()) {
            // The audience is chosen around the death location, not the clamped strike spot.
            Set<UUID> viewers = ids(profile.lightningAudience.select(victim, at, profile.lightningRadius));
            for (Player player : world.getPlayers()) {
                if (!viewers.contains(player.getUniqueId())) {
                    hideFrom.add(player);
                }
            }
        }

        Pending ours = new Pending(spot, hideFrom);
        // Set before the strike so the event handler, which fires during strikeEffect, can hide
        // the bolt before it reaches players. The finally clears it even if the strike throws, so
        // no later bolt can match stale state.
        pending = ours;
        LightningStrike bolt;
        try {
            bolt = Compat.strikeEffect(world, spot);
        } finally {
            pending = null;
        }
        if (bolt == null || hideFrom.isEmpty()) {
            return;
        }
        // If no event matched, the bolt is hidden now, but only while it still exists.
        if (!ours.seen && bolt.isValid()) {
            // No event was seen for this bolt, so it is hidden only after it was already sent.
            if (!warnedLate) {
                warnedLate = true;
                plugin.getLogger().warning("The server struck the bolt without a LightningStrikeEvent: "
                        + "players outside the lightning audience may glimpse it.");
            }
            hideAll(ours, bolt);
        }
        if (!ours.hidden.isEmpty()) {
            // Only players the bolt was actually hidden from are shown it again.
            release(bolt, ours.hidden, 0);
        }
    }

    /** Hides the bolt being struck as soon as its event fires. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLightning(LightningStrikeEvent event) {
        Pending ours = pending;
        // seen makes sure the bolt is hidden only once, even if a second matching event fires.
        if (ours == null || ours.seen) {
            return;
        }
        LightningStrike bolt = event.getLightning();
        if (!bolt.isEffect() || !event.getWorld().equals(ours.at.getWorld())) {
            return;
        }
        // Only an effect bolt within 1 block of the strike spot is taken as ours; the limit is
        // squared, so 1.0 means 1 block.
        if (bolt.getLocation().distanceSquared(ours.at) > 1.0) {
            return; // Some other bolt.
        }
        ours.seen = true;
        hideAll(ours, bolt);
    }

    /** Hides the bolt from every player it should be hidden from, recording who it was hidden from. */
    private void hideAll(Pending ours, LightningStrike bolt) {
        for (Player player : ours.hideFrom) {
            if (Compat.hide(plugin, player, bolt)) {
                ours.hidden.add(player.getUniqueId());
            } else if (!warnedHide) {
                warnedHide = true;
                plugin.getLogger().warning("Could not hide the bolt from " + player.getName() + ": they may see it.");
            }
        }
    }

    /**
     * Shows the bolt to the hidden players again once it is gone, checking after 60 ticks and
     * then every 20 ticks, giving up after ten retries.
     */
    private void release(LightningStrike bolt, Set<UUID> hidden, int attempt) {
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (bolt.isValid()) {
                // The first check comes after 60 ticks, then up to ten more 20 ticks apart, giving
                // up at 260 ticks.
                if (attempt < 10) {
                    release(bolt, hidden, attempt + 1);
                }
                return;
            }
            for (UUID id : hidden) {
                // Players who have left since are skipped.
                Player player = Bukkit.getPlayer(id);
                if (player != null) {
                    Compat.show(plugin, player, bolt);
                }
            }
        }, attempt == 0 ? 60L : 20L);
    }

    /** Plays the profile's sounds to the sound audience, each after its delay. */
    private void sound(Player victim, Location at, Profile profile) {
        if (profile.soundAudience == Audience.NONE || profile.sounds.isEmpty()) {
            return;
        }
        // Listeners are fixed at the moment of death. Delayed sounds reach the same players even
        // if they have moved away since, and anyone offline is skipped.
        List<UUID> listeners = new ArrayList<>(ids(profile.soundAudience.select(victim, at, profile.soundRadius)));
        if (listeners.isEmpty()) {
            return;
        }
        for (SoundSpec sound : profile.sounds) {
            // A delay of zero or less plays in the same tick.
            if (sound.delayTicks <= 0) {
                playTo(listeners, sound);
            } else {
                Bukkit.getScheduler().runTaskLater(plugin,
                        () -> playTo(listeners, sound), sound.delayTicks);
            }
        }
    }

    /** Plays a sound to each listener still online, at the listener's own location. */
    private static void playTo(List<UUID> listeners, SoundSpec sound) {
        for (UUID id : listeners) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                // Playing at the listener's own location keeps the volume independent of their
                // distance from the death.
                player.playSound(player.getLocation(), sound.key, sound.category, sound.volume, sound.pitch);
            }
        }
    }

    /** The players' unique ids, in order and without duplicates. */
    private static Set<UUID> ids(List<Player> players) {
        Set<UUID> ids = new LinkedHashSet<>();
        for (Player player : players) {
            ids.add(player.getUniqueId());
        }
        return ids;
    }

    /** A location as world name and coordinates, for log messages. */
    private static String where(Location at) {
        // Locale.ROOT keeps the decimal point a dot whatever the server locale.
        return String.format(Locale.ROOT, "%s %.1f %.1f %.1f",
                at.getWorld() == null ? "?" : at.getWorld().getName(),
                at.getX(), at.getY(), at.getZ());
    }
}
