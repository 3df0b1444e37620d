/*
 * Collects raw duration values and derives summary statistics from them on demand. inc and addAll
 * only collect values; computeMetrics sorts a copy and fills the statistic fields; the getters
 * return those fields. Getters therefore reflect the last computeMetrics call, not values added
 * since, and they return null while nothing has been collected.
 */
package com.salesforce.opentelemetry.metric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Maintains transaction duration metrics like mean/min/max etc for a span.
 */
public class Duration {

    protected PriorityQueue<Long> valueQueue = new PriorityQueue<>();

    private long min;
    private long max;
    private long avg;
    private long sum;
    private long median;
    private long p95;
    private long stddev;

    /**
     * Raised alongside each value added by inc or addAll. It is the divisor for the average and
     * standard deviation and picks the median position.
     */
    private int count;

    public void inc(Long valueToAdd) {
        valueQueue.add(valueToAdd);
        count++;
    }

    public void computeMetrics() {
        if (valueQueue.isEmpty()) {
            return;
        }

        // With one value, every statistic equals that value and the spread is zero.
        if (valueQueue.size() == 1) {
            this.min = valueQueue.element();
            this.avg = valueQueue.element();
            this.sum = valueQueue.element();
            this.p95 = valueQueue.element();
            this.median = valueQueue.element();
            this.max = valueQueue.element();
            this.stddev = 0;
            return;
        }
        // Copies the queue before sorting, because PriorityQueue iteration follows no particular
        // order; the queue itself is left unchanged.
        List<Long> valueArray = new ArrayList<>(valueQueue);
        Collections.sort(valueArray);

        this.sum = 0;
        for (int index = 0; index < valueArray.size(); index++) {
            sum += valueArray.get(index);
        }

        // Long division truncates, so sum 7 over count 2 gives avg 3.
        this.avg = sum / count;
        this.min = valueArray.get(0);
        this.max = valueArray.get(valueArray.size() - 1);

        // Example: sorted [10, 20, 30, 40] has an even count of 4, so median = (30 + 20) / 2 = 25
        // by integer division.
        if (count % 2 != 0) {
            median = valueArray.get(count / 2);
        } else {
            median = (valueArray.get((count / 2)) + valueArray.get((count / 2) - 1)) / 2;
        }
        // Example: 20 values give index 19, the largest, and 10 values give index 9, also the
        // largest.
        int p95Index = (valueArray.size() * 95) / 100;
        p95 = valueArray.get(p95Index);

        Double diffSquare = 0.0;
        for (int index = 0; index < valueArray.size(); index++) {
            diffSquare += Math.pow((double) valueArray.get(index) - avg, 2);
        }
        // Population standard deviation: squared distances from the already truncated long average
        // are divided by count, and the root is rounded to the nearest long.
        stddev = Math.round(Math.sqrt(diffSquare / count));
    }

    /**
     * Each getter returns null while the queue is empty. Otherwise it returns the value from the
     * last computeMetrics call, or 0 if that was never called.
     */
    public Long getMin() {
        if (valueQueue.isEmpty()) {
            return null;
        }
        return min;
    }

    public Long getMax() {
        if (valueQueue.isEmpty()) {
            return null;
        }
        return max;
    }

    public Long getSum() {
        if (valueQueue.isEmpty()) {
            return null;
        }
        return sum;
    }

    public Long getAvg() {
        if (valueQueue.isEmpty()) {
            return null;
        }
        return avg;
    }

    public Long getMedian() {
        if (valueQueue.isEmpty()) {
            return null;
        }
        return median;
    }

    public Long getP95() {
        if (valueQueue.isEmpty()) {
            return null;
        }
        return p95;
    }

    public Long getStddev() {
        if (valueQueue.isEmpty()) {
            return null;
        }
        return stddev;
    }

    public PriorityQueue<Long> getValueQueue() {
        return valueQueue;
    }

    /**
     * Merges another queue's values and raises count by their number. The statistics stay stale
     * until computeMetrics runs again.
     */
    public void addAll(PriorityQueue<Long> valueQueue) {
        this.valueQueue.addAll(valueQueue);
        this.count += valueQueue.size();
    }
}
