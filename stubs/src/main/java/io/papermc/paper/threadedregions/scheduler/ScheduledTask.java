// Stand-in for Paper's ScheduledTask: a task handed to one of the schedulers.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {

    CancelledState cancel();

    enum CancelledState {
        CANCELLED_BY_CALLER,
        ALREADY_EXECUTED,
        CANCELLED_ALREADY
    }
}
