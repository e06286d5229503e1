// Stand-in for org.bukkit.scheduler.BukkitScheduler: tasks run by the ticks of the main thread
// (20 a second in the console server; tests drive them with Server.tick), and asynchronous tasks
// on threads of their own.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Server server;
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async task");
        t.setDaemon(true);
        return t;
    });
    private long now;
    private int running;

    public BukkitScheduler(Server server) {
        this.server = server;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, -1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, -1);
    }

    /** First after delay ticks (at least the next tick), then every period ticks while period > 0. */
    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(plugin, task, now + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask t = new BukkitTask(plugin, task, now, -1);
        running++;
        async.execute(() -> {
            try {
                run(t);
            } finally {
                synchronized (this) {
                    running--;
                    notifyAll();
                }
            }
        });
        return t;
    }

    /** One tick of the main thread: the tasks that are due run, in the order they were made. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            now++;
            for (Iterator<BukkitTask> it = tasks.iterator(); it.hasNext(); ) {
                BukkitTask t = it.next();
                if (t.isCancelled()) {
                    it.remove();
                } else if (t.next <= now) {
                    due.add(t);
                    if (t.period > 0) {
                        t.next = now + t.period;
                    } else {
                        it.remove();
                    }
                }
            }
        }
        for (BukkitTask t : due) {
            run(t);
        }
    }

    private void run(BukkitTask t) {
        if (t.isCancelled()) {
            return;
        }
        try {
            t.work.run();
        } catch (RuntimeException e) {
            server.log("WARN", (t.plugin == null ? "The server" : t.plugin.getName())
                    + " generated an exception while executing a task: " + e);
            e.printStackTrace();
        }
    }

    /** Waits until the asynchronous tasks started so far have finished. */
    public synchronized void awaitAsync() {
        while (running > 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (BukkitTask t : tasks) {
            if (t.plugin == plugin) {
                t.cancel();
            }
        }
    }

    public void shutdown() {
        async.shutdown();
    }
}
