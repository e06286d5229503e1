package fyi.coolapps.thunderstruck;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Anonymous usage telemetry: about a minute after start and then once an hour
 * a short JSON report is POSTed to the collector. Plain http is accepted only
 * for loopback endpoints.
 *
 * <p>No player names, UUIDs or addresses are reported. The report carries a
 * random installation id from {@code identity.properties} and
 * {@code players_24h}, the number of distinct players seen within the last
 * 24 hours, counted from join events.
 *
 * <p>The HTTP call runs asynchronously and every failure is silent;
 * {@link #last} remembers the last round for {@code /thunderstruck telemetry}.
 */
final class Telemetry implements Listener {
    /** The report format version. */
    static final int SCHEMA = 1;

    /** The plugin slug sent in reports. */
    static final String PLUGIN = "thunderstruck";

    /** The default collector URL; the system property {@code thunderstruck.telemetryUrl} overrides it. */
    static final String DEFAULT_ENDPOINT = "https://stats.example/api/telemetry";

    /** Delay before the first report: one minute. */
    static final long FIRST_DELAY_TICKS = 1200;

    /** One report per hour. */
    static final long INTERVAL_TICKS = 72000;

    /** One day, the window of {@code players_24h}. */
    static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** The keys of the report, in order. */
    static final List<String> FIELDS = Collections.unmodifiableList(Arrays.asList(
            "schema", "id", "plugin", "plugin_version", "server_software",
            "minecraft_version", "java_version", "os_name", "os_arch",
            "server_port", "players_online", "players_max", "players_24h",
            "language", "license_tier", "license_provider", "license_key_id",
            "uptime_minutes"));

    /** How the last round went. */
    enum Result {
        /** The collector answered with a 2xx status. */
        DELIVERED,
        /** The collector answered with any other status. */
        REFUSED,
        /** Timeout, no route, broken TLS -- nothing answered. */
        NETWORK,
        /** Nothing was sent: the payload could not be built. */
        SKIPPED
    }

    /** The trace of the last round; read by {@code /thunderstruck telemetry}. */
    static final class Last {
        final long at;          // when the round ran, epoch millis
        final Result result;
        final int status;       // 0 = nothing answered
        final String json;      // the exact payload

        Last(long at, Result result, int status, String json) {
            this.at = at;
            this.result = result;
            this.status = status;
            this.json = json;
        }
    }

    private final Thunderstruck plugin;
    private final URI endpoint;

    private final Properties identity = new Properties();
    private final File identityFile;

    /** player UUID -> last seen (epoch millis), the window behind {@link #players24h}. */
    private final Map<UUID, Long> seen = new ConcurrentHashMap<>();

    private BukkitTask task;
    private long nextAt;            // epoch millis of the next round
    private volatile Last last;

    Telemetry(Thunderstruck plugin, File dataFolder) {
        this.plugin = plugin;

        // An unparsable or refused endpoint disables reporting, it does not
        // crash the plugin.
        endpoint = endpoint(System.getProperty("thunderstruck.telemetryUrl", DEFAULT_ENDPOINT));

        identityFile = new File(dataFolder, "identity.properties");

        // An unreadable file leaves the identity empty. A fresh id is then generated and saved
        // over the old file.
        if (identityFile.exists()) {
            try (InputStream in = new FileInputStream(identityFile)) {
                identity.load(in);
            } catch (IOException ignored) { }
        }

        // A missing or malformed id is replaced. UUID.toString is lowercase canonical, so a
        // generated id always matches.
        if (!UUID_TEXT.matcher(identity.getProperty("telemetry-id", "")).matches()) {
            identity.setProperty("telemetry-id", UUID.randomUUID().toString());
            saveIdentity();
        }

        // Players already on when the plugin starts: their join predates us,
        // but "used in the last 24 hours" is still true right now.
        long now = System.currentTimeMillis();

        for (Player p : Bukkit.getOnlinePlayers()) {
            seen.put(p.getUniqueId(), now);
        }
    }

    // Lowercase canonical UUID text.
    private static final Pattern UUID_TEXT =
            Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    /**
     * Accepts {@code https}, or plain {@code http} only to loopback. Returns
     * {@code null} for anything else, including unparsable or empty input.
     */
    static URI endpoint(String raw) {
        try {
            // Null becomes "", which has no host and is refused below.
            URI u = new URI(raw == null ? "" : raw.trim());
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);

            // Credentials, queries and fragments are not accepted.
            if (host.isEmpty()
                    || u.getRawUserInfo() != null
                    || u.getRawQuery() != null
                    || u.getRawFragment() != null) {
                return null;
            }

            // URI.getHost returns IPv6 literals in brackets, so "[::1]" is compared with them.
            boolean loopback = host.equals("127.0.0.1") || host.equals("localhost") || host.equals("[::1]");

            // Any other scheme, or plain http to a non-loopback host, yields null and so disables
            // reporting.
            return scheme.equals("https") || (scheme.equals("http") && loopback) ? u : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Writes the identity file with a header comment saying what it is. */
    private void saveIdentity() {
        try {
            // Creates the data folder on a first run, before anything else has written there.
            identityFile.getParentFile().mkdirs();

            try (OutputStream out = new FileOutputStream(identityFile)) {
                identity.store(out, "Thunderstruck: random identifiers of this installation. telemetry-id names the usage report; quote it to have its data deleted.");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save identity.properties: " + e.getMessage());
        }
    }

    String id() {
        return identity.getProperty("telemetry-id");
    }

    URI endpoint() {
        return endpoint;
    }

    boolean running() {
        return task != null;
    }

    /** Epoch millis of the next scheduled round, or {@code 0} while disabled. */
    long nextAt() {
        return nextAt;
    }

    Last last() {
        return last;
    }

    /**
     * Starts or stops the reporting. A valid endpoint is required; the first
     * start ever logs a one-time notice.
     */
    void setEnabled(boolean on) {
        // A null endpoint makes turning reporting on behave like stop().
        if (on && endpoint != null) {
            // Calling again while running neither reschedules nor resets nextAt.
            if (task != null) {
                return;
            }

            // The flag is persisted in the identity file, so the notice appears once per
            // installation rather than once per start.
            if (!"true".equals(identity.getProperty("telemetry-notice-shown"))) {
                plugin.getLogger().info("Anonymous usage statistics are on: about a minute after start and then once an hour this " +
                        "server sends " + endpoint.getHost() + " a short report (plugin, server, Minecraft and Java versions, " +
                        "player counts, the license tier), never player names, UUIDs or IPs. /thunderstruck telemetry shows it. " +
                        "To turn it off, set telemetry.enabled to false in config.yml and run /thunderstruck reload.");
                identity.setProperty("telemetry-notice-shown", "true");
                saveIdentity();
            }

            // Ticks are converted at 50 ms each: 1200 × 50 = 60 000 ms. This is only an estimate
            // when the server runs slower than 20 ticks a second.
            nextAt = System.currentTimeMillis() + FIRST_DELAY_TICKS * 50;
            task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, FIRST_DELAY_TICKS, INTERVAL_TICKS);
        } else {
            stop();
        }
    }

    void stop() {
        if (task != null) {
            task.cancel();
        }

        // A null task makes running() false and nextAt() report 0.
        task = null;
        nextAt = 0;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // A rejoin only refreshes the timestamp, so each UUID counts once.
        seen.put(e.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    /** The players seen within {@link #DAY_MILLIS}; older entries are removed while counting. */
    int players24h(long now) {
        int n = 0;

        // The ConcurrentHashMap iterator allows removal while counting, even alongside new joins.
        for (Iterator<Long> it = seen.values().iterator(); it.hasNext(); ) {
            // Using >= drops a player seen exactly a day ago. For example, seen at 0 with now at
            // 86 400 000 means removed.
            if (now - it.next() >= DAY_MILLIS) {
                it.remove();
            } else {
                n++;
            }
        }

        return n;
    }

    /**
     * A round comes due: build the payload on the main thread, send it
     * asynchronously. A payload that fails to build skips the round.
     */
    private void tick() {
        // nextAt is advanced first, so it moves on even when this round is skipped.
        nextAt = System.currentTimeMillis() + INTERVAL_TICKS * 50;

        String json;

        try {
            // The payload reads server state, so it is built here on the main thread. Only the
            // network call leaves it.
            json = payload();
        } catch (RuntimeException e) {
            // A skipped round records status 0 and an empty payload.
            last = new Last(System.currentTimeMillis(), Result.SKIPPED, 0, "");
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> send(json));
    }

    /** The request body, with the {@link #FIELDS} keys. */
    String payload() {
        Server s = Bukkit.getServer();

        Map<String, Object> o = new LinkedHashMap<>();
        o.put("schema", SCHEMA);
        o.put("id", id());
        o.put("plugin", PLUGIN);
        o.put("plugin_version", Thunderstruck.VERSION);
        o.put("server_software", text(serverSoftware(s)));
        o.put("minecraft_version", text(minecraftVersion(Bukkit.getBukkitVersion())));
        o.put("java_version", text(System.getProperty("java.version", "")));
        o.put("os_name", text(System.getProperty("os.name", "")));
        o.put("os_arch", text(System.getProperty("os.arch", "")));
        // A negative port or player limit is reported as 0.
        o.put("server_port", Math.max(0, s.getPort()));
        o.put("players_online", Bukkit.getOnlinePlayers().size());
        o.put("players_max", Math.max(0, s.getMaxPlayers()));
        o.put("players_24h", players24h(System.currentTimeMillis()));
        o.put("language", plugin.language());

        String tier = plugin.licenseTier();
        o.put("license_tier", tier);
        // A null tier throws here, and tick() records the round as SKIPPED. Every tier other than
        // "free" reports the same provider.
        o.put("license_provider", tier.equals("free") ? "none" : "polar");
        // Always sent, as null.
        o.put("license_key_id", null);
        // This is the JVM's uptime in whole minutes, so 119 999 ms reports 1.
        o.put("uptime_minutes", ManagementFactory.getRuntimeMXBean().getUptime() / 60_000);

        return json(o);
    }

    /** POSTs the report and records the outcome; failures are silent. */
    private void send(String json) {
        int status = 0;
        HttpURLConnection c = null;
        Result result;

        try {
            c = (HttpURLConnection) new URL(endpoint.toString()).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(10_000);
            c.setReadTimeout(15_000);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "Thunderstruck/" + Thunderstruck.VERSION + " (stats.example)");

            byte[] body = json.getBytes(StandardCharsets.UTF_8);

            // A fixed length sends a Content-Length header instead of chunked encoding.
            c.setFixedLengthStreamingMode(body.length);

            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }

            // When nothing answers, this throws an IOException, so status stays 0 and the round
            // counts as NETWORK.
            status = c.getResponseCode();

            // Integer division makes every status from 200 to 299 count as delivered. For example,
            // 204 is DELIVERED and 404 is REFUSED.
            result = status / 100 == 2 ? Result.DELIVERED : Result.REFUSED;
        } catch (IOException e) {
            result = Result.NETWORK;     // timeout, no route, broken TLS
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }

        // last is volatile because it is written on the async thread and read by the command on
        // the main thread.
        last = new Last(System.currentTimeMillis(), result, status, json);
    }

    /**
     * The server software: what {@link Server#getName()} reports, trimmed,
     * with {@code "CraftBukkit"} reported as {@code "Spigot"} when Spigot's
     * classes are present.
     */
    static String serverSoftware(Server s) {
        String name;

        try {
            name = s.getName();
        } catch (RuntimeException e) {
            name = null;
        }

        // Spigot is detected by its config class; a failing probe means no.
        boolean spigot;

        try {
            // The lookup uses the server's class loader and does not initialize the class.
            Class.forName("org.spigotmc.SpigotConfig", false, s.getClass().getClassLoader());
            spigot = true;
        } catch (ClassNotFoundException | LinkageError | RuntimeException e) {
            spigot = false;
        }

        String n = name == null ? "" : name.trim();

        if (n.isEmpty()) {
            return spigot ? "Spigot" : "";
        }

        // "CraftBukkit" in any letter case is replaced only when the Spigot class is found. Any
        // other name passes through as it is.
        return n.equalsIgnoreCase("CraftBukkit") && spigot ? "Spigot" : n;
    }

    /** The public release read out of the Bukkit version ("1.20.4-R0.1-SNAPSHOT" -> "1.20.4"). */
    static String minecraftVersion(String bukkitVersion) {
        if (bukkitVersion == null) {
            return "";
        }

        int dash = bukkitVersion.indexOf('-');

        // When there is no dash, or the dash comes first, the whole string is returned.
        return dash > 0 ? bukkitVersion.substring(0, dash) : bukkitVersion;
    }

    /** Trimmed, control characters removed, at most 64 characters. */
    static String text(String s) {
        StringBuilder b = new StringBuilder();
        String t = s == null ? "" : s.trim();

        // The limit counts only kept characters, so removed control characters do not use up the
        // 64.
        for (int i = 0; i < t.length() && b.length() < 64; i++) {
            if (!Character.isISOControl(t.charAt(i))) {
                b.append(t.charAt(i));
            }
        }

        return b.toString();
    }

    /** A minimal JSON object encoder. */
    static String json(Map<String, Object> o) {
        StringBuilder b = new StringBuilder("{");
        boolean first = true;

        for (Map.Entry<String, Object> e : o.entrySet()) {
            if (!first) {
                b.append(',');
            }

            first = false;

            quote(b, e.getKey()).append(':');

            Object v = e.getValue();

            // Null is written as JSON null, which is how license_key_id is always sent.
            if (v == null) {
                b.append("null");
            } else if (v instanceof Number || v instanceof Boolean) {
                b.append(v);
            } else {
                quote(b, String.valueOf(v));
            }
        }

        return b.append('}').toString();
    }

    private static StringBuilder quote(StringBuilder b, String s) {
        b.append('"');

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }

        return b.append('"');
    }

}
