/*
 * Finds and sets up a per-id folder under .coolapps, two levels above a plugin's data folder, so
 * license files survive the deletion of that data folder. prepare creates the folder, proves it
 * can be written, writes a shared README once, and copies the named files over from the data
 * folder. On any failure it returns the data folder instead. savedKey and saveKey keep a copy of
 * the configured key there, but only when shared() recognizes the home in use as the .coolapps
 * folder.
 */
package fyi.coolapps.thunderstruck;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

final class LicenseFolder {

    static final String SHARED = ".coolapps";
    static final String KEY_FILE = "license-key.properties";
    static final String README = "README.txt";

    private LicenseFolder() {
    }

    /**
     * For /srv/plugins/X and id y the result is /srv/.coolapps/y; a path with fewer levels uses
     * the parent, or the data folder itself, as base.
     */
    static File of(File dataFolder, String id) {
        File own = dataFolder.getAbsoluteFile();
        File plugins = own.getParentFile();
        File server = plugins == null ? null : plugins.getParentFile();
        File base = server != null ? server : (plugins != null ? plugins : own);
        return new File(new File(base, SHARED), id);
    }

    /**
     * Files are copied only when no copy exists in the target yet, so an existing shared copy wins
     * over the data folder's.
     */
    static File prepare(File dataFolder, String id, Logger log, String... names) {
        File home = of(dataFolder, id);
        List<File> copied = new ArrayList<>();
        try {
            if (!home.isDirectory() && !home.mkdirs()) {
                throw new IOException("it cannot be created");
            }
            // Writing and deleting an empty probe file shows early whether the folder refuses
            // writes even though it exists.
            File probe = new File(home, ".write-test");
            Files.write(probe.toPath(), new byte[0]);
            Files.delete(probe.toPath());
            readme(home.getParentFile());
            List<File> old = new ArrayList<>();
            for (String name : names) {
                File from = new File(dataFolder, name);
                File to = new File(home, name);
                if (from.isFile() && !to.exists()) {
                    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                    copied.add(to);
                    old.add(from);
                }
            }
            // Originals are deleted only after all copies are made, so a failed copy leaves them
            // in place; a file that cannot be deleted now is scheduled for deletion at JVM exit.
            for (File f : old) {
                if (!f.delete()) {
                    f.deleteOnExit();
                }
            }
            if (!copied.isEmpty()) {
                log.info("The license moved to " + shown(home)
                        + " in the server's folder, where a world reset does not reach it.");
            }
            return home;
        } catch (IOException | RuntimeException e) {
            // Copies made before the failure are removed, because the data folder returned below
            // keeps the originals.
            for (File f : copied) {
                if (!f.delete()) {
                    f.deleteOnExit();
                }
            }
            log.warning(shown(home) + " in the server's folder cannot be written ("
                    + e.getMessage() + "): the license stays in " + shown(dataFolder)
                    + ", and deleting that folder takes it away.");
            return dataFolder;
        }
    }

    /**
     * True when home's parent is named .coolapps, that is, when prepare returned the shared folder
     * rather than the data folder.
     */
    static boolean shared(File home) {
        File parent = home.getAbsoluteFile().getParentFile();
        return parent != null && SHARED.equals(parent.getName());
    }

    /**
     * Example: /srv/.coolapps/y gives .coolapps/y/.
     */
    static String shown(File folder) {
        File f = folder.getAbsoluteFile();
        File parent = f.getParentFile();
        return (parent == null ? "" : parent.getName() + "/") + f.getName() + "/";
    }

    /**
     * Gives an empty string when home is not shared, or when the file is missing or unreadable.
     */
    static String savedKey(File home) {
        if (!shared(home)) return "";
        File f = new File(home, KEY_FILE);
        if (!f.isFile()) return "";
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException | IllegalArgumentException e) {
            return "";
        }
        return p.getProperty("key", "").trim();
    }

    /**
     * Returns true when nothing needs writing, when an empty key leaves no file, or when the write
     * succeeds; it returns false when removal or the write fails.
     */
    static boolean saveKey(File home, String key, String configFile) {
        if (!shared(home)) return true;
        String k = key == null ? "" : key.trim();
        File f = new File(home, KEY_FILE);
        if (k.equals(savedKey(home)) && (k.isEmpty() || f.isFile())) {
            return true;
        }
        if (k.isEmpty()) {
            // A file that was already gone counts as success.
            return f.delete() || !f.exists();
        }
        Properties p = new Properties();
        p.setProperty("key", k);
        // Written to a temporary file first, then moved over the old copy.
        File tmp = new File(home, KEY_FILE + ".tmp");
        try {
            try (OutputStream out = new FileOutputStream(tmp)) {
                p.store(out, "A copy of license.key in " + configFile + ". When the plugin "
                        + "writes that file anew (its folder was reset), the key goes back in it. "
                        + "\"license deactivate\" removes this copy.");
            }
            Files.move(tmp.toPath(), f.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            // A leftover temporary file is removed so a later save starts clean.
            if (!tmp.delete()) tmp.deleteOnExit();
            return false;
        }
    }

    /**
     * Written once into the shared .coolapps folder and never replaced; an IOException makes
     * prepare fall back to the data folder.
     */
    private static void readme(File shared) throws IOException {
        File f = new File(shared, README);
        if (f.exists()) return;
        String nl = System.lineSeparator();
        String text = String.join(nl,
                "Example Studio plugins (https://plugins.example/) keep their licenses here.",
                "",
                "Each plugin with a license key has its own folder: a copy of the key and what the",
                "store (Polar) last said about it, with this server's activation. It is outside the",
                "worlds and outside the plugins' own folders, so that resetting the world, or",
                "deleting a plugin's folder, does not take the license away: the plugin comes back",
                "with it, on the same activation.",
                "",
                "Keep this folder when you reset the server. To move a license to another server,",
                "run \"license deactivate\" on this one first. Deleting a plugin's folder here makes",
                "the plugin forget its license on this server, and its activation stays taken until",
                "you free it in Polar's customer portal.",
                "");
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
