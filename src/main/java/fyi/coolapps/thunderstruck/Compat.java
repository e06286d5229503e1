package fyi.coolapps.thunderstruck;

import java.lang.reflect.Method;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Reflective access to server API methods that exist only on some server versions, so the
 * plugin loads everywhere and degrades gracefully where a method is missing.
 */
final class Compat {
    private Compat() {
    }

    /** {@code Player#hideEntity(Plugin, Entity)}, or {@code null} if the server lacks it. */
    private static final Method HIDE_ENTITY = method(Player.class, "hideEntity", Plugin.class, Entity.class);
    /** {@code Player#showEntity(Plugin, Entity)}, or {@code null} if the server lacks it. */
    private static final Method SHOW_ENTITY = method(Player.class, "showEntity", Plugin.class, Entity.class);

    /** {@code World#getMinHeight()}, or {@code null} if the server lacks it. */
    private static final Method MIN_HEIGHT = method(World.class, "getMinHeight");

    /** {@code World#spigot()}, or {@code null} if the server lacks it. */
    private static final Method WORLD_SPIGOT = method(World.class, "spigot");

    /**
     * {@code World.Spigot#strikeLightningEffect(Location, boolean)} for a silent bolt, or
     * {@code null} if it is missing or deprecated.
     */
    private static final Method SILENT_EFFECT = silentEffect();

    /** Whether the server can hide and show entities per player. */
    static boolean canHideBolts() {
        // Both are required: a bolt hidden without a way to show it again would stay hidden from
        // that player.
        return HIDE_ENTITY != null && SHOW_ENTITY != null;
    }

    /** Hides a bolt from one player; returns whether that succeeded. Never throws. */
    static boolean hide(Plugin plugin, Player viewer, Entity bolt) {
        return invoke(HIDE_ENTITY, viewer, plugin, bolt);
    }

    /** Shows a previously hidden bolt to one player again; returns whether that succeeded. */
    static boolean show(Plugin plugin, Player viewer, Entity bolt) {
        return invoke(SHOW_ENTITY, viewer, plugin, bolt);
    }

    /** The world's minimum block height, or 0 where the server does not provide it. */
    static int minHeight(World world) {
        if (MIN_HEIGHT != null) {
            try {
                // Any Number return is accepted. A failed call or cast lands in the catch and
                // falls back to 0.
                return ((Number)MIN_HEIGHT.invoke(world)).intValue();
            } catch (Throwable e) {
                // Fall back to 0 below.
            }
        }
        return 0;
    }

    /**
     * Strikes an effect-only bolt, silently where the server supports it, otherwise with the
     * regular {@code World#strikeLightningEffect}.
     */
    static LightningStrike strikeEffect(World world, Location at) {
        if (SILENT_EFFECT != null && WORLD_SPIGOT != null) {
            try {
                // Spigot's handle is fetched first. Boolean.TRUE is the silent flag, and a result
                // that is not a LightningStrike falls through to the regular effect.
                Object bolt = SILENT_EFFECT.invoke(WORLD_SPIGOT.invoke(world), at, Boolean.TRUE);
                if (bolt instanceof LightningStrike) {
                    return (LightningStrike)bolt;
                }
            } catch (Throwable e) {
                // Fall back to the regular effect below.
            }
        }
        return world.strikeLightningEffect(at);
    }

    /**
     * The namespaced key of the {@code org.bukkit.Sound} constant with the given name, via
     * {@code getKeyOrThrow()} or {@code getKey()}, or {@code null} if it cannot be found.
     */
    static String soundKey(String bukkitName) {
        try {
            Class<?> sounds = Class.forName("org.bukkit.Sound");
            // A static field, so get takes null. An unknown name throws and ends in the outer
            // catch, giving null.
            Object sound = sounds.getField(bukkitName).get(null);
            if (sound == null) {
                return null;
            }
            // getKeyOrThrow is preferred and getKey is the fallback. A getter that returns null
            // moves on to the next one.
            for (String getter : new String[] { "getKeyOrThrow", "getKey" }) {
                Method method;
                try {
                    method = sounds.getMethod(getter);
                } catch (NoSuchMethodException e) {
                    continue; // Not available on this server; try the next getter.
                }
                Object key = method.invoke(sound);
                if (key != null) {
                    return key.toString();
                }
            }
            return null;
        } catch (Throwable e) {
            // Unknown sound or missing API.
            return null;
        }
    }

    /** Looks up the silent lightning effect method, ignoring it if it is deprecated. */
    private static Method silentEffect() {
        try {
            Method method = Class.forName("org.bukkit.World$Spigot")
                    .getMethod("strikeLightningEffect", Location.class, boolean.class);
            // A deprecated silent-effect method is treated as absent, so the regular, audible
            // effect is used instead.
            return method.isAnnotationPresent(Deprecated.class) ? null : method;
        } catch (Throwable t) {
            return null; // No Spigot API: the regular effect is used.
        }
    }

    /** A public method of the given class, or {@code null} if it is missing or inaccessible. */
    private static Method method(Class<?> owner, String name, Class<?>... parameters) {
        try {
            return owner.getMethod(name, parameters);
        } catch (NoSuchMethodException | SecurityException e) {
            return null;
        }
    }

    /** Invokes a method if present; returns whether it ran without throwing. */
    private static boolean invoke(Method method, Object target, Object... arguments) {
        if (method == null) {
            return false;
        }
        try {
            method.invoke(target, arguments);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
