/*
 * Checks the statistics Duration computes from recorded values, how Histogram groups durations
 * into buckets and serializes them with Jackson, and that reading buckets while another thread
 * adds them does not throw. It also checks how READMetrics merges durations and counts errors per
 * ErrorGroup. Duration statistics are read only after computeMetrics, which the helper and the
 * tests call after the last inc.
 */
package com.salesforce.opentelemetry.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class StatisticsTest {

    /**
     * Records each value, then computes the statistics; with no values it computes on an empty
     * duration.
     */
    static Duration duration(long... values) {
        Duration duration = new Duration();
        for (long value : values) {
            duration.inc(value);
        }
        duration.computeMetrics();
        return duration;
    }

    static List<Long> stats(Duration d) {
        // The order matches the expected lists: min, max, avg, median, p95, stddev, sum.
        return List.of(d.getMin(), d.getMax(), d.getAvg(), d.getMedian(), d.getP95(), d.getStddev(), d.getSum());
    }

    @Test
    void durationStatistics() {
        // For 40, 10, 30, 20: sum 100, avg 25, median 25 as the mean of 20 and 30, p95 the max 40;
        // squared deviations sum to 500, 500 / 4 = 125, root 11.18, expected 11.
        assertEquals(List.of(10L, 40L, 25L, 25L, 40L, 11L, 100L), stats(duration(40, 10, 30, 20)));
        // For 5, 1, 3: mean 3, squared deviations 8, 8 / 3 = 2.67, root 1.63, expected 2, so the
        // deviation is over the count and rounded, not truncated.
        assertEquals(List.of(1L, 5L, 3L, 3L, 5L, 2L, 9L), stats(duration(5, 1, 3)));
        assertEquals(List.of(7L, 7L, 7L, 7L, 7L, 0L, 7L), stats(duration(7)));
        // With no values the average is null rather than 0.
        assertNull(duration().getAvg());

        READMetrics metrics = new READMetrics("txn");
        // addDuration merges the values 1 and 2 into the metrics' duration, then 6 is added: (1 +
        // 2 + 6) / 3 = 3.
        metrics.addDuration(duration(1, 2));
        metrics.incDuration(6);
        metrics.getDuration().computeMetrics();
        assertEquals(3L, metrics.getDuration().getAvg());
    }

    @Test
    void histogramBucketsAndJson() throws Exception {
        Histogram histogram = new Histogram("latency");
        // Buckets are 100000 wide: 250000 and 299999 both fall in 200000,300000, and 5 in
        // 0,100000.
        histogram.incDuration(250_000);
        histogram.incDuration(299_999);
        // 10000000 opens its own bucket, but 20000000 lands in 1000000000,1000100000.
        histogram.incDuration(10_000_000);
        histogram.incDuration(20_000_000);
        histogram.incDuration(5);
        // Keys come back ordered by lower bound, not by insertion: the bucket of 5, added last,
        // comes first.
        assertEquals(List.of("0,100000", "200000,300000", "10000000,10100000", "1000000000,1000100000"),
                List.copyOf(histogram.getHistogramBuckets().keySet()));
        // Jackson writes name, then the histogram map with the count per bucket in the same order.
        assertEquals("{\"name\":\"latency\",\"histogram\":{\"0,100000\":1,\"200000,300000\":2,"
                + "\"10000000,10100000\":1,\"1000000000,1000100000\":1}}", new ObjectMapper().writeValueAsString(histogram));

        // buckets are read while another thread records durations that open new ones
        AtomicReference<Histogram> recording = new AtomicReference<>(new Histogram("busy"));
        // Each round publishes a fresh histogram and adds 101 durations from 0 to 10000000 in
        // steps of 100000, each opening a new bucket.
        Thread writer = new Thread(() -> {
            for (int round = 0; round < 2_000; round++) {
                Histogram fresh = new Histogram("busy");
                recording.set(fresh);
                for (long delta = 0; delta <= 10_000_000; delta += 100_000) {
                    fresh.incDuration(delta);
                }
            }
        });
        writer.start();
        // The main thread keeps reading whichever histogram is current; the test passes only if
        // getHistogramBuckets never throws while buckets are being added.
        while (writer.isAlive()) {
            recording.get().getHistogramBuckets();
        }
        writer.join();
    }

    @Test
    void errorGroupsCountTogetherByTypeAndCode() {
        // ErrorGroup equality and hash code depend on both the type and the code.
        assertEquals(new ErrorGroup("Timeout", 504), new ErrorGroup("Timeout", 504));
        assertEquals(new ErrorGroup("Timeout", 504).hashCode(), new ErrorGroup("Timeout", 504).hashCode());
        assertNotEquals(new ErrorGroup("Timeout", 504), new ErrorGroup("Timeout", 500));
        assertNotEquals(new ErrorGroup("Timeout", 504), new ErrorGroup("Denied", 504));

        READMetrics metrics = new READMetrics("txn");
        metrics.incCount(3);
        metrics.incErrorCountForGroup(new ErrorGroup("Timeout", 504), 1);
        metrics.incErrorCountForGroup(new ErrorGroup("Timeout", 504), 2);
        metrics.incErrorCountForGroup(new ErrorGroup("Denied", 403), 1);
        // incCount(3) adds no errors; the error count is the sum over groups, 1 + 2 + 1 = 4.
        assertEquals(4, metrics.getErrorCount());
        // Increments for equal groups land on one key, so Timeout 504 holds 1 + 2 = 3.
        assertEquals(Map.of(new ErrorGroup("Timeout", 504), 3, new ErrorGroup("Denied", 403), 1), metrics.getErrorCountPerGroup());
    }
}
