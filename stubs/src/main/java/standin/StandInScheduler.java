// Stand-in for the Paper server's schedulers: every task runs on the server thread when the server
// ticks to its due tick; a repeating one is then due again a period later.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

final class StandInScheduler implements GlobalRegionScheduler, RegionScheduler {

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return schedule(plugin, task, initialDelayTicks, periodTicks);
    }

    @Override
    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        return schedule(plugin, task, 1, 0);
    }

    /** The scheduler of one entity: its tasks retire instead of running once the entity is removed. */
    EntityScheduler forEntity(Entity entity) {
        return (plugin, task, retired) -> {
            if (!entity.isValid()) return null;
            return schedule(plugin, t -> {
                if (entity.isValid()) task.accept(t); else if (retired != null) retired.run();
            }, 1, 0);
        };
    }

    private Task schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period) {
        Task task = new Task(plugin, body, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** One server tick: runs the tasks due now, in the order they were scheduled. */
    void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.state != null || task.due != currentTick) continue;
            if (!task.plugin.isEnabled()) {
                task.state = ScheduledTask.CancelledState.CANCELLED_BY_CALLER;
                continue;
            }
            if (task.period > 0) task.due += task.period; else task.state = ScheduledTask.CancelledState.ALREADY_EXECUTED;
            task.body.accept(task);
        }
        tasks.removeIf(task -> task.state != null);
    }

    private static final class Task implements ScheduledTask {
        private final Plugin plugin;
        private final Consumer<ScheduledTask> body;
        private final long period;
        private long due;
        /** Null while the task may still run. */
        private CancelledState state;

        private Task(Plugin plugin, Consumer<ScheduledTask> body, long due, long period) {
            this.plugin = plugin;
            this.body = body;
            this.due = due;
            this.period = period;
        }

        @Override
        public CancelledState cancel() {
            if (state != null) return state == CancelledState.ALREADY_EXECUTED ? state : CancelledState.CANCELLED_ALREADY;
            state = CancelledState.CANCELLED_BY_CALLER;
            return state;
        }
    }
}
