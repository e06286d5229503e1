package fyi.coolapps.thunderstruck;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * The update check: asks the update site for the newest version and, when it is newer than this
 * one, can save its jar into the server's update folder under this plugin's jar name, where the
 * server swaps it in at the next start. Admins who join are told about a newer version.
 *
 * <p>The answer is a JSON object: {@code {"version": "1.2.0", "download": "<url of the jar>"}}.
 * Like telemetry, plain http is accepted only for loopback, and every failure is a line of text,
 * never an exception.
 */
final class Updates implements Listener {
    /** The default update site; the system property {@code thunderstruck.updatesUrl} overrides it. */
    static final String DEFAULT_URL = "https://plugins.example/api/updates/thunderstruck";

    /** Where a version without a download address can be had. */
    static final String PAGE = "https://plugins.example/thunderstruck";

    private final Thunderstruck plugin;
    private final URI url;

    /** Written by the check off the main thread, read by joins on it. */
    private volatile String newer;
    private volatile String download;

    Updates(Thunderstruck plugin) {
        this.plugin = plugin;
        // A refused URL turns the check into a line saying so.
        url = Telemetry.endpoint(System.getProperty("thunderstruck.updatesUrl", DEFAULT_URL));
    }

    /** The newer version that the last check found, else null. */
    String newer() {
        return newer;
    }

    /** Asks the update site; returns one English line for the console. */
    String check(boolean save) {
        if (url == null) {
            return "Update check: the update site's address is refused (https, or http to this machine).";
        }
        String version;
        try {
            HttpURLConnection c = open(url);
            int status = c.getResponseCode();
            if (status / 100 != 2) {
                c.disconnect();
                return "Update check: the update site answered HTTP " + status + ".";
            }
            Object o;
            try (InputStream in = c.getInputStream()) {
                o = Json.parse(new String(readAll(in), StandardCharsets.UTF_8));
            } finally {
                c.disconnect();
            }
            Object v = o instanceof Map ? ((Map<?, ?>) o).get("version") : null;
            if (!(v instanceof String) || ((String) v).trim().isEmpty()) {
                return "Update check: the update site's answer could not be read.";
            }
            version = ((String) v).trim();
            Object d = ((Map<?, ?>) o).get("download");
            download = d instanceof String ? (String) d : PAGE;
        } catch (IOException e) {
            return "Update check: the update site could not be reached (" + e.getMessage() + ").";
        } catch (RuntimeException e) {
            return "Update check: the update site's answer could not be read.";
        }
        if (compare(version, Thunderstruck.VERSION) <= 0) {
            newer = null;
            return "Thunderstruck " + Thunderstruck.VERSION + " is up to date.";
        }
        newer = version;
        String out = "Thunderstruck " + version + " is out (this server runs " + Thunderstruck.VERSION + ")";
        if (!save) {
            return out + ": " + download;
        }
        File folder = plugin.getServer().getUpdateFolderFile();
        File tmp = null;
        try {
            URI from = Telemetry.endpoint(download);
            if (from == null) {
                throw new IOException("its address is refused");
            }
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException(folder + " cannot be made");
            }
            // Fetched beside its place, then moved there, so the server never swaps in half a jar.
            tmp = File.createTempFile("Thunderstruck-", ".part", folder);
            HttpURLConnection c = open(from);
            if (c.getResponseCode() / 100 != 2) {
                c.disconnect();
                throw new IOException("HTTP " + c.getResponseCode());
            }
            try (InputStream in = c.getInputStream()) {
                Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                c.disconnect();
            }
            File jar = new File(folder, plugin.jarName());
            Files.move(tmp.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return out + ", saved as " + folder.getName() + "/" + jar.getName() + ": the server uses it from its next start.";
        } catch (IOException | RuntimeException e) {
            if (tmp != null && !tmp.delete()) {
                tmp.deleteOnExit();
            }
            return out + "; the download failed (" + e.getMessage() + "): get it from " + download;
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        String version = newer;
        if (version != null && p.hasPermission("thunderstruck.admin")) {
            p.sendMessage(plugin.msg("update-available", "version", version,
                    "current", Thunderstruck.VERSION, "url", download));
        }
    }

    /** Number by number: 1.10.0 is newer than 1.9.2. A part that is not a number counts as 0. */
    static int compare(String a, String b) {
        String[] x = a.split("[.-]");
        String[] y = b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(part(x, i), part(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        try {
            return i < parts.length ? Long.parseLong(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A GET with the timeouts and User-Agent of telemetry's POST. */
    private static HttpURLConnection open(URI uri) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(15_000);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", "Thunderstruck/" + Thunderstruck.VERSION + " (stats.example)");
        return c;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            all.write(buf, 0, n);
        }
        return all.toByteArray();
    }
}
