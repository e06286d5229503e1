package fyi.coolapps.thunderstruck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * What one rank -- or, unranked, everyone -- gets when lightning is struck:
 * who gets to see the real bolt, who hears the sounds, and what the sounds
 * are.
 *
 * <p>Profiles are built by {@link #load} from the general configuration plus
 * the player's rank override, so an override only has to name the settings it
 * changes.
 */
final class Profile {
    /** The name of the profile that applies to unranked players. */
    static final String GENERAL = "general";

    /** The radius used when none is configured. */
    static final double DEFAULT_RADIUS = 64;

    final String name;

    /** Who receives the cosmetic bolt entity. */
    final Audience lightningAudience;
    final double lightningRadius;

    /** Who hears the scripted sounds. */
    final Audience soundAudience;
    final double soundRadius;

    /** The sounds, in order. */
    final List<SoundSpec> sounds;

    private Profile(String name, Audience lightningAudience, double lightningRadius, Audience soundAudience,
            double soundRadius, List<SoundSpec> sounds) {
        this.name = name;
        this.lightningAudience = lightningAudience;
        this.lightningRadius = lightningRadius;
        this.soundAudience = soundAudience;
        this.soundRadius = soundRadius;
        this.sounds = sounds;
    }

    /**
     * Reads a profile from a configuration section. Missing keys fall back to
     * {@code base}'s values, and without a base to the defaults, so a rank
     * profile only has to name what it changes. Bad values warn (naming
     * {@code where}) and keep the fallback. The sound list is the inherited
     * one until the profile names its own.
     */
    static Profile load(String name, ConfigurationSection section, Profile base, Logger log) {
        // The prefix is empty for the general profile and "ranks.<name>." for a rank, so a warning
        // names the full path, e.g. "ranks.vip.sound.radius".
        String where = base == null ? "" : "ranks." + name + ".";
        Audience la = audience(section, "lightning.audience", base == null ? Audience.ALL : base.lightningAudience, where, log);
        double lr = radius(section, "lightning.radius", base == null ? DEFAULT_RADIUS : base.lightningRadius, where, log);
        Audience sa = audience(section, "sound.audience", base == null ? Audience.ALL : base.soundAudience, where, log);
        double sr = radius(section, "sound.radius", base == null ? DEFAULT_RADIUS : base.soundRadius, where, log);

        // This is the inherited list for a rank, and null for the general profile until it names
        // its own sounds.
        List<SoundSpec> sounds = base == null ? null : base.sounds;
        Object raw = section.get("sound.sounds");
        if (raw != null) {
            List<SoundSpec> parsed = new ArrayList<>();
            if (raw instanceof List) {
                int i = 0;
                for (Object element : (List<?>) raw) {
                    SoundSpec spec = SoundSpec.parse(element, where + "sound.sounds[" + i++ + "]", log);
                    if (spec != null) parsed.add(spec);
                }
            } else {
                // A single entry is accepted in place of a list. A nested section is flattened to
                // its direct values so that SoundSpec.parse receives a Map.
                Object single = raw instanceof ConfigurationSection
                        ? ((ConfigurationSection) raw).getValues(false) : raw;
                SoundSpec spec = SoundSpec.parse(single, where + "sound.sounds", log);
                if (spec != null) parsed.add(spec);
            }
            sounds = parsed;   // an empty list silences the profile on purpose
        }
        // Only the general profile can reach here with null, when it has no sounds key. A rank
        // always inherits the base's non-null list.
        if (sounds == null) sounds = Collections.singletonList(SoundSpec.THUNDER);

        // The list is copied and wrapped so later changes to the parsed or inherited list cannot
        // reach the profile. The general profile is always named GENERAL, whatever name was
        // passed.
        return new Profile(base == null ? GENERAL : name, la, lr, sa, sr,
                Collections.unmodifiableList(new ArrayList<>(sounds)));
    }

    /** A copy of this profile that plays only its first sound. */
    Profile firstSoundOnly() {
        // With zero or one sound there is nothing to drop, so the same instance comes back. An
        // empty profile stays silent.
        if (sounds.size() <= 1) {
            return this;
        }

        return new Profile(name, lightningAudience, lightningRadius, soundAudience, soundRadius, Collections.singletonList(sounds.get(0)));
    }

    /** Reads one {@code audience} key, warning on a bad value and keeping {@code fallback}. */
    private static Audience audience(ConfigurationSection section, String path, Audience fallback, String where, Logger log) {
        Object raw = section.get(path);

        if (raw == null) {
            return fallback;
        }

        Audience audience = Audience.parse(String.valueOf(raw));

        if (audience == null) {
            log.warning(where + path + ": \"" + raw + "\" is not ALL, WORLD, RADIUS, PLAYER or NONE; using " + fallback + ".");
            return fallback;
        }

        return audience;
    }

    /** Reads one {@code radius} key; it has to be a positive number of blocks. */
    private static double radius(ConfigurationSection section, String path, double fallback, String where, Logger log) {
        Object raw = section.get(path);

        if (raw == null) {
            return fallback;
        }

        // The -1 fallback makes an unparsable string fail the check below. Such a value logs both
        // the number warning and the radius warning.
        double value = SoundSpec.number(raw, -1, where + path, log);

        // !(value > 0) also rejects NaN, because every comparison with NaN is false.
        if (!(value > 0) || Double.isInfinite(value)) {
            log.warning(where + path + ": \"" + raw + "\" must be a number of blocks above 0; using " + fallback + ".");
            return fallback;
        }

        return value;
    }
}
