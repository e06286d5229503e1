package fyi.coolapps.thunderstruck;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Plugin entry point. It holds the settings read from config.yml, the general and rank profiles,
 * and the world rule. It also drives the license, telemetry and update timers, and listens for
 * deaths and server load.
 */
public final class Thunderstruck extends JavaPlugin implements Listener {

    static final String VERSION = "1.1.0";

    /** Where the Pro tier is explained and where a license is bought. */
    static final String PRO_URL = "https://plugins.example/licensing/";

    private Ranks rankLookup;
    private DeathEffect effect;
    private License license;
    private File licenseHome;
    private Telemetry telemetry;
    private Updates updates;
    private BukkitTask licenseTimer;
    private BukkitTask updateTimer;

    /**
     * Replaced as a whole by load(), never edited in place. A config that fails to parse after the
     * first load leaves this object untouched.
     */
    private YamlConfiguration config = new YamlConfiguration();
    /**
     * Volatile because off-thread work (the license's word lookup) reads it, while load() swaps it
     * on the main thread.
     */
    private volatile YamlConfiguration messages = new YamlConfiguration();

    /** The "general" profile: what a death does to everyone, and what ranks override. */
    private Profile general;
    /** The rank profiles, keyed by rank name. */
    private Map<String, Profile> ranks = Collections.emptyMap();
    /**
     * Until load() runs, mode except with an empty list means no world is excluded.
     */
    private WorldRule worlds = new WorldRule(WorldRule.Mode.EXCEPT, Collections.emptyList());
    private String language = "en";
    private String licenseKey = "";
    private boolean telemetryOn = true;
    private boolean updatesCheck = true;
    private boolean updatesDownload = true;
    /**
     * True only when config.yml itself parsed. When it is false, config holds the bundled
     * defaults, and copyKey() must not treat them as the user's key.
     */
    private boolean configRead;

    // Lifecycle.

    @Override
    public void onEnable() {
        // Whether config.yml is about to be created from the bundled default.
        boolean freshConfig = !new File(getDataFolder(), "config.yml").isFile();
        // freshConfig is computed on the line above, before this call creates config.yml. After
        // it, the file always exists.
        saveDefaultConfig();
        rankLookup = new Ranks(getLogger());
        effect = new DeathEffect(this);
        licenseHome = LicenseFolder.prepare(getDataFolder(),
                "thunderstruck", getLogger(), "license.properties");
        license = new License(licenseHome, getLogger(), VERSION);
        // The lambda reads the field on every call, so license text follows a reload's new
        // messages without re-registering.
        license.words(key -> messages.getString(key));
        migrateWorlds();   // before load, so that load reads the migrated file
        load();
        // Runs after load() so licenseKey reflects the file, and before license.load() so a key
        // restored from the license folder is the one loaded.
        keepKey(freshConfig);
        license.load(licenseKey);

        PluginManager plugins = getServer().getPluginManager();
        plugins.registerEvents(this, this);
        plugins.registerEvents(effect, this);

        PluginCommand command = getCommand("thunderstruck");
        if (command != null) {
            ThunderstruckCommand handler = new ThunderstruckCommand(this);
            command.setExecutor(handler);
            command.setTabCompleter(handler);
        }

        telemetry = new Telemetry(this, getDataFolder());
        plugins.registerEvents(telemetry, this);
        telemetry.setEnabled(telemetryOn);

        // Say which tier this server runs, and how loaded it is.
        String tier = license.tier().label;
        getLogger().info(config.getBoolean("banner", true)
                ? Banner.art(VERSION, tier)
                : Banner.line(VERSION, tier, Banner.consoleIsUtf8()));
        getLogger().info(summary());
        warnFreeLimits();

        if (!licenseKey.isEmpty()) {
            checkLicense(null, true);
        }
        // Re-check the license every 12 hours.
        licenseTimer = Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (!licenseKey.isEmpty()) {
                checkLicense(null, false);
            }
        }, 20L * 60 * 60 * 12, 20L * 60 * 60 * 12);

        // Update check: a minute after start, then every 24 hours.
        updates = new Updates(this);
        plugins.registerEvents(updates, this);
        // The delay is 60 * 20 = 1,200 ticks, one minute. The period is 60 * 60 * 20 * 24 =
        // 1,728,000 ticks, 24 hours.
        updateTimer = Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (!updatesCheck) {
                return;
            }
            // Read on the main thread, so the async check sees one consistent value.
            boolean download = updatesDownload;
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                String result = updates.check(download);
                // The result is logged back on the main thread.
                Bukkit.getScheduler().runTask(this, () -> {
                    // Say it only when a newer version exists.
                    if (updates.newer() != null) {
                        getLogger().info(result);
                    }
                });
            });
        }, 60L * 20, 60L * 60 * 20 * 24);
    }

    @Override
    public void onDisable() {
        if (licenseTimer != null) {
            licenseTimer.cancel();
        }
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        if (telemetry != null) {
            telemetry.stop();
        }
    }

    /**
     * Reads config.yml and messages_&lt;language&gt;.yml, with the bundled files as
     * defaults for anything missing. A config that does not parse keeps the
     * settings in use and says why; with nothing in use yet, the defaults apply.
     * false when the config did not parse and the settings in use were kept.
     */
    boolean load() {
        YamlConfiguration loaded = new YamlConfiguration();
        YamlConfiguration bundled = bundled("config.yml");
        try {
            loaded.load(new File(getDataFolder(), "config.yml"));
            configRead = true;
        } catch (IOException | InvalidConfigurationException e) {
            String why = String.valueOf(e.getMessage()).trim();
            // Keeps at most the first two lines of the parser's message. For "a\nb\nc", the first
            // newline is at 1 and the next at 3, so "a\nb" is kept and logged as "a b". With fewer
            // than two newlines cut is -1 and the whole message is used.
            int cut = why.indexOf('\n', why.indexOf('\n') + 1);
            getLogger().severe("config.yml could not be read: "
                    + (cut > 0 ? why.substring(0, cut) : why).replace('\n', ' ')
                    + (general != null
                            ? " The settings in use stay until it is fixed."
                            : " Using the default settings until it is fixed."));
            // Only the very first load falls back to defaults. Once profiles exist, a broken file
            // changes nothing, and that includes configRead.
            if (general != null) {
                return false;
            }
            loaded = bundled != null ? bundled : new YamlConfiguration();
            // A fallback to bundled defaults counts as not read, so its key is never copied out.
            configRead = false;
        }
        // When loaded is the bundled document itself, it must not become its own defaults.
        if (bundled != null && loaded != bundled) {
            loaded.setDefaults(bundled);
        }
        config = loaded;

        language = config.getString("language", "en");
        messages = loadMessages(language);
        worlds = worldRule(config);

        licenseKey = License.normalize(config.getString("license.key", ""));
        telemetryOn = config.getBoolean("telemetry.enabled", true);
        updatesCheck = config.getBoolean("updates.check", true);
        updatesDownload = config.getBoolean("updates.download", true);

        // General is built first because every rank profile takes its missing settings from it.
        general = Profile.load(Profile.GENERAL, config, null, getLogger());
        Map<String, Profile> read = new LinkedHashMap<>();
        ConfigurationSection section = config.getConfigurationSection("ranks");
        if (section != null) {
            for (String rank : section.getKeys(false)) {
                ConfigurationSection settings = section.getConfigurationSection(rank);
                if (settings == null) {
                    getLogger().warning("ranks." + rank
                            + " must hold lightning: and/or sound: settings; skipped.");
                    continue;
                }
                // Rank names are trimmed and lower-cased. Two entries that differ only in case or
                // spacing collapse into one: the later settings win, and the position of the first
                // is kept.
                String name = rank.trim().toLowerCase(Locale.ROOT);
                // Settings a rank leaves out come from the general profile.
                read.put(name, Profile.load(name, settings, general, getLogger()));
            }
        }
        ranks = read;
        // Hooks after the new ranks are in place.
        rankLookup.hook();
        effect.resetWarnings();

        if (!Compat.canHideBolts()) {
            for (Profile profile : profiles()) {
                if (profile.lightningAudience == Audience.PLAYER
                        || profile.lightningAudience == Audience.RADIUS) {
                    getLogger().warning("This server version cannot hide the bolt from"
                            + " some players (that needs 1.18 or newer): with lightning"
                            + " audience " + profile.lightningAudience + " everyone near"
                            + " enough sees it. The sounds still follow the config.");
                    break;
                }
            }
        }
        return true;
    }

    /**
     * The world rule from a config. Without a {@code worlds} section, the older
     * {@code disabled-worlds} list applies with mode {@code except}. An absent mode
     * means {@code except}; an unreadable one warns and means {@code except}.
     */
    private WorldRule worldRule(YamlConfiguration c) {
        // The old list is used only when there is no worlds section. Once worlds exists,
        // disabled-worlds is ignored.
        if (!c.isSet("worlds") && c.isSet("disabled-worlds")) {
            return new WorldRule(WorldRule.Mode.EXCEPT, c.getStringList("disabled-worlds"));
        }
        WorldRule.Mode mode = WorldRule.Mode.EXCEPT;
        Object raw = c.get("worlds.mode");
        if (raw != null) {
            // String.valueOf lets a non-string YAML value reach the parser and be reported by the
            // warning below.
            WorldRule.Mode parsed = WorldRule.mode(String.valueOf(raw));
            if (parsed == null) {
                getLogger().warning("worlds.mode: \"" + raw
                        + "\" is neither except nor only; using except.");
            } else {
                mode = parsed;
            }
        }
        return new WorldRule(mode, c.getStringList("worlds.list"));
    }

    /**
     * A config that still says {@code disabled-worlds} becomes a {@code worlds} block
     * with {@code mode: except} and the same list, written to disk when the result
     * reads back the same apart from the worlds. Otherwise the file is left as it
     * is, with one warning.
     */
    private void migrateWorlds() {
        File f = new File(getDataFolder(), "config.yml");
        if (!f.isFile()) {
            return;
        }
        try {
            String text = new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8);
            YamlConfiguration before = new YamlConfiguration();
            before.loadFromString(text);
            if (before.isSet("worlds") || !before.isSet("disabled-worlds")) {
                return;   // already migrated, or nothing to migrate
            }
            List<String> list = before.getStringList("disabled-worlds");
            String after = WorldsMigration.migrate(text, list);
            YamlConfiguration check = new YamlConfiguration();
            if (after != null) {
                check.loadFromString(after);
            }
            // The rewrite is written only when it reads back exactly as the old file with the list
            // moved. Any doubt leaves the user's file untouched.
            if (after == null
                    || !"except".equals(check.getString("worlds.mode"))
                    || !list.equals(check.getStringList("worlds.list"))
                    || check.isSet("disabled-worlds")
                    || !sameApartFromWorlds(before, check)) {
                getLogger().warning("config.yml: disabled-worlds still works,"
                        + " but it is now worlds (mode: except, list: ...), which"
                        + " can also be mode: only. Change it by hand when you can.");
                return;
            }
            Files.write(f.toPath(), after.getBytes(StandardCharsets.UTF_8));
            getLogger().info("config.yml: disabled-worlds is now worlds,"
                    + " with mode: except and the same " + list.size()
                    + (list.size() == 1 ? " world" : " worlds")
                    + ". mode: only is new: the bolt only in the worlds of the list.");
        } catch (IOException | InvalidConfigurationException e) {
            // The file stays as it is; load() reports a config that does not parse.
        }
    }

    /** Every key and value of the two documents is the same, worlds aside. */
    private static boolean sameApartFromWorlds(YamlConfiguration a, YamlConfiguration b) {
        // The key sets are deep (getKeys(true)), so every leaf of a section is compared on its
        // own. A section itself only has to be a section on both sides.
        Set<String> keys = new HashSet<>();
        for (String k : a.getKeys(true)) {
            if (!k.equals("disabled-worlds")) {
                keys.add(k);
            }
        }
        for (String k : b.getKeys(true)) {
            // Everything under worlds is new in the rewritten file and stays out of the
            // comparison.
            if (!k.equals("worlds") && !k.startsWith("worlds.")) {
                keys.add(k);
            }
        }
        for (String k : keys) {
            Object x = a.get(k);
            Object y = b.get(k);
            if ((x instanceof ConfigurationSection) || (y instanceof ConfigurationSection)) {
                if (!(x instanceof ConfigurationSection)
                        || !(y instanceof ConfigurationSection)) {
                    return false;
                }
            } else if (x == null ? y != null : !x.equals(y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * On Free, every death uses the general settings and the first sound of each
     * list; this says so in the log when ranks or several sounds are configured.
     */
    private void warnFreeLimits() {
        if (pro()) {
            return;
        }
        if (!ranks.isEmpty()) {
            getLogger().info("Ranks are a Pro feature: this server runs Free,"
                    + " so every death uses the general settings. " + PRO_URL);
        }
        for (Profile profile : profiles()) {
            if (profile.sounds.size() > 1) {
                getLogger().info("Several sounds are a Pro feature: this server"
                        + " runs Free and plays the first sound of each list. "
                        + PRO_URL);
                break;
            }
        }
    }

    // Events.

    @EventHandler
    public void onServerLoad(ServerLoadEvent event) {
        if (!rankLookup.hooked()) {
            rankLookup.hook();   // the rank provider may have loaded after this plugin
        }
    }

    /**
     * MONITOR with ignoreCancelled: this runs after every other handler, and not at all when the
     * death was cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        if (victim.hasMetadata("NPC")) {
            return;   // NPCs get no lightning
        }
        Location at = victim.getLocation();
        // A location without a world gets no effect.
        if (at.getWorld() == null || !worlds.applies(at.getWorld().getName())) {
            return;
        }
        // Order matters: the rank is picked first, then the Free floor trims its sounds.
        effect.play(victim, at, forTier(profileFor(victim)));
    }

    // Lookups for the command and the effects.

    DeathEffect effect() {
        return effect;
    }

    boolean pro() {
        return license != null && license.pro();
    }

    String licenseTier() {
        return license == null ? "free" : license.tier().id;
    }

    String language() {
        return language;
    }

    String jarName() {
        return getFile().getName();
    }

    /**
     * The profile for a player's death. Ranks are a Pro feature: on Free this is
     * general for everyone. On Pro it is the player's rank profile, or general
     * when no rank matches.
     */
    Profile profileFor(Player player) {
        if (!pro()) {
            return general;
        }
        // A null from pick means no rank matched.
        Profile rank = rankLookup.pick(player, ranks);
        return rank != null ? rank : general;
    }

    /** The tier's floor on a profile: Free uses the first sound, whatever's set. */
    Profile forTier(Profile profile) {
        return pro() ? profile : profile.firstSoundOnly();
    }

    /** The general profile, or the rank profile of that name (case-insensitive). */
    Profile profile(String name) {
        // A rank keyed "general" is found before the general profile and shadows it here.
        String key = name.trim().toLowerCase(Locale.ROOT);
        Profile rank = ranks.get(key);
        if (rank != null) {
            return rank;
        }
        return key.equals(Profile.GENERAL) ? general : null;
    }

    /** Every profile name a death can resolve to, general first. */
    List<String> profileNames() {
        List<String> names = new ArrayList<>();
        names.add(Profile.GENERAL);
        names.addAll(ranks.keySet());
        return names;
    }

    private List<Profile> profiles() {
        List<Profile> all = new ArrayList<>();
        all.add(general);
        all.addAll(ranks.values());
        return all;
    }

    /**
     * The status readout, already colored: version and tier, the general
     * lightning and sound audiences, the ranks and the world rule.
     */
    List<String> status() {
        List<String> lines = new ArrayList<>();
        lines.add(ChatColor.YELLOW + Banner.line(VERSION, license.tier().label, false));
        lines.add(msg("status-lightning", "audience",
                Audience.describe(general.lightningAudience, general.lightningRadius)));
        lines.add(msg("status-sound", "audience",
                Audience.describe(general.soundAudience, general.soundRadius),
                "count", String.valueOf(general.sounds.size())));
        lines.add(msg("status-ranks",
                "ranks", ranks.isEmpty()
                        ? raw("none")
                        : String.join(", ", ranks.keySet()),
                "luckperms", raw(rankLookup.hooked()
                        ? "luckperms-on" : "luckperms-off")));
        // An empty list means every world in except mode, and no world in only mode.
        lines.add(msg(worlds.names.isEmpty()
                        ? (worlds.mode == WorldRule.Mode.ONLY
                                ? "status-worlds-none" : "status-worlds-all")
                        : (worlds.mode == WorldRule.Mode.ONLY
                                ? "status-worlds-only" : "status-worlds-except"),
                "worlds", String.join(", ", worlds.names)));
        return lines;
    }

    /** The startup one-liner, in English like every other console line. */
    private String summary() {
        StringBuilder s = new StringBuilder("Lightning: ")
                .append(Audience.describe(general.lightningAudience, general.lightningRadius))
                .append("; sound: ")
                .append(Audience.describe(general.soundAudience, general.soundRadius))
                .append(", ").append(general.sounds.size())
                .append(general.sounds.size() == 1 ? " sound" : " sounds");
        if (!ranks.isEmpty()) {
            s.append("; ranks: ").append(String.join(", ", ranks.keySet()))
                    .append(rankLookup.hooked()
                            ? " (LuckPerms)"
                            : " (permission thunderstruck.rank.<rank>)");
        }
        return s.append('.').toString();
    }

    /**
     * Re-reads the files; false if config.yml could not be read and the settings
     * in use stay.
     */
    boolean reload() {
        // Both values are taken before load() replaces them, so a change can be detected.
        String before = licenseKey;
        String languageBefore = language;
        // A config that failed to parse changes nothing: no key copy, no telemetry toggle, no
        // license reload.
        if (!load()) {
            return false;
        }
        copyKey();
        if (telemetry != null) {
            telemetry.setEnabled(telemetryOn);
        }
        // A new key reloads the license and checks it at once, announcing the result.
        if (!licenseKey.equals(before)) {
            license.load(licenseKey);
            checkLicense(null, true);
        } else if (!language.equals(languageBefore)) {
            // No check runs, so the tier's sentence in the new language has to be
            // rebuilt right here.
            license.load(licenseKey);
        }
        warnFreeLimits();
        return true;
    }

    /**
     * The /thunderstruck license subcommand: status, activate, deactivate.
     * "deactivate" removes the key from the config and deactivates it.
     */
    void license(CommandSender s, String[] args) {
        // No argument, or any word other than activate or deactivate, shows the status.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("activate")) {
            if (args.length < 2) {
                s.sendMessage(msg("license.use-activate"));
                return;
            }
            // Normalized first, so the format check sees the same form that is stored.
            String k = License.normalize(args[1]);
            if (!License.wellFormed(k)) {
                s.sendMessage(msg("license.not-a-key",
                        "example",
                        License.KEY_EXAMPLE));
                return;
            }
            // saveKey reloads the config, and checkLicense then reads licenseKey from that reload.
            if (!saveKey(k)) {
                s.sendMessage(msg("license.not-saved"));
                return;
            }
            s.sendMessage(msg("license.checking", "key", License.mask(k)));
            checkLicense(s, true);
            return;
        }
        if (sub.equals("deactivate")) {
            if (licenseKey.isEmpty()) {
                s.sendMessage(msg("license.nothing-to-deactivate"));
                return;
            }
            saveKey("");   // the key leaves the config before the call
            // The network call runs off the main thread. The reply to the sender is scheduled back
            // onto the main thread.
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                String problem = license.deactivate(20);
                Bukkit.getScheduler().runTask(this, () -> s.sendMessage(
                        problem == null
                        ? msg("license.deactivated")
                        : msg("license.deactivated-but", "problem", problem)));
            });
            return;
        }
        s.sendMessage(licenseKey.isEmpty()
                ? msg("license.status", "tier", license.tier().label)
                : msg("license.status-key",
                        "tier", license.tier().label,
                        "key", License.mask(licenseKey)));
        s.sendMessage(ChatColor.GRAY + license.why());
        if (!pro()) {
            s.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    raw("license.pitch").replace("{url}", PRO_URL)));
        }
    }

    /**
     * The /thunderstruck telemetry report: whether it runs and where to, the id,
     * the last report and the next one, and the last body it sent.
     */
    void telemetry(CommandSender s) {
        // Assumes onEnable has already created telemetry.
        Telemetry t = telemetry;
        if (t.endpoint() == null) {
            s.sendMessage(msg("telemetry.none"));
            return;
        }
        s.sendMessage(msg("telemetry.state",
                "state", raw(t.running() ? "telemetry.on" : "telemetry.off"),
                "endpoint", String.valueOf(t.endpoint())));
        s.sendMessage(line("telemetry.id", "id", t.id()));
        Telemetry.Last last = t.last();
        // A new formatter per call. It formats in the JVM's default time zone.
        SimpleDateFormat when = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        if (last == null) {
            s.sendMessage(line("telemetry.no-report"));
        } else {
            s.sendMessage(line("telemetry.last",
                    "when", when.format(new Date(last.at)),
                    "result", raw(last.result == Telemetry.Result.DELIVERED
                            ? "telemetry.delivered"
                            : last.result == Telemetry.Result.REFUSED
                            ? "telemetry.refused"
                            : last.result == Telemetry.Result.NETWORK
                            ? "telemetry.no-connection"
                            : "telemetry.not-made"))
                    + (last.status > 0 ? " (HTTP " + last.status + ")" : ""));
        }
        if (t.running() && t.nextAt() > 0L) {
            s.sendMessage(line("telemetry.next", "when", when.format(new Date(t.nextAt()))));
        }
        if (last != null && !last.json.isEmpty()) {
            s.sendMessage(line("telemetry.data", "data", last.json));
        }
        s.sendMessage(line(t.running() ? "telemetry.turn-off" : "telemetry.turn-on"));
    }

    /** The first six bytes of SHA-256 over the Telemetry id, hex: used in the license label. */
    private String installSuffix() {
        // Without an id, the suffix is the fixed word "server".
        String id = telemetry != null ? telemetry.id() : "";
        if (id.isEmpty()) {
            return "server";
        }
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                // Masking to 0..255 gives two hex digits per byte. Six bytes give 12 digits, so
                // the label is "thunderstruck@" followed by 12 hex characters.
                b.append(String.format("%02x", h[i] & 0xff));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            return "server";
        }
    }

    /** Verify off-thread, apply the tier on the main one, and say what happened. */
    private void checkLicense(CommandSender who, boolean announce) {
        // Key and label are captured on the main thread. A key changed while the check runs does
        // not affect this check.
        String k = licenseKey;
        String label = "thunderstruck@" + installSuffix();
        // Snapshot the tier: the check can flip it, and a difference is exactly
        // when the free limits must be named again.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            boolean was = license.pro();
            String result = license.check(k, label, 20);   // network off the main thread
            // A plugin disabled during the network call may not schedule tasks, so the result is
            // dropped.
            if (!isEnabled()) {
                return;
            }
            Bukkit.getScheduler().runTask(this, () -> {
                if (who != null) {
                    who.sendMessage(license.pro()
                            ? msg("license.result-pro", "tier", license.tier().label, "result", result)
                            : msg("license.result", "result", result));
                }
                // The periodic background check only speaks up when something changed.
                if ((announce || license.pro() != was) && (who == null || who instanceof Player)) {
                    getLogger().info("License: " + license.tier().label + ". " + result);
                }
                // Dropping to Free mid-flight means things from the paid tier are in
                // use now; say so once, the way the startup check does.
                if (license.pro() != was && !license.pro()) {
                    warnFreeLimits();
                }
            });
        });
    }

    /**
     * When config.yml was just created without a key and a copy of the key is kept
     * in the license folder, writes that copy back into config.yml. Otherwise the
     * config's key is copied out to the license folder.
     */
    private void keepKey(boolean freshConfig) {
        String kept = LicenseFolder.savedKey(licenseHome);
        // Restores the kept key only into a config.yml that was just created and has no key. Every
        // other case copies outward.
        if (freshConfig && licenseKey.isEmpty() && !kept.isEmpty()) {
            if (saveKey(kept)) {
                getLogger().info("config.yml was new: its license.key came back from "
                        + LicenseFolder.shown(licenseHome)
                        + ", where the license outlives a reset.");
            }
            return;
        }
        copyKey();
    }

    /**
     * Keeps a copy of the config's key in the license folder, when config.yml was
     * read and sets license.key.
     */
    private void copyKey() {
        // isSet ignores defaults, so a key that only the bundled file supplies is never copied.
        if (configRead && config.isSet("license.key")) {
            if (!LicenseFolder.saveKey(licenseHome, licenseKey,
                    "plugins/" + getDataFolder().getName() + "/config.yml")) {
                getLogger().warning("Could not keep a copy of license.key in "
                        + LicenseFolder.shown(licenseHome) + ".");
            }
            return;
        }
    }

    /** Writes license.key into config.yml, leaving the rest of the file and its comments as they are. */
    private boolean saveKey(String k) {
        File f = new File(getDataFolder(), "config.yml");
        try {
            String text = f.exists()
                    ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
                    : "";
            Matcher m = Pattern.compile(
                    "(?m)^license:[ \\t]*\\r?\\n(?:[ \\t]*#.*\\r?\\n)*([ \\t]+key:)[^\\r\\n]*").matcher(text);
            // Quoted so YAML always reads the key as a string.
            String line = "\"" + k + "\"";
            if (m.find()) {
                text = text.substring(0, m.end(1)) + " " + line + text.substring(m.end());
            } else {
                // Adds a line break after a last line that lacks one, then a blank line before the
                // new block.
                text = text + (!text.endsWith("\n") && !text.isEmpty() ? "\n" : "")
                        + "\nlicense:\n  key: " + line + "\n";
            }
            Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
            load();       // picks the key up now; a broken file keeps what was in use
            copyKey();    // the fresh value stays where it outlives a config reset
            return true;
        } catch (IOException e) {
            getLogger().warning("config.yml: " + e.getMessage());
            return false;
        }
    }

    /** A translatable line, prefixed. Placeholders come in key/value pairs. */
    String msg(String key, String... pairs) {
        String text = raw(key);
        // A trailing key without a value is ignored. Replacements run in order, so a value that
        // contains a later placeholder is replaced as well.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            text = text.replace("{" + pairs[i] + "}", pairs[i + 1]);
        }
        String prefix = messages.getString("prefix");
        return ChatColor.translateAlternateColorCodes('&',
                (prefix == null ? "" : prefix) + text);
    }

    /** Same as msg(), without the prefix. */
    String line(String key, String... pairs) {
        String text = raw(key);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            text = text.replace("{" + pairs[i] + "}", pairs[i + 1]);
        }
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    private String raw(String key) {
        String text = messages.getString(key);
        // A missing message shows its own key rather than nothing.
        return text == null ? key : text;
    }

    /**
     * messages_&lt;language&gt;.yml, with the bundled file of that language as
     * defaults for every key the file on disk lacks. A language with no file
     * bundled warns and means en.
     */
    private YamlConfiguration loadMessages(String language) {
        // A null language means en.
        String lang = language == null ? "en" : language.trim().toLowerCase(Locale.ROOT);
        String file = "messages_" + lang + ".yml";
        // Whether a language exists is decided by the jar. A messages file on disk in an unbundled
        // language is not used.
        try (InputStream probe = getResource(file)) {
            if (probe == null) {
                getLogger().warning("language: there are no messages in \""
                        + language + "\" (en, es); using English.");
                file = "messages_en.yml";
            }
        } catch (IOException e) {
            // Only closing the probe failed: the language is bundled.
        }
        File onDisk = new File(getDataFolder(), file);
        if (!onDisk.exists()) {
            // Never overwrites a copy the user already has.
            saveResource(file, false);   // a copy to edit
        }
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(onDisk);
        YamlConfiguration defaults = bundled(file);
        // Keys the file on disk lacks fall back to the bundled text of the same language.
        if (defaults != null) {
            loaded.setDefaults(defaults);
        }
        return loaded;
    }

    /** A bundled file read from the jar; null if it is not there. */
    private YamlConfiguration bundled(String name) {
        InputStream in = getResource(name);
        if (in == null) {
            return null;
        }
        // Try-with-resources closes the reader, which closes the stream from the jar.
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (IOException e) {
            return null;
        }
    }
}
