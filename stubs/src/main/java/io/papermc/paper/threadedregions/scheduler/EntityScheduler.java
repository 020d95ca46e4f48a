// Stand-in for Paper's EntityScheduler: tasks that follow one entity.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {

    /** Returns null when the entity is already removed; retired runs instead if it is removed before the task. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
