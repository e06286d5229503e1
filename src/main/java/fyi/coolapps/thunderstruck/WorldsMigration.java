package fyi.coolapps.thunderstruck;

import java.util.List;

/**
 * Rewrites the older top-level {@code disabled-worlds} list of a config.yml text into a
 * {@code worlds} block (mode except, the same list) in the same place, leaving every other line
 * and comment as it was.
 */
final class WorldsMigration {

    private static final String KEY = "disabled-worlds:";

    private WorldsMigration() {
    }

    /**
     * The migrated text, or null when there is no top-level entry, or it is neither a block list
     * nor a flow list on its own line. list is the entry as read; migrateWorlds checks the
     * result against it.
     */
    static String migrate(String text, List<String> list) {
        // Each line keeps its own line break, so CRLF files stay CRLF.
        String[] lines = text.split("(?<=\n)", -1);
        int at = -1;
        for (int i = 0; i < lines.length && at < 0; i++) {
            if (lines[i].startsWith(KEY)) {
                at = i;
            }
        }
        if (at < 0) {
            return null;
        }
        String line = lines[at];
        String eol = eol(line);
        String nl = eol.isEmpty() ? "\n" : eol;
        String value = line.substring(KEY.length(), line.length() - eol.length()).trim();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < at; i++) {
            out.append(lines[i]);
        }
        int end = at;   // the last line of the old entry
        if (value.startsWith("[")) {
            // A flow list moves as it is written, trailing comment included; it has to close on
            // its own line.
            if (value.indexOf(']') < 0) {
                return null;
            }
            out.append("worlds:").append(nl).append("  mode: except").append(nl)
                    .append("  list: ").append(value).append(eol);
        } else if (value.isEmpty() || value.startsWith("#")) {
            // A block list: its items follow, with blank and comment lines between them. One item
            // line per name read, or the entry holds more than names.
            int items = 0;
            for (int i = at + 1; i < lines.length; i++) {
                String t = lines[i].trim();
                if (t.startsWith("- ") || t.equals("-")) {
                    end = i;
                    items++;
                } else if (!t.isEmpty() && !t.startsWith("#")) {
                    break;
                }
            }
            if (items != list.size()) {
                return null;
            }
            out.append("worlds:").append(value.isEmpty() ? "" : " " + value).append(nl)
                    .append("  mode: except").append(nl)
                    .append("  list:").append(end == at ? " []" : "").append(eol);
            for (int i = at + 1; i <= end; i++) {
                String t = lines[i].trim();
                // Items move under list:, the comment and blank lines between them stay as they are.
                out.append(t.startsWith("-") ? "    - " + t.substring(1).trim() + eol(lines[i]) : lines[i]);
            }
        } else {
            return null;
        }
        for (int i = end + 1; i < lines.length; i++) {
            out.append(lines[i]);
        }
        return out.toString();
    }

    private static String eol(String line) {
        return line.endsWith("\r\n") ? "\r\n" : line.endsWith("\n") ? "\n" : "";
    }
}
