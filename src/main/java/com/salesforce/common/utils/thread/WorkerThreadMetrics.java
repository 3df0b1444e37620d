/*
 * Accumulates, for one worker thread, how many samples it received, their summed elapsed time, and
 * a per-index sum of a fixed number of long metrics; clear zeroes all of them.
 */
package com.salesforce.common.utils.thread;

import java.util.ArrayList;
import java.util.List;

/*
 * Each WorkerThreadMetrics maps to metric for one worker thread.
 */
public class WorkerThreadMetrics {
    protected final ArrayList<Long> metrics;
    protected long threadId = 0;
    protected int metricCount = 0;
    protected int count = 0;
    protected long threadUsage = 0;

    public WorkerThreadMetrics(int metricCount) {
        // Records the creating thread, which MetricReporter logs as thread_id.
        threadId = Thread.currentThread().getId();
        this.metricCount = metricCount;
        this.metrics = new ArrayList<Long>(metricCount);
        clear();
    }

    public void update(List<Long> metricsList) {
        this.count++;
        // Only the first metricCount entries are read; a shorter list throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < metricCount; ++i) {
            this.metrics.set(i, metricsList.get(i) + this.metrics.get(i));
        }
    }

    public void updateUsage(long time) {
        this.threadUsage += time;
    }

    public long getThreadUsage() {
        return this.threadUsage;
    }

    public void clear() {
        this.count = 0;
        this.threadUsage = 0;
        this.metrics.clear();
        for (int i = 0; i < metricCount; ++i) {
            this.metrics.add(0L);
        }
    }

}
