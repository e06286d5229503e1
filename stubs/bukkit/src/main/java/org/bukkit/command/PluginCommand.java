// Stand-in for org.bukkit.command.PluginCommand: a command a plugin.yml declares, run after its
// permission check.
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private final String permission;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner, String permission, String usage) {
        super(name);
        this.owner = owner;
        this.permission = permission;
        this.usage = usage;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    private boolean allowed(CommandSender sender) {
        return permission == null || sender.hasPermission(permission);
    }

    /** As a server runs it: permission, executor, and the usage when the executor returns false. */
    public void execute(CommandSender sender, String label, String[] args) {
        if (!allowed(sender)) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return;
        }
        try {
            if (executor != null && owner.isEnabled() && !executor.onCommand(sender, this, label, args)
                    && usage != null) {
                sender.sendMessage(usage.replace("<command>", label));
            }
        } catch (RuntimeException e) {
            owner.getLogger().severe("Unhandled exception executing command '" + label + "': " + e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    /** What the client gets when it presses Tab after the words in args. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null || !allowed(sender)
                ? Collections.<String>emptyList()
                : completer.onTabComplete(sender, this, alias, args);
    }
}
