/*
 * Checks that building a TelemetryClient from properties starts periodic export of the global
 * meter's JVM metrics to the funnel endpoint, with runtime. dropped from their names. The client
 * is built before the meter is fetched and its counters are changed. The test collects
 * single-metric posts from successive exports until it has three.
 */
package com.salesforce.opentelemetry.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.metrics.GlobalMetricsProvider;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.metrics.common.Labels;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.Test;

class TelemetryClientTest {

    @Test
    void jvmMetricsOfTheGlobalMeterAreExportedAtTheInterval() throws Exception {
        MockWebServer server = new MockWebServer();
        // Queued responses are answered in order, one per request; 50 covers the exports made
        // while the test runs, since each 200 ms interval posts again.
        for (int i = 0; i < 50; i++) {
            server.enqueue(new MockResponse().setBody("{}"));
        }
        server.start();
        Properties props = new Properties();
        // An interval of 200 ms and a batch size of 1 make each export post one metric per request
        // soon after the counters change.
        props.setProperty("otel.imr.export.interval", "200");
        props.setProperty("sfdc.service.name", "orders");
        props.setProperty("sfdc.metrics.exporter", "funnel");
        props.setProperty("sfdc.metrics.endpoint", server.url("/metrics").toString());
        props.setProperty("sfdc.metric.publish.batch.size", "1");
        // Building the client starts the export; the object itself is not used again.
        new TelemetryClient(props);

        Meter meter = GlobalMetricsProvider.getMeter("test");
        // The exported name is expected without the runtime. prefix, and the label gc=young as a
        // tag.
        meter.longCounterBuilder("runtime.jvm.gc.collections").build().add(3, Labels.of("gc", "young"));
        meter.longCounterBuilder("app.requests").build().add(1);

        List<JsonObject> metrics = new ArrayList<>();
        RecordedRequest request;
        // one export every 200 ms
        while (metrics.size() < 3 && (request = server.takeRequest(2, TimeUnit.SECONDS)) != null) {
            for (JsonElement element : JsonParser.parseString(request.getBody().readUtf8()).getAsJsonArray()) {
                metrics.add(element.getAsJsonObject());
            }
        }
        // Three posts of one metric each, and all of them carry jvm.gc.collections, so
        // app.requests is not among them.
        assertEquals(3, metrics.size());
        assertTrue(metrics.stream().allMatch(m -> m.toString().contains("jvm.gc.collections")), metrics.toString());
        JsonObject metric = metrics.get(0);
        assertEquals("jvm.gc.collections", metric.getAsJsonArray("metricName").get(0).getAsString());
        // No sfdc.env is set, yet the service reads process_orders_dev: the prefix process, the
        // service name orders and dev.
        assertEquals("process_orders_dev", metric.get("service").getAsString());
        // The counter was added 3 once, and the first export reports 3.0.
        assertEquals(3.0, metric.get("metricValue").getAsDouble());
        assertEquals("young", metric.getAsJsonObject("tags").get("gc").getAsString());
        assertTrue(metric.getAsJsonObject("tags").has("device"));
        server.shutdown();
    }
}
