// Stand-in of the Bukkit API's BukkitScheduler: sync tasks run only when Server.tick advances the clock; async ones on a thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Server server;
    private final List<BukkitTask> tasks = new ArrayList<>();
    private int nextId = 1;

    public BukkitScheduler(Server server) {
        this.server = server;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, -1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, -1);
    }

    /** First run after delay ticks (at least the next tick), then every period ticks; a period of -1 runs once. */
    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period below -1 repeats every tick here; CraftBukkit's scheduler treats it as -1 and
        // runs the task once.
        BukkitTask t = new BukkitTask(nextId++, plugin, task, server.getCurrentTick() + Math.max(1, delay),
                period == -1 ? -1 : Math.max(1, period));
        tasks.add(t);
        return t;
    }

    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask t = new BukkitTask(nextId++, plugin, task, 0, -1);
        new Thread(task, plugin.getName() + " task #" + t.getTaskId()).start();
        return t;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(t -> t.getOwner() == plugin);
    }

    /** Runs, in order of due tick then id, the tasks due at this tick (Server.tick calls it). */
    public void runDue(int tick) {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask t : tasks) {
                if (t.nextRun <= tick) due.add(t);
            }
        }
        due.sort(Comparator.comparingLong((BukkitTask t) -> t.nextRun).thenComparingInt(BukkitTask::getTaskId));
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
            if (t.period == -1) t.cancel();
            else t.nextRun = tick + t.period;
            try {
                t.task.run();
            } catch (Throwable e) {
                server.getPluginManager().report(e);
            }
        }
    }
}
