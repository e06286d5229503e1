// Stand-in for org.bukkit.command.CommandSender: the console or a player running a command.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
