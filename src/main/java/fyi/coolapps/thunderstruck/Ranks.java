package fyi.coolapps.thunderstruck;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Resolves a player to the rank profile that applies, through LuckPerms when
 * it is installed.
 *
 * <p>The LuckPerms API is never referenced at compile time. Its classes are
 * read reflectively from the plugin's registered service, so a changed method
 * name fails safely at use time. Permission checks
 * ({@code thunderstruck.rank.<rank>}) work without LuckPerms as well, so a
 * server on another permission plugin can still group its ranks; without any,
 * every player is simply unranked.
 */
final class Ranks {
    private final Logger log;

    // The LuckPerms services, read reflectively. A null luckPerms means
    // LuckPerms is absent or its API could not be read.
    private Object luckPerms;
    private Method getUserManager;
    private Method getUser;
    private Method getQueryOptions;
    private Method getInheritedGroups;
    private Method groupName;
    private Method groupWeight;

    private boolean warned;     // the first read failure is worth telling, not every join

    Ranks(Logger log) {
        this.log = log;
    }

    /** Finds LuckPerms' API on the Bukkit services manager; true when ready to use. */
    boolean hook() {
        // Resetting first means a re-hook never uses methods left over from a failed attempt, and
        // the read warning can be logged once again.
        luckPerms = null;
        warned = false;

        try {
            for (Class<?> service : Bukkit.getServicesManager().getKnownServices()) {
                // The match is by class name because the LuckPerms classes are not linked here.
                // Every other service is skipped.
                if (!"net.luckperms.api.LuckPerms".equals(service.getName())) {
                    continue;
                }

                RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(service);

                if (registration == null) {
                    return false;
                }

                // The API classes are resolved through the service's own class loader, and false
                // leaves them uninitialized.
                ClassLoader loader = service.getClassLoader();
                Class<?> userManager = Class.forName("net.luckperms.api.model.user.UserManager", false, loader);
                Class<?> user = Class.forName("net.luckperms.api.model.user.User", false, loader);
                Class<?> queryOptions = Class.forName("net.luckperms.api.query.QueryOptions", false, loader);
                Class<?> group = Class.forName("net.luckperms.api.model.group.Group", false, loader);

                getUserManager = service.getMethod("getUserManager");
                getUser = userManager.getMethod("getUser", UUID.class);
                getQueryOptions = user.getMethod("getQueryOptions");
                getInheritedGroups = user.getMethod("getInheritedGroups", queryOptions);
                groupName = group.getMethod("getName");
                groupWeight = group.getMethod("getWeight");

                // The provider is stored only after every method resolved, so hooked() being true
                // implies all the Method fields are set.
                luckPerms = registration.getProvider();

                return luckPerms != null;
            }
        } catch (Throwable t) {
            luckPerms = null;
            log.warning("LuckPerms is installed but its API could not be read (" + t
                    + "); ranks go by the permission thunderstruck.rank.<rank>.");
            return false;
        }

        return false;
    }

    /** Whether groups are read from LuckPerms (as opposed to permissions only). */
    boolean hooked() {
        return luckPerms != null;
    }

    /**
     * Picks the rank profile that applies to the player, or {@code null} when
     * none of the ranks is assigned.
     */
    Profile pick(Player player, Map<String, Profile> ranks) {
        if (ranks.isEmpty()) {
            return null;
        }

        if (luckPerms != null) {
            try {
                Object user = getUser.invoke(getUserManager.invoke(luckPerms), player.getUniqueId());

                if (user != null) {
                    Map<String, Integer> groups = new HashMap<>();

                    for (Object group : (Collection<?>) getInheritedGroups.invoke(user, getQueryOptions.invoke(user))) {
                        Object weight = groupWeight.invoke(group);   // OptionalInt
                        // A group without a weight, or a result that is not an OptionalInt, counts
                        // as weight 0.
                        int w = weight instanceof OptionalInt && ((OptionalInt) weight).isPresent()
                                ? ((OptionalInt) weight).getAsInt() : 0;

                        // Keys are lowercased to match the lowercase lookup in RankPick.best.
                        groups.put(String.valueOf(groupName.invoke(group)).toLowerCase(Locale.ROOT), w);
                    }

                    // RankPick breaks ties by list order, so the map's iteration order acts as the
                    // configuration order.
                    String rank = RankPick.best(new ArrayList<>(ranks.keySet()), groups);

                    // A known user with no matching group gets null right here, and the permission
                    // fallback is not tried.
                    return rank == null ? null : ranks.get(rank);
                }
                // A null user falls through to the permission check.
            } catch (Throwable t) {
                if (!warned) {
                    warned = true;
                    log.warning("Could not read a player's LuckPerms groups (" + t
                            + "); using the permission thunderstruck.rank.<rank> meanwhile.");
                }
            }
        }

        // This fallback returns the first rank in map order whose permission is explicitly set and
        // true, with no weights. A permission that is only true by default does not count.
        for (Map.Entry<String, Profile> rank : ranks.entrySet()) {
            String permission = "thunderstruck.rank." + rank.getKey();

            if (player.isPermissionSet(permission) && player.hasPermission(permission)) {
                return rank.getValue();
            }
        }

        return null;
    }
}
