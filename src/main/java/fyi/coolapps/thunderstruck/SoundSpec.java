package fyi.coolapps.thunderstruck;

import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.SoundCategory;

/**
 * One sound the plugin plays on a lightning strike: the sound itself (`sound`),
 * how loud and how high (`volume` and `pitch`), which of the player's sound
 * sliders fades it (`category`), and after how many ticks it fires (`delay`).
 * A profile carries a list of these.
 *
 * <p>Built from one entry of the `sounds:` list (see {@link #parse}). Defaults:
 * the vanilla thunder, no delay, full volume and pitch. The sound key is
 * normalized as text, not validated against a registry.
 */
final class SoundSpec {
    /** A sound key may namespace itself; kept lowercase and conservative. */
    private static final Pattern KEY = Pattern.compile("([a-z0-9_.-]+:)?[a-z0-9_./-]+");

    /** Five minutes of ticks; longer delays are clamped. */
    private static final int MAX_DELAY = 6000;

    /** The vanilla thunder rumble, in the master category. */
    static final SoundSpec THUNDER = new SoundSpec("minecraft:entity.lightning_bolt.thunder",
            SoundCategory.MASTER, 1, 1, 0);

    final String key;
    final SoundCategory category;
    final float volume;
    final float pitch;
    final int delayTicks;

    private SoundSpec(String key, SoundCategory category, float volume, float pitch, int delayTicks) {
        this.key = key;
        this.category = category;
        this.volume = volume;
        this.pitch = pitch;
        this.delayTicks = delayTicks;
    }

    /**
     * Reads one `sounds:` list entry. Two shapes are accepted: a bare string
     * (`- ambient.cave` -- the key with default volume, pitch and category) or
     * a mapping (`sound`/`name`/`key`/`id`, plus `volume`, `pitch`,
     * `category`/`source`, `delay`/`delay-ticks`).
     *
     * @param where the entry's location in the configuration, prefixed to warnings
     * @return the spec, or {@code null} when there is no usable sound key (the
     *         entry is skipped with a warning; the other entries still play)
     */
    static SoundSpec parse(Object entry, String where, Logger log) {
        Object raw = entry;
        Object volume = null, pitch = null, category = null, delay = null;

        if (entry instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) entry;
            // The key may appear under any of four names. The first non-null one, in this order,
            // wins.
            raw = first(map, "sound", "name", "key", "id");
            volume = map.get("volume");
            pitch = map.get("pitch");
            category = first(map, "category", "source");
            delay = first(map, "delay", "delay-ticks");
        }

        // A mapping with none of those names leaves raw null and is skipped with the warning.
        String key = raw == null ? null : normalize(String.valueOf(raw));

        if (key == null) {
            log.warning(where + ": \"" + raw + "\" is not a sound (examples: entity.lightning_bolt.thunder, myserver:death); skipped.");
            return null;
        }

        // Volume is clamped to 0..10000 and pitch to 0.5..2. For example, pitch 3 becomes 2 and
        // volume -1 becomes 0.
        float v = (float) Math.max(0, Math.min(10000, number(volume, 1, where + ".volume", log)));
        float p = (float) Math.max(0.5, Math.min(2, number(pitch, 1, where + ".pitch", log)));
        // The long from Math.round is clamped before the int cast. For example, "2.5" becomes 3
        // and 9000 becomes 6000 ticks.
        int d = (int) Math.max(0, Math.min(MAX_DELAY, Math.round(number(delay, 0, where + ".delay", log))));

        return new SoundSpec(key, category(category, where, log), v, p, d);
    }

    /**
     * Normalizes a sound at the edges: trimmed, a known Bukkit enum name
     * accepted, and everything else lowercased with the implicit
     * {@code minecraft:} namespace spelled out. Returns {@code null} for
     * something that is not a key.
     */
    static String normalize(String raw) {
        String text = raw.trim();

        if (text.isEmpty()) {
            return null;
        }

        // Only a bare name such as AMBIENT_CAVE is tried as a Bukkit constant. Text with a dot or
        // colon is already a key.
        if (text.indexOf('.') < 0 && text.indexOf(':') < 0) {
            String fromBukkit = Compat.soundKey(text.toUpperCase(Locale.ROOT));
            if (fromBukkit != null) {
                return fromBukkit;
            }
        }

        text = text.toLowerCase(Locale.ROOT);

        // After lowercasing, spaces, a second colon or other punctuation fail the pattern and
        // yield null.
        if (!KEY.matcher(text).matches()) {
            return null;
        }

        // For example, "ambient.cave" becomes "minecraft:ambient.cave", while "myserver:death"
        // stays as it is.
        return text.indexOf(':') < 0 ? "minecraft:" + text : text;
    }

    /** A category by slider-menu name; unknown warns and falls back to {@code MASTER}. */
    private static SoundCategory category(Object raw, String where, Logger log) {
        if (raw == null) {
            return SoundCategory.MASTER;
        }

        // Trimmed and uppercased so that "music " matches MUSIC.
        String name = String.valueOf(raw).trim().toUpperCase(Locale.ROOT);

        // Accept the singular names for the plural enum constants.
        if (name.equals("PLAYER") || name.equals("BLOCK") || name.equals("RECORD")) {
            name = name + "S";
        }

        try {
            return SoundCategory.valueOf(name);
        } catch (IllegalArgumentException e) {
            log.warning(where + ".category: \"" + raw + "\" is not a sound category; using MASTER.");
            return SoundCategory.MASTER;
        }
    }

    /** The first present, non-null value among the keys, or {@code null}. */
    private static Object first(Map<?, ?> map, String... keys) {
        for (String key : keys) {
            Object value = map.get(key);
            if (value != null) return value;
        }
        return null;
    }

    /**
     * Reads a config value as a number; strings are accepted too.
     * Bad input warns (naming {@code where}) and keeps {@code fallback}.
     */
    static double number(Object raw, double fallback, String where, Logger log) {
        if (raw == null) {
            return fallback;
        }

        // Any boxed number passes unchanged, and callers do their own clamping or range checks.
        if (raw instanceof Number) {
            return ((Number) raw).doubleValue();
        }

        try {
            // Strings such as " 1.5 " parse after trimming.
            return Double.parseDouble(String.valueOf(raw).trim());
        } catch (NumberFormatException e) {
            log.warning(where + ": \"" + raw + "\" is not a number; using " + fallback + ".");
            return fallback;
        }
    }
}
