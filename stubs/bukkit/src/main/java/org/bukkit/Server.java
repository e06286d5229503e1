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
        log("INFO", "Done!");
    }

    public void stop() {
        log("INFO", "Stopping the server");
        plugins.disableAll();
        scheduler.shutdown();
    }

    /**
     * One console line: a player word (join, kill, quit, op, as, tab) or a command run by the console.
     * False for stop.
     */
    public boolean console(String line) {
        String[] w = line.trim().split("\\s+", 3);
        String word = w[0].toLowerCase(Locale.ROOT);
        String name = w.length > 1 ? w[1] : "";
        Player p = online.get(name.toLowerCase(Locale.ROOT));
        if (word.isEmpty()) {
            return true;
        } else if (word.equals("stop")) {
            return false;
        } else if (word.equals("join") && !name.isEmpty()) {
            String[] at = w.length > 2 ? w[2].split("\\s+") : new String[] { "world" };
            Location where = at.length > 3
                    ? new Location(getWorld(at[0]), Double.parseDouble(at[1]), Double.parseDouble(at[2]), Double.parseDouble(at[3]))
                    : new Location(getWorld(at[0]), 0, 64, 0);
            if (p != null) {
                p.teleport(where);
                return true;
            }
            p = new Player(this, name, where);
            online.put(name.toLowerCase(Locale.ROOT), p);
            log("INFO", name + " joined the game");
            plugins.callEvent(new PlayerJoinEvent(p));
        } else if (word.equals("op") && !name.isEmpty()) {
            ops.add(name.toLowerCase(Locale.ROOT));
            log("INFO", "Made " + name + " a server operator");
        } else if (word.matches("kill|quit|as|tab") && p == null) {
            log("INFO", "No player online by that name");
        } else if (word.equals("kill")) {
            log("INFO", p.getName() + " died");
            plugins.callEvent(new PlayerDeathEvent(p));
        } else if (word.equals("quit")) {
            online.remove(name.toLowerCase(Locale.ROOT));
            log("INFO", p.getName() + " left the game");
        } else if (word.equals("as")) {
            dispatch(p, w.length > 2 ? w[2] : "");
        } else if (word.equals("tab")) {
            // The rest as typed: a trailing space completes a new, empty word.
            String[] typed = line.replaceFirst("^\\s*\\S+\\s+\\S+\\s*", "").replaceFirst("^/", "").split("\\s+", -1);
            PluginCommand command = commands.get(typed[0].toLowerCase(Locale.ROOT));
            List<String> options = command == null ? Collections.<String>emptyList()
                    : command.tabComplete(p, typed[0], Arrays.copyOfRange(typed, 1, typed.length));
            p.sendMessage(("tab: " + String.join(", ", options)).trim());
        } else {
            dispatch(console, line);
        }
        return true;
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
