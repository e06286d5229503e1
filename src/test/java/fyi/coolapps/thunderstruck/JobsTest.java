/*
 * End-to-end tests that start the plugin inside StandIn and drive it with text commands such as
 * join, kill, op, tab and thunderstruck. They then look for lines in the recorded output, for
 * files under the temporary directory, and for messages to players, which are written as [to
 * name]. Each test builds its own StandIn from a config.yml text or null and a flag that only the
 * rank test sets. Two tests use files under StandIn.SITE, and the update test removes its jar
 * afterwards so that later tests find no newer version.
 */
package fyi.coolapps.thunderstruck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of shared/JOBS.md, through the plugin as the stand-in server runs it. */
class JobsTest {
    @TempDir
    File dir;

    @Test
    void startWritesFilesAndLogsBannerSummaryAndFreeLimits() {
        // A null config text gives the defaults: the files and the .coolapps folder are created,
        // the banner and summary are logged, and no Pro warning appears.
        StandIn s = new StandIn(dir, null, false);
        for (String f : new String[] { "plugins/Thunderstruck/config.yml", "plugins/Thunderstruck/messages_en.yml",
                "plugins/Thunderstruck/identity.properties", ".coolapps/README.txt" }) {
            assertTrue(s.file(f).isFile(), f);
        }
        assertTrue(s.file(".coolapps/thunderstruck").isDirectory());
        assertTrue(s.all().contains("T H U N D E R S T R U C K"));
        assertTrue(s.all().contains("[Thunderstruck] Lightning: ALL; sound: ALL, 1 sound."));
        assertFalse(s.all().contains("Pro feature"));
        // With the defaults, a death plays the thunder sound to the dying player.
        assertTrue(s.run("join Steve", "kill Steve").contains("[to Steve] sound minecraft:entity.lightning_bolt.thunder MASTER"));

        // A second server in its own subfolder turns the banner off, so the plain version line
        // shows; its rank and its two sounds draw the two Free warnings.
        StandIn t = new StandIn(new File(dir, "b"), "banner: false\nranks:\n  vip: {}\nsound:\n  sounds: [a.b, c.d]\n", false);
        assertTrue(t.all().contains("[Thunderstruck] Thunderstruck v1.1.0"));
        assertTrue(t.all().contains("Ranks are a Pro feature"));
        assertTrue(t.all().contains("Several sounds are a Pro feature"));
    }

    @Test
    void deathStrikesForTheLightningAudienceAndPlaysTheFirstSoundOnFree() {
        StandIn s = new StandIn(dir, "lightning: {audience: RADIUS, radius: 10}\nsound:\n  audience: world\n"
                + "  sounds:\n    - {sound: ambient.cave, volume: 0.5, pitch: 2, category: music, delay: 5}\n"
                + "    - entity.lightning_bolt.thunder\n", false);
        // Lightning reaches 10 blocks, so Steve at 0 and Alex at 5 see the bolt and Bob at 50 does
        // not; the bolt lands at y -64.0 although Steve stands at -80.
        String out = s.run("join Steve world 0 -80 0", "join Alex world 5 -80 0", "join Bob world 50 -80 0",
                "join Nia world_nether 0 70 0", "kill Steve");
        assertTrue(out.contains("[to Steve] bolt world 0.0 -64.0 0.0"));
        assertTrue(out.contains("[to Alex] bolt world 0.0 -64.0 0.0"));
        assertFalse(out.contains("[to Bob] bolt"));
        // Free plays only the first sound, and its delay of 5 keeps it out of the output at the
        // kill.
        assertFalse(out.contains("sound"), out);
        // Read after the delay, the sound reaches every player in world, matching audience world,
        // but not Nia in the nether, and it keeps its volume, pitch and MUSIC category.
        out = s.since(5);
        for (String p : new String[] { "Steve", "Alex", "Bob" }) {
            assertTrue(out.contains("[to " + p + "] sound minecraft:ambient.cave MUSIC volume 0.50 pitch 2.00"), p);
        }
        assertFalse(out.contains("[to Nia]"));
        assertFalse(out.contains("thunder"));
    }

    @Test
    void worldRuleDecidesWhereDeathsStrikeAndOldListIsMigrated() {
        // At start, the old disabled-worlds list is rewritten in place, and its trailing comment
        // moves to worlds:.
        StandIn s = new StandIn(dir, "# mine\ndisabled-worlds: # no bolts\n  - world_nether\nbanner: false\n", false);
        assertEquals("# mine\nworlds: # no bolts\n  mode: except\n  list:\n    - world_nether\nbanner: false\n",
                s.read("plugins/Thunderstruck/config.yml"));
        s.run("join Steve world 0 70 0", "join Nia world_nether 0 70 0");
        assertFalse(s.run("kill Nia").contains("bolt"));
        assertTrue(s.run("kill Steve").contains("[to Steve] bolt"));

        // Switching to only world_nether by reload flips both deaths.
        s.write("plugins/Thunderstruck/config.yml", "worlds: {mode: only, list: [world_nether]}\n");
        s.run("thunderstruck reload");
        assertFalse(s.run("kill Steve").contains("bolt"));
        assertTrue(s.run("kill Nia").contains("[to Nia] bolt world_nether"));
    }

    @Test
    void statusShowsVersionTierAudiencesRanksAndWorlds() {
        String out = new StandIn(dir, "sound: {audience: RADIUS, radius: 7.5}\n", false).run("thunderstruck status");
        // Each line is a separate check, so the order of the status lines is not tested.
        for (String line : new String[] { "Thunderstruck v1.1.0 | Free", "Lightning: ALL", "Sound: RADIUS 7.5, 1 sound(s)",
                "Ranks: none (no LuckPerms)", "Worlds: every world" }) {
            assertTrue(out.contains(line), line);
        }
    }

    @Test
    void reloadTakesNewSettingsAndKeepsThemWhenConfigIsBroken() {
        StandIn s = new StandIn(dir, null, false);
        // The rewritten config switches the language to Spanish, turns telemetry off, limits
        // worlds to w, and sets a key that gets refused.
        s.write("plugins/Thunderstruck/config.yml", "language: es\ntelemetry: {enabled: false}\n"
                + "worlds: {mode: only, list: [w]}\nlicense:\n  key: TSPRO-12345678-1234-1234-1234-123456789ABC\n");
        String out = s.run("thunderstruck reload", "thunderstruck status", "thunderstruck telemetry");
        assertTrue(out.contains("Se recargaron config.yml"));
        assertTrue(out.contains("Mundos: solo w"));
        assertTrue(out.contains("Los informes de uso están apagados"));
        assertTrue(out.contains("License: Free. Polar rechazó la clave: License key not valid."));

        // An unclosed flow list makes config.yml unreadable: the reload fails and logs that the
        // settings in use stay, and status still shows the earlier world limit, in Spanish.
        s.write("plugins/Thunderstruck/config.yml", "worlds: [\n");
        out = s.run("thunderstruck reload", "thunderstruck status");
        assertTrue(out.contains("config.yml could not be read:"));
        assertTrue(out.contains("The settings in use stay until it is fixed."));
        assertTrue(out.contains("No se pudo leer config.yml"));
        assertTrue(out.contains("Mundos: solo w"));
    }

    @Test
    void testCommandPlaysAProfileWithoutADeath() {
        StandIn s = new StandIn(dir, "ranks:\n  vip: {lightning: {audience: PLAYER}}\n", false);
        s.run("join Steve world 0 70 0", "join Alex world 9 70 0");
        // Steve lacks the permission until he is op.
        assertTrue(s.run("as Steve thunderstruck test").contains("[to Steve] I'm sorry, but you do not have permission"));
        String out = s.run("op Steve", "as Steve thunderstruck test");
        // Without arguments, the sender is the target and general plays; Alex sees the bolt at
        // Steve's spot.
        assertTrue(out.contains("[to Alex] bolt world 0.0 70.0 0.0"));
        assertTrue(out.contains("[to Steve] [Thunderstruck] The general effect played at Steve."));
        // Naming Alex plays at his position, 9 blocks out, and Steve sees that bolt.
        assertTrue(s.run("thunderstruck test general Alex").contains("[to Steve] bolt world 9.0 70.0 0.0"));
        assertTrue(s.run("thunderstruck test nope Alex").contains("There is no profile nope. Profiles: general, vip."));
        assertTrue(s.run("thunderstruck test general Zed").contains("No player Zed is online. Online: Steve, Alex."));
        out = s.run("thunderstruck test vip Alex");
        // Naming the rank profile vip on Free stops with the Pro message and plays no bolt.
        assertTrue(out.contains("Ranks are a Pro feature: this server runs Free, so vip does not play."));
        assertFalse(out.contains("bolt"));
        // From the console with no player named, the command asks for one; an unknown word prints
        // the usage.
        assertTrue(s.run("thunderstruck test").contains("From the console, name a player"));
        assertTrue(s.run("thunderstruck nonsense").contains("/thunderstruck telemetry - the anonymous usage report"));
    }

    @Test
    void licenseActivateSavesChecksRestoresAndDeactivates() {
        StandIn s = new StandIn(dir, null, false);
        // A word that is not a key is refused with its own message.
        assertTrue(s.run("thunderstruck license activate nope").contains("That is not a Thunderstruck Pro key"));
        String out = s.run("thunderstruck license activate tspro-12345678-1234-1234-1234-123456789abc");
        // A lowercase key is saved uppercased and shown shortened as TSPRO-1...9ABC, and the check
        // leaves the server on Free.
        assertTrue(out.contains("Key TSPRO-1...9ABC saved; checking it with Polar..."));
        assertTrue(out.contains("Free: Polar refused the key: License key not valid."));
        String config = s.read("plugins/Thunderstruck/config.yml");
        assertTrue(config.contains("# A Thunderstruck Pro key unlocks ranks")
                && config.contains("license:\n  key: \"TSPRO-12345678-1234-1234-1234-123456789ABC\"\n"));
        // The key is also written under .coolapps/thunderstruck, outside the plugin folder.
        assertTrue(s.read(".coolapps/thunderstruck/license-key.properties").contains("TSPRO-12345678"));
        assertTrue(s.run("thunderstruck license").contains("License: Free, key TSPRO-1...9ABC."));
        s.server.stop();

        // After the server stops and config.yml is deleted, a new start restores the key from that
        // copy into a fresh config.yml.
        assertTrue(s.file("plugins/Thunderstruck/config.yml").delete());
        StandIn again = new StandIn(dir, null, false);
        assertTrue(again.all().contains("its license.key came back from .coolapps/thunderstruck/"), again.all());
        assertTrue(again.read("plugins/Thunderstruck/config.yml").contains("key: \"TSPRO-12345678-1234-1234-1234-123456789ABC\""));
        // Deactivating blanks the key in config.yml and deletes the copy.
        assertTrue(again.run("thunderstruck license deactivate").contains("The key was removed and this server's seat freed."));
        assertTrue(again.read("plugins/Thunderstruck/config.yml").contains("license:\n  key: \"\"\n"));
        assertFalse(again.file(".coolapps/thunderstruck/license-key.properties").exists());
    }

    @Test
    void telemetryReportsAMinuteAfterStartAndStopsWhenDisabled() throws Exception {
        StandIn s = new StandIn(dir, null, false);
        // The regex pulls the telemetry-id value out of identity.properties so that the report can
        // be matched to it.
        String id = s.read("plugins/Thunderstruck/identity.properties")
                .replaceAll("(?s).*telemetry-id=(\\S+).*", "$1");
        // There is no report at tick 1199; one more tick, 1200 in all, sends it.
        s.server.tick(1199);
        assertTrue(s.run("thunderstruck telemetry").contains("No report has been made yet."));
        s.server.tick(1);
        String out = s.run("thunderstruck telemetry");
        assertTrue(out.contains("delivered (HTTP 204)"));
        String report = new String(Files.readAllBytes(new File(StandIn.SITE, "telemetry.jsonl").toPath()));
        assertTrue(report.contains("\"id\":\"" + id + "\""));
        // Turning telemetry off and reloading changes the telemetry answer.
        s.write("plugins/Thunderstruck/config.yml", "telemetry:\n  enabled: false\n");
        assertTrue(s.run("thunderstruck reload", "thunderstruck telemetry").contains("Usage reports are off"));
    }

    @Test
    void updateCheckFindsAndSavesANewerJarAndTellsAnAdmin() throws Exception {
        // A 1.2.0 jar placed in StandIn.SITE gives the update check a newer version to find.
        File release = new File(StandIn.SITE, "Thunderstruck-1.2.0.jar");
        Files.write(release.toPath(), "new jar".getBytes());
        try {
            StandIn s = new StandIn(dir, null, false);
            // The output read with since(1202) holds the check's line, and the saved file under
            // the plugin's jar name holds the jar's bytes.
            String out = s.since(1202);
            assertTrue(out.contains("Thunderstruck 1.2.0 is out (this server runs 1.1.0), saved as update/"), out);
            assertEquals("new jar", s.read("plugins/update/" + s.plugin().jarName()));
            // Only the op who joins is told; Alex gets no message at all.
            out = s.run("op Steve", "join Steve", "join Alex");
            assertTrue(out.contains("[to Steve] [Thunderstruck] Thunderstruck 1.2.0 is out (this server runs 1.1.0)"));
            assertFalse(out.contains("[to Alex]"));
        } finally {
            // Deleting the jar keeps other tests from seeing a newer version, and the test fails
            // if the jar cannot be removed.
            assertTrue(release.delete());
        }
    }

    @Test
    void ranksGoByLuckPermsWeightOrPermissionAndFreeStillShowsThem() throws Exception {
        File lp = new File(dir, "plugins/LuckPerms/config.yml");
        lp.getParentFile().mkdirs();
        // Group weights and memberships: Steve is in vip (10) and mod (20), and Alex is in helper
        // (10) and vip (10).
        Files.write(lp.toPath(), "groups: {vip: 10, mod: 20, helper: 10}\nusers: {Steve: [vip, mod], Alex: [helper, vip]}\n".getBytes());
        StandIn s = new StandIn(dir, "ranks:\n  vip: {}\n  mod: {}\n  helper: {}\n", true);
        assertTrue(s.all().contains("ranks: vip, mod, helper (LuckPerms)."));
        s.run("join Steve", "join Alex", "join Bob");
        assertTrue(s.run("thunderstruck status").contains("Ranks: vip, mod, helper (LuckPerms hooked)"));
        Map<String, Profile> ranks = new LinkedHashMap<>();
        for (String r : Arrays.asList("vip", "mod", "helper")) {
            ranks.put(r, s.plugin().profile(r));
        }
        Ranks lookup = new Ranks(Logger.getAnonymousLogger());
        assertTrue(lookup.hook());
        // Steve gets mod, the heaviest; Alex's tie at 10 goes to vip, which is listed before
        // helper in ranks; Bob has no group and gets null.
        assertEquals("mod", lookup.pick(s.player("Steve"), ranks).name);
        assertEquals("vip", lookup.pick(s.player("Alex"), ranks).name);
        assertNull(lookup.pick(s.player("Bob"), ranks));
        // Without LuckPerms, the permission names the rank.
        s.player("Bob").addAttachment(s.plugin(), "thunderstruck.rank.helper", true);
        assertEquals("helper", new Ranks(Logger.getAnonymousLogger()).pick(s.player("Bob"), ranks).name);
        // Free never passes the licence: everyone gets general.
        assertEquals("general", s.plugin().profileFor(s.player("Steve")).name);
    }

    @Test
    void everySoundPlaysAfterItsDelayOnPro() {
        // Two sounds, the second delayed by 10 ticks.
        StandIn s = new StandIn(dir, "sound:\n  sounds: [a.b, {sound: c.d, delay: 10}]\n", false);
        s.run("join Steve");
        Player steve = s.player("Steve");
        // Pro is never reached here: the effect plays the profile as Pro would hand it over.
        s.plugin().effect().play(steve, steve.getLocation(), s.plugin().profile("general"));
        // The output of since(9) has a.b but not c.d, and since(10) has c.d, so the second sound
        // waits for its delay of 10.
        String out = s.since(9);
        assertTrue(out.contains("sound minecraft:a.b"));
        assertFalse(out.contains("c.d"));
        assertTrue(s.since(10).contains("[to Steve] sound minecraft:c.d MASTER"));
    }

    @Test
    void unknownLanguageWarnsAndUsesEnglish() {
        StandIn s = new StandIn(dir, "language: fr\n", false);
        // fr has no messages, so the warning lists en and es, and the status text stays English.
        assertTrue(s.all().contains("language: there are no messages in \"fr\" (en, es); using English."));
        assertTrue(s.run("thunderstruck status").contains("Worlds: every world"));
    }

    @Test
    void tabCompletesSubcommandsLicenseWordsProfilesAndPlayers() {
        StandIn s = new StandIn(dir, "ranks:\n  vip: {}\n", false);
        // test followed by a space completes the profile word from nothing, so both profiles are
        // offered.
        String out = s.run("join Steve", "op Steve", "join Alex", "tab Steve thunderstruck t", "tab Steve thunderstruck license D",
                "tab Steve thunderstruck test ", "tab Steve thunderstruck test vip a");
        // Completions match case-insensitively: t gives two subcommands, D gives deactivate, and a
        // gives Alex.
        for (String line : new String[] { "tab: telemetry, test", "tab: deactivate", "tab: general, vip", "tab: Alex" }) {
            assertTrue(Arrays.asList(out.split("\n")).contains("[to Steve] " + line), out);
        }
    }
}
