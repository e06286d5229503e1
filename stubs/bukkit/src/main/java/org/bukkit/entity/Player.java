// Stand-in for org.bukkit.entity.Player: a player of the stand-in server. What reaches the
// player (chat, sounds) is printed as a line "[to <name>] ...".
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public class Player extends Entity implements CommandSender {
    private final Server server;
    private final String name;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();

    /** The id is the one an offline-mode server gives the name. */
    public Player(Server server, String name, Location at) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), at);
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return server.getPlayer(getUniqueId()) == this;
    }

    public boolean isOp() {
        return server.isOp(name);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] " + ChatColor.stripColor(message));
    }

    public void playSound(Location at, String sound, SoundCategory category, float volume, float pitch) {
        server.print(String.format(Locale.ROOT, "[to %s] sound %s %s volume %.2f pitch %.2f",
                name, sound, category, volume, pitch));
    }

    /** A permission given to this player, as a permissions plugin gives it. */
    public void addAttachment(Plugin plugin, String permission, boolean value) {
        permissions.put(permission, value);
    }

    public boolean isPermissionSet(String permission) {
        return permissions.containsKey(permission);
    }

    /** What was given to the player, else the declared default (op when undeclared). */
    @Override
    public boolean hasPermission(String permission) {
        Boolean given = permissions.get(permission);
        if (given != null) {
            return given;
        }
        String def = server.permissionDefault(permission);
        return def.equals("true") || def.equals("op") && isOp() || def.equals("not op") && !isOp();
    }

    /** No plugin of the stand-in server tags players, so no player is an NPC. */
    public boolean hasMetadata(String key) {
        return false;
    }

    public void hideEntity(Plugin plugin, Entity entity) {
        hidden.add(entity.getUniqueId());
    }

    public void showEntity(Plugin plugin, Entity entity) {
        hidden.remove(entity.getUniqueId());
    }

    public boolean canSee(Entity entity) {
        return !hidden.contains(entity.getUniqueId());
    }
}
