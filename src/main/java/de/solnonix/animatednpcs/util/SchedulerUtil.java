package de.solnonix.animatednpcs.util;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Folia-safe scheduling through Paper's region schedulers, which serve Paper and Folia alike. A
 * task for a location or an entity runs at once when the current thread already owns it, so it
 * also works where no later tick comes, such as during onDisable.
 */
public final class SchedulerUtil {

    private SchedulerUtil() {
    }

    /**
     * Runs the task on the global region after the delay, then every period ticks.
     */
    public static TaskHandle runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return new TaskHandle(Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(), delay, period));
    }

    public static void runAtLocation(Plugin plugin, Location location, Runnable task) {
        if (Bukkit.isOwnedByCurrentRegion(location)) {
            task.run();
        } else {
            Bukkit.getRegionScheduler().run(plugin, location, t -> task.run());
        }
    }

    /**
     * The task is dropped when the entity is removed before it runs.
     */
    public static void runAtEntity(Plugin plugin, Entity entity, Runnable task) {
        if (Bukkit.isOwnedByCurrentRegion(entity)) {
            task.run();
        } else {
            entity.getScheduler().run(plugin, t -> task.run(), null);
        }
    }

    public static final class TaskHandle {

        private final ScheduledTask task;

        private TaskHandle(ScheduledTask task) {
            this.task = task;
        }

        public void cancel() {
            task.cancel();
        }
    }
}
