/*
 * Routes the /thunderstruck subcommands to the plugin and offers completions for them. onCommand
 * lowercases the first word and switches on it: status, reload, license and telemetry go straight
 * to plugin methods, test resolves a player and a profile itself before playing the effect, and
 * any other word prints the usage. onTabComplete picks a list by argument position and filters it
 * by the word being typed, reading profile and player names at that moment. Every text comes from
 * plugin.msg or plugin.line.
 */
package fyi.coolapps.thunderstruck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /thunderstruck: dispatches each subcommand to what the plugin already does, with every text
 * from the messages files. plugin.yml guards it with thunderstruck.admin.
 */
final class ThunderstruckCommand implements CommandExecutor, TabCompleter {
    /**
     * This order is the order of the usage lines and of the completions.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList("status", "reload", "license", "telemetry", "test");
    private static final List<String> LICENSE = Arrays.asList("activate", "deactivate", "status");

    private final Thunderstruck plugin;

    ThunderstruckCommand(Thunderstruck plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments, sub is empty and falls through to the usage.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "status":
                for (String line : plugin.status()) {
                    sender.sendMessage(line);
                }
                break;
            case "reload":
                sender.sendMessage(plugin.msg(plugin.reload() ? "reloaded" : "reload-failed"));
                break;
            case "license":
                // The license handler receives only the words after license; for a bare license
                // the array is empty.
                plugin.license(sender, Arrays.copyOfRange(args, 1, args.length));
                break;
            case "telemetry":
                plugin.telemetry(sender);
                break;
            case "test":
                test(sender, args);
                break;
            default:
                // No word, or an unknown one: the usage, a line per subcommand.
                sender.sendMessage(plugin.msg("usage"));
                for (String s : SUBCOMMANDS) {
                    sender.sendMessage(plugin.line("usage-" + s, "label", label));
                }
        }
        // Returning true in every case keeps Bukkit from printing the command's usage from
        // plugin.yml on top of these messages.
        return true;
    }

    /**
     * test [profile] [player]: the effect without a death. The profile named, else the target's
     * own; the player named, else the sender. Rank profiles are Pro: on Free naming one plays
     * nothing.
     */
    private void test(CommandSender sender, String[] args) {
        // args[0] is test, so a player name sits at args[2]; without one the sender is the target,
        // and from the console the target is null.
        Player target = args.length > 2 ? online(args[2]) : sender instanceof Player ? (Player) sender : null;
        if (target == null) {
            sender.sendMessage(args.length > 2
                    ? plugin.msg("test-unknown-player", "player", args[2], "players", String.join(", ", names()))
                    : plugin.msg("test-name-a-player"));
            return;
        }
        // Without a profile argument, the profile is the one the plugin picks for the target.
        Profile profile = plugin.profileFor(target);
        if (args.length > 1) {
            profile = plugin.profile(args[1]);
            if (profile == null) {
                sender.sendMessage(plugin.msg("test-unknown-profile", "profile", args[1],
                        "profiles", String.join(", ", plugin.profileNames())));
                return;
            }
            // On Free only the general profile may be named; naming any rank profile stops here
            // without playing.
            if (!plugin.pro() && !profile.name.equals(Profile.GENERAL)) {
                sender.sendMessage(plugin.msg("test-rank-is-pro", "profile", profile.name, "url", Thunderstruck.PRO_URL));
                return;
            }
        }
        plugin.effect().play(target, target.getLocation(), plugin.forTier(profile));
        sender.sendMessage(plugin.msg("test-played", "profile", profile.name, "player", target.getName()));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // first stays empty while the first word is still being typed, so only the subcommand list
        // applies then.
        String first = args.length > 1 ? args[0].toLowerCase(Locale.ROOT) : "";
        List<String> options = args.length == 1 ? SUBCOMMANDS
                : args.length == 2 && first.equals("license") ? LICENSE
                : args.length == 2 && first.equals("test") ? plugin.profileNames()
                : args.length == 3 && first.equals("test") ? names()
                : Collections.<String>emptyList();
        // Filtering uses the last word, lowercased: for license D the options are LICENSE, and d
        // keeps deactivate.
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(typed)) {
                out.add(option);
            }
        }
        return out;
    }

    /**
     * Matches case-insensitively; the first online player whose name matches wins.
     */
    private static Player online(String name) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * These names feed both the unknown-player message and the player completions.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            names.add(p.getName());
        }
        return names;
    }
}
