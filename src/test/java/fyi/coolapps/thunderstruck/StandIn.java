package fyi.coolapps.thunderstruck;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;

import standin.services.Services;

/**
 * Test helper: the plugin in the stand-in server, loaded from target/classes as the server loads
 * a jar, with the stand-in services on loopback behind the system properties the plugin reads.
 */
final class StandIn {
    static final File SITE;

    static {
        try {
            SITE = Files.createTempDirectory("site").toFile();
            String at = "http://127.0.0.1:" + Services.start(0, SITE).getAddress().getPort();
            System.setProperty("thunderstruck.polarBase", at + "/v1/customer-portal/license-keys");
            System.setProperty("thunderstruck.polarOrg", "standin");
            System.setProperty("thunderstruck.telemetryUrl", at + "/api/telemetry");
            System.setProperty("thunderstruck.updatesUrl", at + "/api/updates/thunderstruck");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    final File folder;
    final Server server;
    private int mark;

    /** A server in folder; config, when not null, is written as config.yml first. */
    StandIn(File folder, String config, boolean luckPerms) {
        this.folder = folder;
        if (config != null) {
            write("plugins/Thunderstruck/config.yml", config);
        }
        server = new Server(folder, null);
        // The stand-in LuckPerms comes from the stubs build that the test command runs first.
        server.start(luckPerms
                ? new File[] { new File("target/classes"), new File("stubs/luckperms/target/LuckPerms.jar") }
                : new File[] { new File("target/classes") });
    }

    Thunderstruck plugin() {
        return (Thunderstruck) server.getPluginCommand("thunderstruck").getPlugin();
    }

    Player player(String name) {
        for (Player p : server.getOnlinePlayers()) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /** Console lines, then two ticks; what they printed. */
    String run(String... lines) {
        mark = server.output().size();
        for (String line : lines) {
            server.console(line);
        }
        return since(2);
    }

    /** Ticks, then what was printed since the last run(). */
    String since(int ticks) {
        server.tick(ticks);
        List<String> out = server.output();
        return String.join("\n", out.subList(Math.min(mark, out.size()), out.size()));
    }

    String all() {
        return String.join("\n", server.output());
    }

    File file(String path) {
        return new File(folder, path);
    }

    String read(String path) {
        try {
            return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void write(String path, String text) {
        try {
            file(path).getParentFile().mkdirs();
            Files.write(file(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
