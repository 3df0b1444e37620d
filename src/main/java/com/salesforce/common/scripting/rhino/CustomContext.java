package com.salesforce.common.scripting.rhino;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class CustomContext extends Context {

    /**
     * The clock starts in setTimeoutMillis, so it must be called just before the script runs.
     */
    private long startTime;
    private int timeout;

    public CustomContext(ContextFactory factory) {
        super(factory);
    }

    public long getStartTime() {
        return this.startTime;
    }

    public int getTimeoutMillis() {
        return this.timeout;
    }

    public void setTimeoutMillis(int timeout) {
        this.startTime = System.currentTimeMillis();
        this.timeout = timeout;

        // because observeInstructionCount observes only if
        // instructionCount > getInstructionObserverThreshold(); a threshold of 0 turns observing
        // off, so a timeout of 0 still observes
        setInstructionObserverThreshold(Math.max(timeout, 1));
    }
}
