package fyi.coolapps.thunderstruck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Which worlds a death strikes in: every world but those listed (except), or only those listed
 * (only).
 */
final class WorldRule {

    enum Mode { EXCEPT, ONLY }

    final Mode mode;
    /** The listed world names, as config.yml spells them. */
    final List<String> names;

    WorldRule(Mode mode, List<String> names) {
        this.mode = mode;
        this.names = Collections.unmodifiableList(new ArrayList<>(names));
    }

    /** The mode for "except" or "only", trimmed and in any case; null for anything else. */
    static Mode mode(String raw) {
        String m = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return m.equals("except") ? Mode.EXCEPT : m.equals("only") ? Mode.ONLY : null;
    }

    /** Whether a death in this world strikes. With only, an empty list means no world. */
    boolean applies(String world) {
        return names.contains(world) == (mode == Mode.ONLY);
    }
}
