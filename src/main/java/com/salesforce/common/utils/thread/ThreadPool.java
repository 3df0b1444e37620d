package com.salesforce.common.utils.thread;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/*
 * Simple thread pool implementation that reuses the thread by submitting runnables to thread pool to execute
 */
public class ThreadPool {
    private static final Logger logger = LoggerFactory.getLogger(ThreadPool.class);

    /*
     * number of threads
     */
    protected int threadCount;
    /*
     * List of worker threads
     */
    protected List<SingleThreadExecutor> executorArray;
    /*
     * List of worker
     */
    protected List<? extends RunnableWithMetric> workerList;

    /*
     * Maximum time a thread should wait on a worker thread
     */
    private long awaitTimeout = 0;

    protected volatile boolean shutdown = false;
    private String poolName;

    protected Lock reentrantLock = new ReentrantLock();
    /**
     * Signalled whenever an executor finishes a task; submit and awaitTermination wait on it.
     */
    protected Condition threadAvail = reentrantLock.newCondition();

    /*
     * Metrics reported for the thread pool.
     */
    protected final MetricReporter metricReporter;

    /*
     * Scheduled Task
     */
    protected final ScheduledTask scheduledTask;

    /*
     * Constructor used by the builder.
     */
    public ThreadPool(ThreadPool.Builder builder) {
        this.threadCount = builder.threadCount;
        this.workerList = builder.workerList;
        // One executor per thread, each creating its own single-thread service now, before any
        // submit.
        this.executorArray = new ArrayList<SingleThreadExecutor>(threadCount);
        this.metricReporter = builder.metricReporter;
        this.poolName = builder.poolName;
        this.awaitTimeout = builder.waitTimeoutMillis;
        this.scheduledTask = builder.scheduledTask;

        for (int i=0; i < threadCount; ++i) {
            SingleThreadExecutor executor = new SingleThreadExecutor(this, i, this.scheduledTask);
            executorArray.add(executor);
        }
    }

    public String getPoolName() {
        return this.poolName;
    }

    public long getAwaitTimeout() {
        return awaitTimeout;
    }

    public void setAwaitTimeout(long awaitTimeout) {
        this.awaitTimeout = awaitTimeout;
    }

    /*
     * Report current perf stats of thread pool. The data might be partial
     * if load to the work is very high.
     */
    public void reportStats() {
        metricReporter.report();
    }

    /*
     * Submit a worker request to thread pool. If no thread is available,
     * if it waits for certain amount of time and submits to an available thread.
     * Note that it could submit on different thread. Do not use thread specific
     * object like ThreadLocal vars.
     */
    public boolean submit(RunnableWithMetric worker) {
        // Long.MAX_VALUE milliseconds acts as no limit.
        Long waitTimeout = awaitTimeout > 0 ? awaitTimeout : Long.MAX_VALUE;
        return submitWithTimeout(worker, waitTimeout);
    }

    public boolean submitWithTimeout(RunnableWithMetric worker, long waitTimeoutMillis) {
        if (isShutdown()) {
            logger.info("Thread pool is signalled to stop");
            return false;
        }
        //If thread is available use it start else wait.
        reentrantLock.lock();
        try{
            // The scan and the hand-off happen under the pool lock, so two submitters cannot pick
            // the same idle executor.
            for (int i = 0; i<executorArray.size();i++) {
                if (!executorArray.get(i).isRunning()) {
                    executorArray.get(i).submit(worker);
                    return true;
                }
            }
            //Thread is not available, wait up to waitTimeoutMillis
            try {
                final long begin = System.currentTimeMillis();
                logger.debug("Thread not available, wait for {} ms", waitTimeoutMillis);
                // Waits only once; a signal, the timeout or a spurious wakeup each lead to one
                // rescan, so false can come before the full wait.
                threadAvail.await(waitTimeoutMillis, TimeUnit.MILLISECONDS);
                logger.debug("Wait time= {}", (System.currentTimeMillis() - begin));
            }catch (InterruptedException e) {
                logger.error("InterruptedException in submit", e);
            }
            //If thread is still not available give up
            for (int i = 0; i<executorArray.size();i++) {
                if (!executorArray.get(i).isRunning()) {
                    executorArray.get(i).submit(worker);
                    return true;
                }
            }

            //timeout happened
            return false;
        }
        catch (Exception e) {
            // Any other exception counts as not submitted; the finally block still releases the
            // lock.
            logger.error("message={Exception occurred= {}}", e.getMessage(), e);
            return false;
        }
        finally {
            reentrantLock.unlock();
        }

    }

    /*
     * Signal all threads. Generally used to wait for all threads to complete
     */
    public void signalAll() {
        // Condition.signalAll requires holding the lock that created the condition.
        reentrantLock.lock();
        try {
        threadAvail.signalAll();
        }finally {
            reentrantLock.unlock();
        }
    }

    /*
     * Return if thread pool is stopped
     */
    public boolean isShutdown() {
        return this.shutdown;
    }

    /*
     * Shutdown thread pool manually
     */
    public boolean shutdown() {
        // The flag is set first so new submits are refused and executors stop their service after
        // their current task.
        this.shutdown = true;
        // The list is changed under the pool lock, as submit scans it under that lock.
        reentrantLock.lock();
        try {
        Iterator<SingleThreadExecutor> iter = executorArray.iterator();
        while(iter.hasNext()) {
            SingleThreadExecutor executor = iter.next();
            if (!executor.isRunning()) {
                // Idle executors are shut down and removed from the list; busy ones are shut down,
                // which lets their current task finish, and stay listed.
                executor.shutdown();
                iter.remove();
                continue;
            }

            executor.shutdown();

        }
        // True only when no executor is still busy; a later call removes those that have finished
        // since.
        if (executorArray.isEmpty()) {
            return true;
        }

        return false;
        } finally {
            reentrantLock.unlock();
        }
    }

    /**
     * Repeats shutdown(), waiting up to timeout ms for a finishing task's signal between tries;
     * timeout limits each wait, not the total.
     */
    public void awaitTermination(final long timeout) {
        if (shutdown()) {
            return;
        }

        // Only one caller at a time runs the wait loop.
        synchronized(this) {
            while (!shutdown()) {
                reentrantLock.lock();
                try {
                    threadAvail.await(timeout, TimeUnit.MILLISECONDS);
                }
                catch (InterruptedException e) {
                    // The caller's interrupt ends the wait, and stays set for the caller to see.
                    logger.error("InterruptedException in submit", e);
                    Thread.currentThread().interrupt();
                    return;
                }
                finally {
                    reentrantLock.unlock();
                }
            }
            logger.info("Terminated thread pool");
        }
    }

    /*
     * Check if all threads are done with their work
     */
    public boolean allThreadsDone() {
        // Running flags are read one at a time, so the result reflects each executor at the moment
        // it was checked.
        for (int i = 0; i<executorArray.size();i++) {
            if (executorArray.get(i).isRunning()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unset fields stay 0 or null; a null metric reporter turns metric collection off, and a
     * thread count of 0 leaves submit nothing to hand work to.
     */
    public static class Builder {
        //thread count
        private int threadCount;

        private String poolName;

        private List<String> metricNameList;

        private List<? extends RunnableWithMetric> workerList;

        private MetricReporter metricReporter;

        private long waitTimeoutMillis;

        private ScheduledTask scheduledTask;

        public ThreadPool.Builder setThreadCount(int threadCount) {
            this.threadCount = threadCount;
            return this;
        }

        public Builder setPoolName(String poolName) {
            this.poolName = poolName;
            return this;
        }

        public Builder setMetricNameList(List<String> metricNameList) {
            this.metricNameList = metricNameList;
            return this;
        }

        public Builder setWorkerList(List<? extends RunnableWithMetric> workerList) {
            this.workerList = workerList;
            return this;
        }

        public Builder setPerfReporter(MetricReporter metricReporter) {
            this.metricReporter = metricReporter;
            return this;
        }

        public Builder waitTimeoutMillis(long waitTimeoutMillis) {
            this.waitTimeoutMillis = waitTimeoutMillis;
            return this;
        }

        public Builder scheduledTask(ScheduledTask scheduledTask) {
            this.scheduledTask = scheduledTask;
            return this;
        }

        public ThreadPool build() {
            return new ThreadPool(this);
        }

    }

    /**
     * Wraps one single-thread service; running marks it busy from submit until done().
     */
    class SingleThreadExecutor {
        volatile boolean running = false;
        int threadIndex = 0;
        ScheduledExecutorService executorService = null;
        ThreadPool parentPool = null;
        List<Long> metricsList;

        public SingleThreadExecutor(ThreadPool parentPool, int threadIndex, ScheduledTask scheduledTask) {
            this.parentPool = parentPool;
            this.executorService = Executors.newSingleThreadScheduledExecutor();

            if (parentPool.metricReporter != null) {
                // Pre-filled with metricCount zeros and reused for every task, so tasks set values
                // by index.
                this.metricsList = new ArrayList<>(parentPool.metricReporter.metricCount);

                for (int i = 0; i < parentPool.metricReporter.metricCount; ++i) {
                    this.metricsList.add(0L);
                }
            }
            this.threadIndex = threadIndex;

            if (scheduledTask != null) {
                // The scheduled task runs on this executor's only thread, so it and submitted
                // tasks delay each other; every executor schedules it.
                this.executorService.scheduleAtFixedRate(scheduledTask.getCommand(), scheduledTask.getInitialDelay(), scheduledTask.getPeriod(), scheduledTask.getUnit());
            }
        }
        /*
         * Run the given task on this executor's thread and report its metrics
         */
        public synchronized void submit(RunnableWithMetric task) {
            if (parentPool.isShutdown()) {
                return; //Fast return without submitting the task
            }
            // Set before the hand-off and while the pool lock is held, so the next scan skips this
            // executor.
            this.running = true;
            executorService.submit(() -> {
                // Threads are named pool name, underscore, index, e.g. "workers_2".
                Thread.currentThread().setName(parentPool.getPoolName()+"_"+threadIndex);
                long begin = System.currentTimeMillis();
                try {
                    task.run();
                    // Metrics are reported only when run() returns normally; the time measured
                    // covers run() and getMetrics().
                    if (parentPool.metricReporter != null) {
                        task.getMetrics(this.metricsList);
                        parentPool.metricReporter.report(this.metricsList, System.currentTimeMillis()-begin);
                    }
                }
                catch (Exception e) {
                    // Only Exception is caught; an Error escapes the task, but done() still runs.
                    logger.error("Exception in run", e);
                }
                finally {
                    done();
                }
            });
         }

        public synchronized boolean isRunning() {
            return this.running;
        }

        /**
         * When the pool is shutting down the service stops after this task; running is cleared in
         * finally so the executor frees up even if stopping the service throws.
         */
        public void done() {
            try {
                if (parentPool.isShutdown()) {
                    logger.info("Thread= {} is getting terminated", Thread.currentThread().getName());
                    this.executorService.shutdown();
                }
            }
            finally {
                running = false;
            }
            // Signalled only once this executor is free, so a woken submitter finds it.
            parentPool.signalAll();
        }

        public void shutdown() {
            this.executorService.shutdown();
        }
    }

}
