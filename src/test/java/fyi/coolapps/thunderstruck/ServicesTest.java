package fyi.coolapps.thunderstruck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import org.bukkit.event.player.PlayerJoinEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Telemetry's endpoint rule, player window and report; the update check; the first load of a broken config. */
class ServicesTest {
    @TempDir
    File dir;

    @Test
    void telemetryEndpointTakesHttpsOrLoopbackHttpOnly() {
        assertNotNull(Telemetry.endpoint(" https://stats.example/api "));
        assertNotNull(Telemetry.endpoint("http://127.0.0.1:8765/api"));
        assertNotNull(Telemetry.endpoint("http://[::1]/api"));
        assertNull(Telemetry.endpoint("http://stats.example/api"));
        assertNull(Telemetry.endpoint("https://stats.example/api?x=1"));
        assertNull(Telemetry.endpoint("https://me@stats.example/api"));
        assertNull(Telemetry.endpoint("ftp://stats.example/api"));
        assertNull(Telemetry.endpoint(null));
    }

    @Test
    void telemetryCountsPlayersOfTheLastDayAndReportsItsFields() {
        StandIn s = new StandIn(dir, null, false);
        s.run("join Steve", "join Alex");
        Telemetry t = new Telemetry(s.plugin(), new File(dir, "t"));
        t.onJoin(new PlayerJoinEvent(s.player("Steve")));
        long now = System.currentTimeMillis();
        assertEquals(2, t.players24h(now));
        assertEquals(0, t.players24h(now + Telemetry.DAY_MILLIS));

        Map<?, ?> report = (Map<?, ?>) Json.parse(t.payload());
        assertEquals(Telemetry.FIELDS, new ArrayList<>(report.keySet()));
        assertEquals(t.id(), report.get("id"));
        assertEquals("1.21.4", report.get("minecraft_version"));
        assertEquals("StandIn", report.get("server_software"));
        assertEquals(2L, report.get("players_online"));
        assertEquals("none", report.get("license_provider"));
        assertTrue(report.containsKey("license_key_id") && report.get("license_key_id") == null);
        assertEquals("1.20.4", Telemetry.minecraftVersion("1.20.4-R0.1-SNAPSHOT"));
        assertEquals("ab", Telemetry.text(" a\u0007b "));
    }

    @Test
    void updateCheckComparesVersionsNumberByNumber() throws Exception {
        assertTrue(Updates.compare("1.10.0", "1.9.2") > 0);
        assertEquals(0, Updates.compare("1.1", "1.1.0"));
        assertTrue(Updates.compare("1.1.0", "1.1.1-SNAPSHOT") < 0);

        StandIn s = new StandIn(dir, null, false);
        Updates updates = new Updates(s.plugin());
        assertEquals("Update check: the update site answered HTTP 404.", updates.check(true));
        File same = new File(StandIn.SITE, "Thunderstruck-1.1.0.jar");
        File newer = new File(StandIn.SITE, "Thunderstruck-1.10.0.jar");
        Files.write(same.toPath(), new byte[1]);
        try {
            assertEquals("Thunderstruck 1.1.0 is up to date.", updates.check(true));
            assertNull(updates.newer());
            Files.write(newer.toPath(), new byte[1]);
            assertTrue(updates.check(false).startsWith("Thunderstruck 1.10.0 is out (this server runs 1.1.0): http://127.0.0.1:"));
            assertEquals("1.10.0", updates.newer());
            assertFalse(s.file("plugins/update").exists());
        } finally {
            assertTrue(same.delete() && newer.delete());
        }
    }

    @Test
    void aBrokenConfigAtFirstLoadUsesTheDefaultsAndKeepsNoKey() {
        StandIn s = new StandIn(dir, "license:\n  key: TSPRO-12345678-1234-1234-1234-123456789ABC\nworlds: [\n", false);
        assertTrue(s.all().contains("config.yml could not be read:"));
        assertTrue(s.all().contains("Using the default settings until it is fixed."));
        assertTrue(s.run("thunderstruck status").contains("Worlds: every world"));
        assertFalse(s.file(".coolapps/thunderstruck/license-key.properties").exists());
    }
}
