/*
 * Checks ThreadPool together with a MetricReporter: tasks run on the pool's named threads, and
 * each task's metrics are summed per thread and in total. It also checks that submitWithTimeout
 * waits while every thread is busy, and that shutdown refuses new work, lets running work finish
 * and stops the scheduled task. Work is the task: it records its thread's name, blocks on a latch
 * and fills two metric slots.
 */
package com.salesforce.common.utils.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ThreadPoolTest {

    /**
     * Reports two metrics: 1 and its own weight.
     */
    static class Work implements RunnableWithMetric {
        /**
         * Value written to the second metric slot.
         */
        final long weight;
        /**
         * The task blocks on this latch until it is counted down, for at most 10 s.
         */
        final CountDownLatch release;
        final Set<String> threads;

        Work(long weight, CountDownLatch release, Set<String> threads) {
            this.weight = weight;
            this.release = release;
            this.threads = threads;
        }

        @Override
        public void run() {
            threads.add(Thread.currentThread().getName());
            try {
                // The 10 s cap means a latch that is never released cannot hold a pool thread for
                // good.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void getMetrics(List<Long> metricsList) {
            // set writes by index, so the list must already hold two slots. The reporter below is
            // given two metric names.
            metricsList.set(0, 1L);
            metricsList.set(1, weight);
        }
    }

    @Test
    void workRunsOnThePoolAndItsMetricsAreSummed() throws Exception {
        MetricReporter reporter = new MetricReporter("test-pool", List.of("jobs", "weight"));
        AtomicInteger ticks = new AtomicInteger();
        Set<Thread> poolThreads = ConcurrentHashMap.newKeySet();
        // Two threads, named workers_0 and workers_1 as checked below. The scheduled task counts
        // its runs and records which threads run it.
        ThreadPool pool = new ThreadPool.Builder().setPoolName("workers").setThreadCount(2).setPerfReporter(reporter)
                .waitTimeoutMillis(300)
                .scheduledTask(new ScheduledTask(() -> {
                    poolThreads.add(Thread.currentThread());
                    ticks.incrementAndGet();
                }, 0, 50, TimeUnit.MILLISECONDS)).build();
        Set<String> threads = ConcurrentHashMap.newKeySet();
        // A latch of count zero lets await return at once, so these tasks finish immediately.
        CountDownLatch done = new CountDownLatch(0);

        for (long weight = 1; weight <= 6; weight++) {
            // Waiting until both threads are idle means each submit finds a free thread.
            waitUntil(pool::allThreadsDone);
            assertTrue(pool.submit(new Work(weight, done, threads)));
        }
        waitUntil(pool::allThreadsDone);
        assertTrue(threads.stream().allMatch(name -> name.equals("workers_0") || name.equals("workers_1")), threads.toString());
        // every executor runs the scheduled task
        waitUntil(() -> ticks.get() >= 2);

        synchronized (reporter.threadMetricsMap) {
            // Traced: six tasks give a job sum of 6 and a weight sum of 1+2+3+4+5+6 = 21.
            assertEquals(6, reporter.totalMetrics.count);
            assertEquals(List.of(6L, 21L), reporter.totalMetrics.metrics);
            // The per-thread weight sums add up to the same 21, whichever thread ran each task.
            assertEquals(21L, reporter.threadMetricsMap.values().stream().mapToLong(m -> m.metrics.get(1)).sum());
        }
        Map<String, Double> published = reporter.createThreadMetricsForPublishing();
        assertEquals(6.0, published.get("totalMetricsCount"));

        // both threads busy: a submit waits for its timeout and gives up
        CountDownLatch release = new CountDownLatch(1);
        // The two tasks hold both threads until release is counted down.
        assertTrue(pool.submit(new Work(1, release, threads)));
        assertTrue(pool.submit(new Work(1, release, threads)));
        long begin = System.currentTimeMillis();
        // The third task finds no free thread, so it gives up after about 200 ms. The 150 ms bound
        // allows for timer slack.
        assertFalse(pool.submitWithTimeout(new Work(1, release, threads), 200));
        assertTrue(System.currentTimeMillis() - begin >= 150);
        assertFalse(pool.allThreadsDone());

        // a waiting submit gets the thread that frees up
        CountDownLatch last = new CountDownLatch(1);
        CompletableFuture<Boolean> waiting = CompletableFuture.supplyAsync(
                () -> pool.submitWithTimeout(new Work(1, last, threads), 5000));
        // The sleep lets the waiting submit start blocking before release frees the threads.
        Thread.sleep(100);
        release.countDown();
        assertTrue(waiting.get(5, TimeUnit.SECONDS));

        // shutdown refuses new work and lets running work finish
        assertFalse(pool.shutdown());
        assertFalse(pool.submit(new Work(1, last, threads)));
        last.countDown();
        pool.awaitTermination(1000);
        assertTrue(pool.allThreadsDone());
        // Traced: 6 first tasks + 2 released + 1 waiting = 9. The refused and timed-out tasks
        // never ran.
        assertEquals(9, reporter.totalMetrics.count);
        // the idle executor's thread ends too, and the scheduled task stops
        waitUntil(() -> poolThreads.stream().noneMatch(Thread::isAlive));
        int lastTick = ticks.get();
        Thread.sleep(150);
        // 150 ms covers several scheduling periods with no new tick.
        assertEquals(lastTick, ticks.get());
    }

    /**
     * Polls every 20 ms for up to 10 s, then asserts once more, so a timeout fails on the
     * condition itself.
     */
    static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
