// Stand-in for org.bukkit.Sound: the sounds this project's files name, each with its namespaced
// key, which Compat reads by reflection.
package org.bukkit;

public enum Sound {
    AMBIENT_CAVE("ambient.cave"),
    ENTITY_LIGHTNING_BOLT_IMPACT("entity.lightning_bolt.impact"),
    ENTITY_LIGHTNING_BOLT_THUNDER("entity.lightning_bolt.thunder");

    private final String key;

    Sound(String key) {
        this.key = "minecraft:" + key;
    }

    /** The namespaced key, such as minecraft:ambient.cave. */
    public String getKey() {
        return key;
    }
}
