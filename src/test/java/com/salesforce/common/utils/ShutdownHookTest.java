/*
 * Checks that ShutdownHook hands each listener a latch and a wait time, runs every listener on a
 * thread of its own, and returns from run once the latches count down or the wait time runs out.
 */
package com.salesforce.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class ShutdownHookTest {

    @Test
    void listenersRunOnTheirOwnThreadsWithinTheBudget() {
        Set<Thread> threads = ConcurrentHashMap.newKeySet();
        // The constructor argument 1 reaches each listener as 1000 ms.
        ShutdownHook hook = new ShutdownHook(1);
        for (int i = 0; i < 2; i++) {
            hook.addShutdownListner((latch, waitMillis) -> {
                assertEquals(1000, waitMillis);
                threads.add(Thread.currentThread());
                latch.countDown();
            });
        }
        long begin = System.currentTimeMillis();
        hook.run();
        // Both listeners count down at once, so run returns well before the 1000 ms wait.
        assertTrue(System.currentTimeMillis() - begin < 900);
        // Two distinct threads ran the two listeners, and neither of them was the caller's thread.
        assertEquals(2, threads.size());
        assertTrue(!threads.contains(Thread.currentThread()));

        // a listener that never counts down holds the hook for its budget only
        hook.addShutdownListner((latch, waitMillis) -> { });
        begin = System.currentTimeMillis();
        hook.run();
        long took = System.currentTimeMillis() - begin;
        // The 950 ms floor leaves room for timer coarseness around the 1000 ms wait.
        assertTrue(took >= 950 && took < 3000, "took " + took);
    }
}
