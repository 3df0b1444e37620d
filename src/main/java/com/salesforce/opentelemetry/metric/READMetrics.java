/*
 * Aggregates, per name, the request count, error counts (total and per ErrorGroup) and collected
 * durations. Counters are atomic and the group map is concurrent, so increments from several
 * threads are not lost. Duration values go to a Duration, whose statistics must be computed before
 * they are read.
 */
package com.salesforce.opentelemetry.metric;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Maintains Request, Errors and Duration metrics for a span.
 */
public class READMetrics {
    private final String name;
    private AtomicInteger count;
    private AtomicInteger errorCount;
    private Map<ErrorGroup, Integer> errorCountPerGroup;
    private Duration duration;

    public READMetrics(String name) {
        this.name = name;
        this.count =  new AtomicInteger(0);
        this.errorCount =  new AtomicInteger(0);
        this.duration =  new Duration();
        this.errorCountPerGroup = new ConcurrentHashMap<>();
    }

    public String getName() {
        return this.name;
    }

    public int getCount() {
        return count.get();
    }

    public void incCount(int value) {
        count.getAndAdd(value);
    }

    public int getErrorCount() {
        return errorCount.get();
    }

    public final Map<ErrorGroup, Integer> getErrorCountPerGroup() {
        return this.errorCountPerGroup;
    }

    public void incErrorCountForGroup(ErrorGroup errorGroup, int delta) {
        errorCount.getAndAdd(delta);
        // compute runs atomically per key: the first delta for a group becomes its count, and
        // later deltas add to it. The total above is updated separately, so under concurrent reads
        // the two can briefly disagree.
        errorCountPerGroup.compute(errorGroup, (key, value) -> (value == null) ? delta : value + delta);
    }

    public Duration getDuration() {
        return duration;
    }

    public void incDuration(long valueToAdd) {
        this.duration.inc(valueToAdd);
    }

    /**
     * Merges the other Duration's collected values, not its computed statistics.
     */
    public void addDuration(Duration latency) {
        this.duration.addAll(latency.getValueQueue());
    }
}
