package fyi.coolapps.thunderstruck;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The startup banner: an ASCII-art lightning bolt, and a one-line fallback whose separator
 * depends on whether the console encoding is UTF-8.
 */
final class Banner {
    private Banner() {
    }

    /** The ASCII-art bolt with the plugin name, version and tier. */
    static String art(String version, String tier) {
        return "\n        ______\n"
                + "       /     /\n"
                + "      /     /\n"
                + "     /     /____     T H U N D E R S T R U C K\n"
                + "    /_____     /     v" + version + " - " + tier + " - plugins.example\n"
                + "         /    /\n"
                + "        /   /\n"
                + "       /  /\n"
                + "      / /\n"
                + "     //\n"
                + "    /";
    }

    /**
     * The single-line banner. Uses a middle dot as separator on a UTF-8 console and a plain
     * vertical bar otherwise.
     */
    static String line(String version, String tier, boolean utf8) {
        // A middle dot can print garbled on a non-UTF-8 console, so the bar is used there.
        String sep = utf8 ? " \u00b7 " : " | ";
        return "Thunderstruck v" + version + sep + tier + sep + "plugins.example";
    }

    /** Whether the console's declared output encoding is UTF-8. */
    static boolean consoleIsUtf8() {
        // stdout.encoding is read first, then sun.stdout.encoding. If neither is set, the JVM
        // default charset decides.
        String name = System.getProperty("stdout.encoding");
        if (name == null || name.trim().isEmpty()) {
            name = System.getProperty("sun.stdout.encoding");
        }
        try {
            Charset cs = name != null && !name.trim().isEmpty()
                    ? Charset.forName(name.trim())
                    : Charset.defaultCharset();
            // Names such as "utf8" resolve to the same Charset object, so they match too.
            return StandardCharsets.UTF_8.equals(cs);
        } catch (RuntimeException e) {
            return false; // Unknown or unsupported encoding: treat as not UTF-8.
        }
    }
}
