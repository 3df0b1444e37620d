/*
 * Counts durations into fixed-width buckets of 100,000 units each, keyed by bucket index in a
 * sorted synchronized map. For JSON it renders the buckets under the property "histogram" as range
 * labels in ascending order.
 */
package com.salesforce.opentelemetry.metric;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class  Histogram {
    public static final String METRIC_HISTOGRAM = "histogram";
    private final String name;
    private Map<Integer, Integer> histogramBuckets;

    public Histogram(String name) {
        this.name = name;
        // TreeMap keeps bucket indexes sorted, so getHistogramBuckets emits ranges from low to
        // high.
        histogramBuckets = Collections.synchronizedMap(new TreeMap<>());
    }

    public void incDuration(long delta) {
        // Example: 250,000 gives index 2, and 10,000,000 gives index 100. Any value above
        // 10,000,000 goes to the single index 10,000.
        int key = delta > 10_000_000l ? 10_000 : (int) (delta / 100_000l);
        // Read and write under the map's lock, so concurrent increments are not lost.
        synchronized (histogramBuckets) {
            Integer count = histogramBuckets.getOrDefault(key, 0);
            count += 1;
            histogramBuckets.put(key, count);
        }
    }

    public String getName() {
        return this.name;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(METRIC_HISTOGRAM)
    public Map<String, Integer> getHistogramBuckets() {
        Map<String, Integer> bucketMap = new LinkedHashMap<>();
        // A synchronized map must be iterated under its own lock.
        synchronized (histogramBuckets) {
            for (Map.Entry<Integer, Integer> entry : histogramBuckets.entrySet()) {
                // Index 2 becomes the label "200000,300000", and index 10,000 becomes
                // "1000000000,1000100000".
                Integer low = entry.getKey() * 100_000;
                String key = low.toString() + "," + (low + 100_000);
                bucketMap.put(key,entry.getValue());
            }
        }
        return bucketMap;
    }
}
