// Stand-in for org.bukkit.event.Event: something that happened, for listeners to handle.
package org.bukkit.event;

public abstract class Event {
}
