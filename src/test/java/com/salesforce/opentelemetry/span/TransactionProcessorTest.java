/*
 * Feeds finished spans through a transaction processor and checks the metrics it publishes on
 * flush. The span helper builds spans with fixed start and end times, tags them with a transaction
 * name and an optional error type or HTTP status, and snapshots them as SpanData. Each span passes
 * through SpanEventProcessor and then into record, and flush hands the aggregated metrics to a
 * list that acts as the sink. The test checks the totals and error tags, that a second flush
 * publishes nothing, and the availability fraction of a later batch.
 */
package com.salesforce.opentelemetry.span;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.salesforce.monitoring.opentelemetry.agent.api.SalesforceAgent;
import com.salesforce.opentelemetry.configure.SfdcConfiguration;
import com.salesforce.opentelemetry.metric.ArgusMetric;
import com.salesforce.opentelemetry.metric.transformer.ArgusMetricTransformer;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Scope;
import io.opentelemetry.sdk.trace.ReadableSpan;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.data.SpanData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TransactionProcessorTest {

    /**
     * A tracer from a bare SDK provider with no exporter, so spans exist only to be snapshotted by
     * the helper below.
     */
    private final Tracer tracer = SdkTracerProvider.builder().build().get("test");

    /**
     * Builds one finished span lasting exactly millis. A null errorType or httpStatus leaves that
     * part unset.
     */
    SpanData span(String name, long millis, String errorType, Long httpStatus) {
        // The start is pinned at 1000 ms and the end at 1000 + millis, so the duration is exactly
        // millis. For example, 300 gives a 300 ms span no matter how fast the test runs.
        Span span = tracer.spanBuilder(name).setStartTimestamp(1_000, TimeUnit.MILLISECONDS).startSpan();
        // The transaction name and error type are set while the span is current, inside the
        // try-with-resources scope. Every metric the test expects carries the Checkout name.
        try (Scope scope = span.makeCurrent()) {
            SalesforceAgent.setTransactionName("Checkout");
            SalesforceAgent.setTransactionErrorType(errorType);
        }
        // A status code also marks the span as ERROR. This is the only way a span without an
        // explicit error type counts as an error.
        if (httpStatus != null) {
            span.setAttribute("http.status_code", httpStatus);
            span.setStatus(StatusCode.ERROR);
        }
        // The span is ended before the snapshot so the SpanData holds the final duration and
        // attributes.
        span.end(1_000 + millis, TimeUnit.MILLISECONDS);
        return ((ReadableSpan) span).toSpanData();
    }

    @Test
    void transactionsBecomeCountErrorDurationAndAvailabilityMetrics() {
        Properties props = new Properties();
        props.setProperty("sfdc.service.name", "orders");
        props.setProperty("sfdc.duration.metrics", "AVG,MAX,P95");
        SfdcConfiguration.init(props);
        List<ArgusMetric> published = new ArrayList<>();
        // published::add is the sink: each metric the processor emits is appended to the list in
        // order.
        TransactionProcessor processor = new TransactionProcessor(
                new ArgusMetricTransformer(SfdcConfiguration.getInstance()), published::add);
        SpanEventProcessor events = new SpanEventProcessor();

        // Four spans of 100, 300, 200 and 400 ms. Two of them are errors: the 503 span has no
        // error type, and the 200 ms span is a Timeout.
        for (SpanData span : List.of(span("GET /a", 100, null, null), span("GET /b", 300, null, 503L),
                span("GET /c", 200, "Timeout", null), span("GET /d", 400, null, null))) {
            processor.record(span, events.process(span));
        }
        // Nothing is published before this call; record only accumulates.
        processor.flush();

        Map<String, Double> values = new HashMap<>();
        Map<String, Map<String, String>> errorTags = new HashMap<>();
        for (ArgusMetric metric : published) {
            assertEquals("orders_dev", metric.getService());
            // Values with the same metric name are summed. The error count is published once per
            // error type, with 1 for UNKNOWN and 1 for Timeout, so its sum is 2.
            values.merge(metric.getMetricName().get(0), metric.getMetricValue(), Double::sum);
            // Error metrics are indexed by their errorType tag so each error can be checked on its
            // own below.
            if (metric.getMetricName().get(0).endsWith("error.COUNT")) {
                errorTags.put(metric.getTags().get("errorType"), metric.getTags());
            }
        }
        // Expected values: count 4; errors 2; average (100+300+200+400)/4 = 250; max 400; P95 of
        // four samples is also 400; availability (4-2)/4 = 50 percent.
        assertEquals(Map.of("apm_Checkout.request.COUNT", 4.0, "apm_Checkout.error.COUNT", 2.0,
                "apm_Checkout.duration.AVG", 250.0, "apm_Checkout.duration.MAX", 400.0, "apm_Checkout.duration.P95", 400.0,
                "apm_Checkout.availability.PERCENTAGE", 50.0), values);
        // The span with only an HTTP status is reported under errorType UNKNOWN and carries the
        // status as its errorCode. The Timeout span carries errorCode "0".
        assertEquals("503", errorTags.get("UNKNOWN").get("errorCode"));
        assertEquals("0", errorTags.get("Timeout").get("errorCode"));

        // each flush starts afresh
        published.clear();
        processor.flush();
        // An empty list shows that flush resets the accumulated state, so a flush with no new
        // records emits nothing.
        assertEquals(List.of(), published);

        // availability keeps its fraction: three requests with one error
        for (SpanData span : List.of(span("GET /a", 100, null, null), span("GET /b", 100, "Timeout", null),
                span("GET /c", 100, null, null))) {
            processor.record(span, events.process(span));
        }
        processor.flush();
        // Three requests with one error give availability 2/3 * 100 = 66.66…, compared as 200.0 /
        // 3 within 1e-9. This shows the percentage is not truncated to a whole number.
        assertEquals(200.0 / 3, published.stream()
                .filter(metric -> metric.getMetricName().get(0).endsWith("availability.PERCENTAGE"))
                .findFirst().get().getMetricValue(), 1e-9);
    }
}
