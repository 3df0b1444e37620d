package com.salesforce.common.scripting.rhino;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class CustomContextFactory extends ContextFactory {
    static {
        // Installs this factory globally when the class loads, so later Context.enter() calls
        // produce CustomContext instances.
        ContextFactory.initGlobal(new CustomContextFactory());
    }

    @Override
    protected Context makeContext() {
        CustomContext cx = new CustomContext(this);
        // instructions will be observed in observeInstructionCount only at time intervals
        // interval (in instructions) is defined by this call
        cx.setInstructionObserverThreshold(Integer.MAX_VALUE);
        // Without this, Rhino never calls observeInstructionCount.
        cx.setGenerateObserverCount(true);

        return cx;
    }

    @Override
    protected void observeInstructionCount(Context context, int instructionCount) throws Error {
        CustomContext customContext = (CustomContext)context;

        long currentTime = System.currentTimeMillis();
        // The engine maps any Error to CUSTOM_SCRIPT_TIMEOUT. With a timeout of 0, the first check
        // after a millisecond fails.
        if (currentTime - customContext.getStartTime() > customContext.getTimeoutMillis()) {
            // cannot throw checked exceptions - throw error instead
            throw new Error("Timeout, script exceeded maximum runtime");
        }
    }
}
