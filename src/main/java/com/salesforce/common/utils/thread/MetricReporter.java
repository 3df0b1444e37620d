/*
 * Aggregates per-task metric values for a pool of worker threads and logs them about once a
 * minute. Each report call adds one task's metric list and elapsed time, under a lock on
 * threadMetricsMap, both to a WorkerThreadMetrics keyed by the calling thread's id and to a
 * running total. Once 60 seconds have passed, it logs one line per thread and a total line, then
 * zeroes every accumulator. The names list fixes, by index, how many values are tracked and their
 * labels.
 */
package com.salesforce.common.utils.thread;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetricReporter {
    private static final Logger logger = LoggerFactory.getLogger(MetricReporter.class);

    protected final String name;
    /**
     * Number of indexed values read from each task's list; stays 0 with the name-only constructor,
     * so logs then show only counts and times.
     */
    protected int metricCount = 0;
    protected List<String> metricNameList = null;
    WorkerThreadMetrics totalMetrics;

    /**
     * Starts at construction time, so the first timed log comes no earlier than 60 seconds after
     * the reporter is built.
     */
    protected volatile long lastReportTime = System.currentTimeMillis();
    /*
     * Hash from thread id to metrics to map the perf metric to specific worker thread
     * Each WorkerThreadMetrics maps to metric for one worker thread.
     */
    Map<Long, WorkerThreadMetrics> threadMetricsMap = new HashMap<Long, WorkerThreadMetrics>();

   /**
    * metricsNameList must be non-null; its size fixes metricCount for the reporter's life, and
    * every list later passed to report needs at least that many entries.
    */
   public MetricReporter(final String name, final List<String> metricsNameList) {
        this.name = name;
        this.metricNameList = metricsNameList;
        this.metricCount = metricsNameList.size();
        this.totalMetrics = new WorkerThreadMetrics(this.metricCount);
    }

    public MetricReporter(String name) {
        this.name = name;
        this.metricNameList = new ArrayList<>();
        this.totalMetrics = new WorkerThreadMetrics(0);
    }

    /*
     * Add metrics from specified metrics source. This is generally done per thread
     */
    public void addMetrics(List<Long> metricsList, long threadTime) {
        // Keyed by the caller's thread id, matching the id the new WorkerThreadMetrics records.
        // The HashMap and totals are shared, so callers other than report should hold the
        // threadMetricsMap lock as report does.
        WorkerThreadMetrics threadMetrics = threadMetricsMap.get(Thread.currentThread().getId());
        if (threadMetrics == null) {
            threadMetrics = new WorkerThreadMetrics(this.metricCount);
            threadMetricsMap.put(Thread.currentThread().getId(), threadMetrics);
        }
        threadMetrics.update(metricsList);
        threadMetrics.updateUsage(threadTime);

        /*
         * Update total metrics. Used for logging
         */
        this.totalMetrics.update(metricsList);
        this.totalMetrics.updateUsage(threadTime);
    }

    public void report(List<Long> metricsList, long threadTime) {
        synchronized(threadMetricsMap) {
            addMetrics(metricsList, threadTime);
            // Inside the 60-second window the task is only accumulated; otherwise the log runs and
            // all accumulators reset, so each line covers roughly the last minute.
            if (System.currentTimeMillis() - lastReportTime < 60000) {
                return;
            }

            logMetricStats();

            for (WorkerThreadMetrics threadMetrics : threadMetricsMap.values()) {
                threadMetrics.clear();
            }
            totalMetrics.clear();
            lastReportTime = System.currentTimeMillis();
        }
    }

    /*
     * Report worker pool statistics regardless of the time since the last report
     */
    public void report() {
        // Same log-and-reset as the timed path, without adding a sample or checking the window.
        synchronized(threadMetricsMap) {
            logMetricStats();

            for (WorkerThreadMetrics threadMetrics : threadMetricsMap.values()) {
                threadMetrics.clear();
            }
            totalMetrics.clear();
            lastReportTime = System.currentTimeMillis();
        }
    }

    /*
     * Helper method to create thread metrics map that will be used for publishing thread pool metrics
     */
    public Map<String, Double> createThreadMetricsForPublishing() {
        // Reads totals for the current window only, since each log resets them, so the values
        // depend on when this is called.
        Map<String, Double> threadMetricsMapForPublishing = new HashMap<>();
        threadMetricsMapForPublishing.put("totalMetricsCount", (double) totalMetrics.count);
        threadMetricsMapForPublishing.put("totalMetricsThreadUsageTime", (double) totalMetrics.threadUsage);

        return threadMetricsMapForPublishing;
    }

    public void logMetricStats() {
        /*
         * For each thread in last minute
         * 1. log total count, total time, total metric count
         * 2. Log all the metrics captured
         * 3. log average metrics
         * 4. Log number of threads used.
         * 5. Total and average metrics for across all threads
         */
        logWorkerStats();
        logTotalStats();

    }

    private void logWorkerStats() {
        for (WorkerThreadMetrics threadMetrics : threadMetricsMap.values()) {
            StringBuilder threadResult = new StringBuilder();

            for (int i=0; i < metricCount; ++i) {
                long metricValue = 0;
                // Shown value: with more than 60 tasks, sum divided by 60; otherwise the average
                // per task. Example: sum 1200 over 100 tasks gives 20; sum 50 over 10 tasks gives
                // 5. Long division truncates, and zero tasks shows 0.
                if (threadMetrics.count > 0) {
                    /*
                     * Report per second count
                     */
                    if (threadMetrics.count > 60) {
                        metricValue = threadMetrics.metrics.get(i) / 60;
                    }
                    else {
                        metricValue = threadMetrics.metrics.get(i) / threadMetrics.count;
                    }
                }
                threadResult.append(", ");
                threadResult.append(metricNameList.get(i));
                threadResult.append("=");
                threadResult.append(threadMetrics.metrics.get(i));
                threadResult.append(" ");
                threadResult.append(metricValue);
            }

            logger.info("pool={}, thread_id={}, count={}, totaltime={}{}", name, threadMetrics.threadId,
                    threadMetrics.count, threadMetrics.threadUsage, threadResult);
        }
    }

    private void logTotalStats() {
        StringBuilder totalResult = new StringBuilder();

        for (int i=0; i < metricCount; ++i) {
            long metricValue = 0;
            if (totalMetrics.count > 0) {
                /*
                 * Report per second count
                 */
                if (totalMetrics.count > 60) {
                    metricValue = totalMetrics.metrics.get(i) / 60;
                }
                else {
                    metricValue = totalMetrics.metrics.get(i) / totalMetrics.count;
                }
            }
            totalResult.append(", ");
            totalResult.append(metricNameList.get(i));
            totalResult.append("=");
            totalResult.append(totalMetrics.metrics.get(i));
            totalResult.append(" ");
            totalResult.append(metricValue);
        }

        // threadcount is the number of distinct threads seen since construction, since map entries
        // are cleared but never removed.
        logger.info("pool={}, thread_id=total, threadcount={}, count={}, totaltime={}{}", name, threadMetricsMap.size(),
                totalMetrics.count, totalMetrics.threadUsage, totalResult);
    }

    public List<String> getMetricsList() {
        return this.metricNameList;
    }
}
