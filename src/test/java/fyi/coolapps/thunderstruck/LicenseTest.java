/*
 * Tests License and LicenseFolder without a network: license() replaces License's http field with
 * a lambda that records each request in asked and replays scripted answers in order. stored()
 * writes license.properties into the JUnit temp folder for load() to read. The tests compare the
 * exact text that check() and why() give back for refused, malformed, unreachable and lost
 * activations, and check which stored files load() accepts. They also check that deactivate()
 * removes the stored licence and that LicenseFolder moves it out of the plugin folder.
 */
package fyi.coolapps.thunderstruck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** License.check's branches through its Http field, load() from disk, and the licence folder. Pro is never reached. */
class LicenseTest {
    /**
     * A key of the accepted form; messages show it shortened to its first seven and last four
     * characters, as TSPRO-1...9ABC.
     */
    static final String KEY = "TSPRO-12345678-1234-1234-1234-123456789ABC";

    /**
     * JUnit gives each test a fresh, empty folder, used as License's folder.
     */
    @TempDir
    File dir;

    final Logs logs = new Logs();
    /**
     * Each request as its path after base, a space, then its JSON body, in call order.
     */
    final List<String> asked = new ArrayList<>();

    /** A License whose Polar answers each call with the next of the answers. */
    private License license(Object... answers) {
        License l = new License(dir, logs.log, "1.1.0");
        l.orgId = "org";
        l.base = "https://polar.test";
        // A one-element array, since the lambda cannot assign a captured local; a call beyond the
        // last answer throws ArrayIndexOutOfBoundsException and fails the test.
        int[] n = { 0 };
        l.http = (url, json, timeout) -> {
            // Strips base so entries read as "/activate {...}".
            asked.add(url.substring(l.base.length()) + " " + json);
            Object a = answers[n[0]++];
            if (a instanceof IOException) {
                throw (IOException) a;
            }
            // An answer is "status body", split at the first space: "404 {...}" gives 404 and the
            // JSON, "503 down" gives 503 and "down".
            String[] parts = ((String) a).split(" ", 2);
            return new License.Answer(Integer.parseInt(parts[0]), parts[1]);
        };
        return l;
    }

    private void stored(String key, String activation, String tier, long lastValid, long expires) throws IOException {
        Files.write(new File(dir, "license.properties").toPath(), ("key=" + key + "\nactivation=" + activation + "\ntier=" + tier
                + "\nlast-valid=" + lastValid + "\nexpires=" + expires + "\n").getBytes());
    }

    @Test
    void checkRefusesKeysPolarRefuses() {
        assertEquals("Polar refused the key: Key TSPRO-1...9ABC not found.",
                license("404 {\"detail\": \"Key " + KEY + " not found\"}").check(KEY, "label", 5));
        // startsWith, so the body may carry more fields after key, organization_id and label.
        assertTrue(asked.get(0).startsWith("/activate {\"key\":\"" + KEY + "\",\"organization_id\":\"org\",\"label\":\"label\"}"));
        assertEquals("The key was revoked (a subscription that ended, or a refund).",
                license("200 {\"id\": \"act\", \"license_key\": {\"status\": \"revoked\"}}").check(KEY, "l", 5));
        // A 403 whose detail is a list rather than a string still maps to the seat message, and
        // pro() stays false.
        License seat = license("403 {\"detail\": [{\"msg\": \"License key only allows 1 activations\"}]}");
        assertEquals("This key is already active on another server. Run /thunderstruck license deactivate there first.",
                seat.check(KEY, "l", 5));
        assertFalse(seat.pro());
    }

    @Test
    void checkNeedsAKeyOfTheRightFormAndAProductOnSale() {
        // No answers are scripted, so every check here must return before any HTTP call; asked
        // staying empty proves it.
        License l = license();
        assertTrue(l.check("TSPRO-nope", "l", 5).startsWith("The key in config.yml is not a Thunderstruck Pro key"));
        assertEquals("No key: Free.", l.check("", "l", 5));
        l.orgId = "";
        assertTrue(l.check(KEY, "l", 5).contains("Pro is not on sale"));
        assertTrue(asked.isEmpty());
    }

    @Test
    void noAnswerLeavesFreeAndSaysWhy() {
        // The four answers are used by the next four checks in order: a 503, a 200 that is not
        // JSON, a 302, then a thrown IOException.
        License l = license("503 down", "200 not json", "302 {}", new IOException("refused"));
        assertEquals("Polar did not answer (HTTP 503). Free until Polar answers.", l.check(KEY, "l", 5));
        assertEquals("Polar did not answer (HTTP 200). Free until Polar answers.", l.check(KEY, "l", 5));
        assertEquals("Polar did not answer (HTTP 302). Free until Polar answers.", l.check(KEY, "l", 5));
        assertEquals("Polar could not be reached (refused). Free until Polar answers.", l.check(KEY, "l", 5));
        assertEquals("Polar's answer had no activation. Free until Polar answers.", license("200 {}").check(KEY, "l", 5));
    }

    @Test
    void aLostActivationIsTakenAnew() throws IOException {
        stored(KEY, "act1", "free", 0, 0);
        // The first answer refuses /validate for the stored act1, so check activates anew with the
        // label and the second answer refuses that.
        License l = license("404 {\"detail\": \"Activation not found\"}", "404 {\"detail\": \"Not found\"}");
        l.load(KEY);
        assertEquals("Polar refused the key: Not found.", l.check(KEY, "l", 5));
        assertTrue(asked.get(0).startsWith("/validate ") && asked.get(0).contains("\"activation_id\":\"act1\""));
        assertTrue(asked.get(1).startsWith("/activate ") && asked.get(1).contains("\"label\":\"l\""));
    }

    @Test
    void loadFromDiskNeedsTheSameKeyWithinGraceAndUnexpired() throws IOException {
        long now = System.currentTimeMillis();
        License l = license();
        // The stored key differs from KEY, so load ignores the file and why() keeps its starting
        // text.
        stored("TSPRO-OTHER", "a", "pro", now, 0);
        l.load(KEY);
        assertEquals("Not checked with Polar yet.", l.why());
        // Last valid one millisecond earlier than GRACE allows.
        stored(KEY, "a", "pro", now - License.GRACE - 1, 0);
        l.load(KEY);
        assertFalse(l.pro());
        // Expired one millisecond ago.
        stored(KEY, "a", "pro", now, now - 1);
        l.load(KEY);
        assertFalse(l.pro());
        l.load("");
        assertEquals("No key: Free.", l.why());
    }

    @Test
    void deactivateFreesTheSeatAndForgetsTheKey() throws IOException {
        stored(KEY, "act1", "free", 0, 0);
        License l = license("404 {}");
        l.load(KEY);
        // Null even though Polar answers 404, and the stored file is still deleted.
        assertNull(l.deactivate(5));
        assertTrue(asked.get(0).startsWith("/deactivate "));
        assertFalse(new File(dir, "license.properties").exists());
    }

    @Test
    void licenseFolderMovesTheLicenseOutAndKeepsTheKey() throws IOException {
        File data = new File(dir, "srv/plugins/Thunderstruck");
        data.mkdirs();
        Files.write(new File(data, "license.properties").toPath(), "key=K\n".getBytes());
        File home = LicenseFolder.prepare(data, "thunderstruck", logs.log, "license.properties");
        // With data at srv/plugins/Thunderstruck, home becomes srv/.coolapps/thunderstruck, beside
        // the plugins folder.
        assertEquals(new File(dir, "srv/.coolapps/thunderstruck").getAbsoluteFile(), home);
        assertTrue(new File(home, "license.properties").isFile());
        assertFalse(new File(data, "license.properties").exists());
        assertTrue(new File(dir, "srv/.coolapps/README.txt").isFile());

        // The key is stored trimmed, so " K1 " reads back as "K1".
        assertTrue(LicenseFolder.saveKey(home, " K1 ", "config.yml"));
        assertEquals("K1", LicenseFolder.savedKey(home));
        assertTrue(LicenseFolder.saveKey(home, "", "config.yml"));
        assertEquals("", LicenseFolder.savedKey(home));
        assertTrue(LicenseFolder.saveKey(data, "K2", "config.yml"));
        assertEquals("", LicenseFolder.savedKey(data));

        File blocked = new File(dir, "b/plugins/Thunderstruck");
        blocked.mkdirs();
        // A plain file named .coolapps blocks the folder, so prepare returns the plugin folder
        // itself and logs why.
        Files.write(new File(dir, "b/.coolapps").toPath(), new byte[0]);
        assertEquals(blocked, LicenseFolder.prepare(blocked, "thunderstruck", logs.log));
        assertTrue(logs.all().contains("cannot be written"));
    }
}
