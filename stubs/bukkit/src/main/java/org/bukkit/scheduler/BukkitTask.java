// Stand-in for org.bukkit.scheduler.BukkitTask: a scheduled task, until it is cancelled.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    final Plugin plugin;
    final Runnable work;
    final long period;
    long next;
    private volatile boolean cancelled;

    BukkitTask(Plugin plugin, Runnable work, long next, long period) {
        this.plugin = plugin;
        this.work = work;
        this.next = next;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
