/*
 * Runs the AnimationEngine on a repeating scheduler task. The constructor starts the task at once,
 * and restart cancels it and schedules the same engine again with the current configured interval.
 */
package de.solnonix.animatednpcs.animation;

import de.solnonix.animatednpcs.AnimatedNPCsPlugin;
import de.solnonix.animatednpcs.util.SchedulerUtil;

public class AnimationManager {

    private final AnimatedNPCsPlugin plugin;
    private final AnimationEngine animationEngine;
    private SchedulerUtil.TaskHandle taskHandle;

    public AnimationManager(AnimatedNPCsPlugin plugin) {
        this.plugin = plugin;
        this.animationEngine = new AnimationEngine(plugin);
        start();
    }

    private void start() {
        // Clamped so an interval of 0 or less from config still runs every tick; the first run
        // waits 20 ticks.
        int interval = Math.max(1, plugin.getConfigManager().getUpdateInterval());
        taskHandle = SchedulerUtil.runTaskTimer(plugin, animationEngine, 20L, interval);
    }

    public void shutdown() {
        if (taskHandle != null) {
            taskHandle.cancel();
            taskHandle = null;
        }
    }

    public void restart() {
        shutdown();
        start();
    }

    public AnimationEngine getEngine() {
        return animationEngine;
    }
}
