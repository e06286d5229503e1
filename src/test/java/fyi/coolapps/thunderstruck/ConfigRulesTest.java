/*
 * Unit tests for the parsing and selection rules beneath the settings, each calling its class
 * directly: Audience, Profile, SoundSpec, RankPick, WorldRule, WorldsMigration and Json. Warnings
 * from Profile and SoundSpec are collected through Logs, and their text is checked word for word.
 * The Audience test builds its players through StandIn commands. The tests share nothing but a
 * fresh temporary directory.
 */
package fyi.coolapps.thunderstruck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the settings rest on: audiences, profiles, sounds, rank weights, worlds and JSON. */
class ConfigRulesTest {
    @TempDir
    File dir;

    private static YamlConfiguration yaml(String text) throws Exception {
        YamlConfiguration c = new YamlConfiguration();
        c.loadFromString(text);
        return c;
    }

    @Test
    void audienceParsesNamesAndAliases() {
        // Surrounding spaces are trimmed, and nearby is an alias of RADIUS.
        assertEquals(Audience.RADIUS, Audience.parse(" nearby "));
        // YAML reads off as false: it has to mean NONE.
        assertEquals(Audience.NONE, Audience.parse(String.valueOf(false)));
        assertNull(Audience.parse("sideways"));
        assertNull(Audience.parse(null));
        // Only RADIUS shows its radius in the description.
        assertEquals("RADIUS 16", Audience.describe(Audience.RADIUS, 16));
        assertEquals("WORLD", Audience.describe(Audience.WORLD, 16));
    }

    @Test
    void audienceSelectsPlayersAtTheMomentOfTheCall() {
        StandIn s = new StandIn(dir, null, false);
        s.run("join Steve world 0 70 0", "join Alex world 3 70 0", "join Nia world_nether 0 70 0");
        Player steve = s.player("Steve");
        Location at = steve.getLocation();
        // Steve and Alex are in world, 3 blocks apart, and Nia is in world_nether. So ALL gives 3,
        // WORLD gives 2, and RADIUS with radius 2 gives only Steve himself.
        assertEquals(3, Audience.ALL.select(steve, at, 1).size());
        assertEquals(2, Audience.WORLD.select(steve, at, 1).size());
        assertEquals(Collections.singletonList(steve), Audience.RADIUS.select(steve, at, 2));
        // A radius of -3 yields the same two players as WORLD.
        assertEquals(2, Audience.RADIUS.select(steve, at, -3).size());
        assertEquals(Collections.emptyList(), Audience.NONE.select(steve, at, 9));
        s.run("quit Steve");
        // Selection reads who is online at the call: after the quit, PLAYER finds no one, even for
        // Steve's own object.
        assertEquals(Collections.emptyList(), Audience.PLAYER.select(steve, at, 9));
    }

    @Test
    void profileInheritsFromGeneralAndKeepsFallbacksForBadValues() throws Exception {
        Logs logs = new Logs();
        // The root holds the general settings with two bad sound values, and three ranks override
        // parts of the sound section.
        YamlConfiguration c = yaml("lightning: {audience: world, radius: 20}\nsound: {audience: sideways, radius: -3, sounds: [a.b, c.d]}\n"
                + "ranks:\n  vip: {sound: {audience: player, radius: abc}}\n  mute: {sound: {sounds: []}}\n"
                + "  one: {sound: {sounds: {sound: e.f, delay: 4}}}\n");
        Profile general = Profile.load("x", c, null, logs.log);
        assertEquals("general", general.name);
        assertEquals(Audience.WORLD, general.lightningAudience);
        // sideways is refused, so the audience falls back to ALL and the radius of -3 falls back
        // to DEFAULT_RADIUS, each with a logged line.
        assertEquals(Audience.ALL, general.soundAudience);
        assertEquals(Profile.DEFAULT_RADIUS, general.soundRadius);
        assertTrue(logs.all().contains("sound.audience: \"sideways\" is not ALL, WORLD, RADIUS, PLAYER or NONE; using ALL."));
        assertTrue(logs.all().contains("sound.radius: \"-3\" must be a number of blocks above 0; using 64.0."));

        Profile vip = Profile.load("vip", c.getConfigurationSection("ranks.vip"), general, logs.log);
        // vip sets only its sound section, so lightning comes from general; its radius abc logs a
        // fallback of -1.0, not general's 64.
        assertEquals(Audience.WORLD, vip.lightningAudience);
        assertEquals(20, vip.lightningRadius);
        assertEquals(Audience.PLAYER, vip.soundAudience);
        assertEquals(general.sounds, vip.sounds);
        assertTrue(logs.all().contains("ranks.vip.sound.radius: \"abc\" is not a number; using -1.0."));
        // An explicit empty list silences the rank instead of inheriting general's sounds, and a
        // single map stands as a one-sound list.
        assertTrue(Profile.load("mute", c.getConfigurationSection("ranks.mute"), general, logs.log).sounds.isEmpty());
        assertEquals(4, Profile.load("one", c.getConfigurationSection("ranks.one"), general, logs.log).sounds.get(0).delayTicks);

        // With two sounds, firstSoundOnly keeps just the first; with one sound it returns the same
        // object, as assertSame checks.
        assertEquals(Collections.singletonList(general.sounds.get(0)), general.firstSoundOnly().sounds);
        Profile plain = Profile.load("general", yaml("banner: true"), null, logs.log);
        assertSame(plain, plain.firstSoundOnly());
        assertEquals(SoundSpec.THUNDER.key, plain.sounds.get(0).key);
    }

    @Test
    void soundSpecReadsBothShapesAndClampsValues() {
        Logs logs = new Logs();
        // A bare key is trimmed, lowercased and given the minecraft namespace, with MASTER as its
        // category.
        SoundSpec bare = SoundSpec.parse(" Ambient.Cave ", "s", logs.log);
        assertEquals("minecraft:ambient.cave", bare.key);
        assertEquals(SoundCategory.MASTER, bare.category);
        Map<String, Object> m = new HashMap<>();
        m.put("name", "MyServer:Death");
        m.put("source", "player");
        m.put("delay-ticks", "2.5");
        m.put("volume", -1);
        m.put("pitch", 3);
        SoundSpec spec = SoundSpec.parse(m, "s", logs.log);
        assertEquals("myserver:death", spec.key);
        assertEquals(SoundCategory.PLAYERS, spec.category);
        // delay-ticks 2.5 rounds to 3, volume -1 rises to 0, and pitch 3 drops to 2.
        assertEquals(3, spec.delayTicks);
        assertEquals(0f, spec.volume);
        assertEquals(2f, spec.pitch);
        m.put("delay", 9000);
        m.put("category", "loud");
        m.put("volume", "much");
        spec = SoundSpec.parse(m, "s", logs.log);
        // Now both delay keys are present, and 9000 from delay wins, capped at 6000; category loud
        // overrides source player and falls back to MASTER.
        assertEquals(6000, spec.delayTicks);
        assertEquals(SoundCategory.MASTER, spec.category);
        assertEquals(1f, spec.volume);
        assertTrue(logs.all().contains("s.category: \"loud\" is not a sound category; using MASTER."));
        assertTrue(logs.all().contains("s.volume: \"much\" is not a number; using 1.0."));
        // A key such as bad key! and a map with no name both give null.
        assertNull(SoundSpec.parse("bad key!", "s", logs.log));
        assertNull(SoundSpec.parse(Collections.singletonMap("volume", 1), "s", logs.log));
        assertTrue(logs.all().contains("s: \"bad key!\" is not a sound"));
        // Blank input and a key with two colons normalize to null.
        assertNull(SoundSpec.normalize("  "));
        assertNull(SoundSpec.normalize("a:b:c"));
        // A Bukkit constant plays its key; a name Bukkit lacks is lowercased as a key.
        assertEquals("minecraft:entity.lightning_bolt.impact", SoundSpec.normalize("entity_lightning_bolt_impact"));
        assertEquals("minecraft:no_such_sound", SoundSpec.normalize("NO_SUCH_SOUND"));
    }

    @Test
    void rankPickTakesTheHeaviestAndTheFirstListedOnATie() {
        Map<String, Integer> groups = new HashMap<>();
        groups.put("vip", 0);
        groups.put("mod", 0);
        groups.put("admin", 5);
        // vip and mod tie at 0, so the first listed wins and keeps its own spelling, VIP; owner
        // has no weight and gives null.
        assertEquals("VIP", RankPick.best(Arrays.asList("VIP", "mod"), groups));
        assertEquals("admin", RankPick.best(Arrays.asList("vip", "admin", "mod"), groups));
        assertNull(RankPick.best(Arrays.asList("owner"), groups));
    }

    @Test
    void worldRuleModesAndLists() {
        // Modes are trimmed and matched in any case.
        assertEquals(WorldRule.Mode.ONLY, WorldRule.mode(" Only "));
        assertEquals(WorldRule.Mode.EXCEPT, WorldRule.mode("EXCEPT"));
        assertNull(WorldRule.mode("never"));
        WorldRule except = new WorldRule(WorldRule.Mode.EXCEPT, Arrays.asList("a"));
        assertFalse(except.applies("a"));
        assertTrue(except.applies("b"));
        assertTrue(new WorldRule(WorldRule.Mode.ONLY, Arrays.asList("a")).applies("a"));
        assertFalse(new WorldRule(WorldRule.Mode.ONLY, Collections.<String>emptyList()).applies("a"));
    }

    @Test
    void worldsMigrationRewritesBlockAndFlowListsInPlace() {
        List<String> ab = Arrays.asList("a", "b");
        // A CRLF flow list moves with its trailing comment, and every line keeps CRLF.
        assertEquals("x: 1\r\nworlds:\r\n  mode: except\r\n  list: [a, b] # old\r\ny: 2\r\n",
                WorldsMigration.migrate("x: 1\r\ndisabled-worlds: [a, b] # old\r\ny: 2\r\n", ab));
        // In a block list, the comment and blank line between items stay, "-   b" is rewritten as
        // an indented "- b", and "# next" after the last item stays outside the block.
        assertEquals("worlds:\n  mode: except\n  list:\n    - a\n  # between\n\n    - b\n# next\nz: 3",
                WorldsMigration.migrate("disabled-worlds:\n- a\n  # between\n\n  -   b\n# next\nz: 3", ab));
        // An empty block with no names becomes list: [].
        assertEquals("worlds:\n  mode: except\n  list: []\nz: 3\n",
                WorldsMigration.migrate("disabled-worlds:\nz: 3\n", Collections.<String>emptyList()));
        // Each of these is refused: an indented entry, a scalar, a flow list over two lines, and a
        // block whose two items outnumber the one name read.
        assertNull(WorldsMigration.migrate("x:\n  disabled-worlds: [a]\n", Arrays.asList("a")));
        assertNull(WorldsMigration.migrate("disabled-worlds: a\n", Collections.<String>emptyList()));
        assertNull(WorldsMigration.migrate("disabled-worlds: [a,\n  b]\n", ab));
        assertNull(WorldsMigration.migrate("disabled-worlds:\n  - a\n  - {b: c}\n", Arrays.asList("a")));
    }

    @Test
    void jsonReadsValuesAndRefusesWhatIsNotJson() {
        Object o = Json.parse(" {\"b\": [1, -2.5e1, true, false, null], \"a\": \"\\u00e9\\n\\\"\", \"c\": {}} ");
        Map<?, ?> m = (Map<?, ?>) o;
        // Keys keep their order b, a, c; 1 comes back as a Long and -2.5e1 as Double -25.0.
        assertEquals(Arrays.asList("b", "a", "c"), Arrays.asList(m.keySet().toArray()));
        assertEquals(Arrays.asList(1L, -25.0, true, false, null), m.get("b"));
        assertEquals("\u00e9\n\"", m.get("a"));
        assertEquals(Collections.emptyMap(), m.get("c"));
        // Each input fails in its own place: no value, trailing text, a single-quoted key, no
        // value after the comma, a leading zero, an unclosed string, a missing colon and a partial
        // literal.
        for (String bad : new String[] { "", "{} x", "{'a': 1}", "[1,]", "01", "\"open", "{\"a\" 1}", "nul" }) {
            assertThrows(RuntimeException.class, () -> Json.parse(bad), bad);
        }
    }
}
