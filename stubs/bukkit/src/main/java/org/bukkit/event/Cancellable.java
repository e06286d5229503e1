// Stand-in for org.bukkit.event.Cancellable: an event a handler can call off.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
