// Stand-in for org.bukkit.Server: a console Minecraft server that does a server's part for the
// plugins in its plugins/ folder, with players and worlds made up from console words.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final List<String> output = Collections.synchronizedList(new ArrayList<String>());
    private final PluginManager plugins = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final ServicesManager services = new ServicesManager();
    private final Map<String, World> worlds = new HashMap<>();
    /** Online players by lower-case name, in the order they joined. */
    private final Map<String, Player> online = Collections.synchronizedMap(new LinkedHashMap<String, Player>());
    private final Set<String> ops = new HashSet<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            log("INFO", ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    /** A server in folder, printing to out (null prints nothing; output() keeps every line). */
    public Server(File folder, PrintStream out) {
        this.folder = folder.getAbsoluteFile();
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Loads plugins/*.jar and the extra plugin jars or class folders, enables them, then fires ServerLoadEvent. */
    public void start(File... extra) {
        List<File> files = new ArrayList<>(Arrays.asList(extra));
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            files.addAll(Arrays.asList(jars));
        }
        plugins.loadAndEnable(files);
        plugins.callEvent(new ServerLoadEvent());
        log("INFO", "Done! For help, type \"help\"");
    }

    public void stop() {
        log("INFO", "Stopping the server");
        plugins.disableAll();
        scheduler.shutdown();
    }

    /**
     * One console line: a player word (join, kill, quit, op, as) or a command run by the console.
     * False for stop.
     */
    public boolean console(String line) {
        String[] w = line.trim().split("\\s+");
        Player p = w.length > 1 ? online.get(w[1].toLowerCase(Locale.ROOT)) : null;
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "":
                return true;
            case "stop":
                return false;
            case "join":
                if (w.length < 2) {
                    log("INFO", "join <player> [world] [x y z]");
                    return true;
                }
                World world = getWorld(w.length > 2 ? w[2] : "world");
                Location at = w.length > 5
                        ? new Location(world, Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]))
                        : new Location(world, 0, 64, 0);
                if (p == null) {
                    p = new Player(this, w[1], at);
                    online.put(w[1].toLowerCase(Locale.ROOT), p);
                    log("INFO", p.getName() + " joined the game");
                    plugins.callEvent(new PlayerJoinEvent(p));
                } else {
                    p.teleport(at);
                }
                return true;
            case "op":
                if (w.length > 1) {
                    ops.add(w[1].toLowerCase(Locale.ROOT));
                    log("INFO", "Made " + w[1] + " a server operator");
                }
                return true;
            case "kill":
            case "quit":
            case "as":
                if (p == null) {
                    log("INFO", "No player online by that name");
                } else if (w[0].equalsIgnoreCase("kill")) {
                    log("INFO", p.getName() + " died");
                    plugins.callEvent(new PlayerDeathEvent(p));
                } else if (w[0].equalsIgnoreCase("quit")) {
                    online.remove(w[1].toLowerCase(Locale.ROOT));
                    log("INFO", p.getName() + " left the game");
                } else {
                    dispatch(p, line.trim().split("\\s+", 3).length > 2 ? line.trim().split("\\s+", 3)[2] : "");
                }
                return true;
            default:
                dispatch(console, line);
                return true;
        }
    }

    /** Runs a command line for sender, after its permission check, as a server does. */
    public void dispatch(CommandSender sender, String line) {
        String[] w = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = commands.get(w[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(sender, w[0], Arrays.copyOfRange(w, 1, w.length));
    }

    /**
     * Runs ticks on the calling thread, as the main thread: before each one, the asynchronous
     * tasks already started finish, so what they hand back runs in that tick.
     */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.awaitAsync();
            scheduler.tick();
        }
    }

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /** A log line as a server prints it. */
    public void log(String level, String message) {
        print("[" + new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date()) + " " + level + "]: " + message);
    }

    public synchronized void print(String line) {
        output.add(line);
        if (out != null) {
            out.println(line);
            out.flush();
        }
    }

    public File getFolder() {
        return folder;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public World getWorld(String name) {
        synchronized (worlds) {
            World world = worlds.get(name);
            if (world == null) {
                world = new World(this, name);
                worlds.put(name, world);
            }
            return world;
        }
    }

    public boolean isOp(String player) {
        return ops.contains(player.toLowerCase(Locale.ROOT));
    }

    /** A command declared in a plugin.yml. */
    public void register(PluginCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** A permission declared in a plugin.yml, with its default: true, false, op or not op. */
    public void declarePermission(String permission, String def) {
        permissionDefaults.put(permission, def);
    }

    /** Undeclared permissions default to op, as on a server. */
    public String permissionDefault(String permission) {
        String def = permissionDefaults.get(permission);
        return def == null ? "op" : def;
    }

    public PluginManager getPluginManager() {
        return plugins;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return services;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    public Player getPlayer(UUID id) {
        for (Player p : getOnlinePlayers()) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** Where plugin jars wait to replace the installed ones at the next start. */
    public File getUpdateFolderFile() {
        return new File(new File(folder, "plugins"), "update");
    }

    public String getName() {
        return "StandIn";
    }

    public int getPort() {
        return 25565;
    }

    public int getMaxPlayers() {
        return 20;
    }

    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }
}
