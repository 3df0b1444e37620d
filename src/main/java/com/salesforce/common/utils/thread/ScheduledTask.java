/*
 * Immutable value object that holds a command with its initial delay, period and time unit; it
 * does no scheduling itself.
 */
package com.salesforce.common.utils.thread;

import java.util.concurrent.TimeUnit;

/**
 * A command that each executor of a {@link ThreadPool} runs at a fixed rate.
 */
public class ScheduledTask {

    private final Runnable command;
    private final long initialDelay;
    private final long period;
    /**
     * Both delay and period are counted in this unit: 5, 60 and SECONDS mean a first run after 5
     * s, then every 60 s.
     */
    private final TimeUnit unit;

    public ScheduledTask(Runnable command, long initialDelay, long period, TimeUnit unit) {
        this.command = command;
        this.initialDelay = initialDelay;
        this.period = period;
        this.unit = unit;
    }

    public Runnable getCommand() {
        return command;
    }

    public long getInitialDelay() {
        return initialDelay;
    }

    public long getPeriod() {
        return period;
    }

    public TimeUnit getUnit() {
        return unit;
    }
}
