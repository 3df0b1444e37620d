/*
 * Checks the AppMetrics builder, its JSON round trip through AppMetricsSerializer, and
 * InternalMetricsPublisherHelper. The helper keeps its registered publishers and its component,
 * host and instance settings in the class, hands every published metric to every publisher, and
 * fills in only the fields the metric leaves unset.
 */
package com.salesforce.common.utils.internal.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AppMetricsTest {

    @Test
    void metricsAreBuiltSerializedAndPublishedToEveryPublisher() {
        // The first annotation on latency comes before its metric exists, so only the second one,
        // made after addMetric, takes effect.
        AppMetrics metrics = new AppMetrics.Builder().timestamp(1000L).addTag("region", "east")
                .addAnnotationField("latency", "unit", "ms")
                .addMetric("latency", 12.5).addMetric("count", 3).addMetric("bytes", 9_007_199_254_740_993L)
                .addAnnotationField("latency", "unit", "ms").addTarget(AppMetricsTarget.ARGUS).build();
        // an annotation needs its metric first
        metrics.addAnnotationField("missing", "unit", "s");
        assertEquals(Map.of("latency", Map.of("unit", "ms")), metrics.getAnnotations());
        // Metric values are doubles. 9_007_199_254_740_993 is 2^53 + 1, which a double cannot
        // hold, so it rounds to 2^53 = 9_007_199_254_740_992.
        assertEquals(9_007_199_254_740_992.0, metrics.getMetrics().get("bytes"));

        String json = AppMetricsSerializer.toJson(metrics);
        AppMetrics read = AppMetricsSerializer.fromJson(json);
        // Writing the read copy gives identical JSON. The int count 3 comes back as 3.0.
        assertEquals(json, AppMetricsSerializer.toJson(read));
        assertEquals(Map.of("latency", 12.5, "count", 3.0, "bytes", 9_007_199_254_740_992.0), read.getMetrics());
        assertEquals(List.of(AppMetricsTarget.ARGUS), read.getTargets());
        assertEquals("internal", read.type);
        assertEquals(1000L, read.getTimestamp());

        List<AppMetrics> first = new ArrayList<>();
        List<AppMetrics> second = new ArrayList<>();
        InternalMetricsPublisherHelper.registerMetricPublisher(first::add);
        InternalMetricsPublisherHelper.registerMetricPublisher(second::add);
        InternalMetricsPublisherHelper.setComponent("tracer");
        InternalMetricsPublisherHelper.setHost("host-1");

        InternalMetricsPublisherHelper.publish(read);
        // Both publishers receive the same instance.
        assertEquals(List.of(read), first);
        assertEquals(List.of(read), second);
        // Component and host come from the helper's settings. Instance was not set yet, so it
        // stays null.
        assertEquals("tracer", read.getComponent());
        assertEquals("host-1", read.getHost());
        assertNull(read.getInstance());

        InternalMetricsPublisherHelper.setInstance("instance-1");
        read.setHost("own-host");
        // a component the caller set is kept
        read.setComponent("caller");
        InternalMetricsPublisherHelper.publish(read);
        assertEquals("caller", read.getComponent());
        // The instance is filled from the setting made later, and the host the caller set is kept.
        assertEquals("instance-1", read.getInstance());
        assertEquals("own-host", read.getHost());
        assertEquals(2, first.size());
    }
}
