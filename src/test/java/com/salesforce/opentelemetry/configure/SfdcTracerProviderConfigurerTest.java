/*
 * Checks that OpenTelemetry SDK autoconfiguration, driven by system properties, installs a tracer
 * provider that posts sampled spans to a funnel endpoint as Zipkin JSON. It also checks that each
 * transaction, sampled or not, becomes apm_ metrics, and that SfdcSampler records spans it does
 * not sample. A MockWebServer answers every post, and posted drains it until it stays quiet,
 * keeping only the bodies for one path. The agent test reads spans first, then forces a flush of
 * the tracer provider and reads metrics.
 */
package com.salesforce.opentelemetry.configure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.salesforce.monitoring.opentelemetry.agent.api.SalesforceAgent;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.Attributes;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Context;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Scope;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.autoconfigure.OpenTelemetrySdkAutoConfiguration;
import io.opentelemetry.sdk.trace.samplers.SamplingDecision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.Test;

class SfdcTracerProviderConfigurerTest {

    /**
     * A dispatcher, unlike queued responses, answers any number of requests on any path with {}.
     */
    static MockWebServer funnel() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{}");
            }
        });
        server.start();
        return server;
    }

    /**
     * The JSON arrays posted to a path, until the server stays quiet for a second.
     */
    static List<JsonObject> posted(MockWebServer server, String path) throws Exception {
        List<JsonObject> items = new ArrayList<>();
        RecordedRequest request;
        // Requests for other paths are taken off the queue too and dropped, so a later call only
        // sees posts that arrive after this one returns.
        while ((request = server.takeRequest(1, TimeUnit.SECONDS)) != null) {
            if (request.getPath().equals(path)) {
                // Each body is a JSON array; with batch size 1 it holds one item, but all items
                // are kept.
                for (JsonElement element : JsonParser.parseString(request.getBody().readUtf8()).getAsJsonArray()) {
                    items.add(element.getAsJsonObject());
                }
            }
        }
        return items;
    }

    /**
     * Keys each metric by the first element of its metricName array; a later metric with the same
     * name replaces an earlier one.
     */
    static Map<String, JsonObject> byMetricName(List<JsonObject> metrics) {
        Map<String, JsonObject> byName = new HashMap<>();
        metrics.forEach(m -> byName.put(m.getAsJsonArray("metricName").get(0).getAsString(), m));
        return byName;
    }

    @Test
    void agentAutoconfigurationInstallsTheConfigurer() throws Exception {
        MockWebServer server = funnel();
        Map<String, String> settings = Map.of("otel.traces.exporter", "none", "otel.metrics.exporter", "none",
                "otel.traces.sampler.arg", "1", "sfdc.service.name", "orders", "sfdc.env", "test", "sfdc.datacenter", "dc1",
                "sfdc.traces.exporter", "funnel", "sfdc.traces.endpoint", server.url("/spans").toString(),
                "sfdc.metrics.exporter", "FUNNEL", "sfdc.metrics.endpoint", server.url("/metrics").toString());
        // Autoconfiguration reads system properties; both otel exporters are none so only the sfdc
        // funnel exporters post, and the capitalised FUNNEL still selects the funnel metric
        // exporter, since metrics are posted below.
        settings.forEach(System::setProperty);
        System.setProperty("sfdc.span.publish.batch.size", "1");
        System.setProperty("sfdc.metric.publish.batch.size", "1");

        OpenTelemetrySdk sdk = OpenTelemetrySdkAutoConfiguration.initialize();
        Tracer tracer = sdk.getTracer("test");
        Span checkout = tracer.spanBuilder("GET /cart").setSpanKind(SpanKind.SERVER).startSpan();
        try (Scope scope = checkout.makeCurrent()) {
            SalesforceAgent.setTransactionName("Checkout");
            SalesforceAgent.addCustomParameter("customer", "c1");
            SalesforceAgent.setTransactionErrorType("PaymentDeclined");
            // a child span is published, but is no transaction of its own
            tracer.spanBuilder("db").startSpan().end();
        } finally {
            checkout.end();
        }
        // a parent that was not sampled: recorded, counted, not published
        Context unsampled = Context.root().with(Span.wrap(SpanContext.createFromRemoteParent(
                "0af7651916cd43dd8448eb211c80319c", "b7c831c35306241b", TraceFlags.getDefault(), TraceState.getDefault())));
        // The unsampled remote parent keeps this span out of the two posted spans, yet its
        // transaction still yields apm_Browse metrics below.
        Span browse = tracer.spanBuilder("GET /list").setParent(unsampled).startSpan();
        try (Scope scope = browse.makeCurrent()) {
            SalesforceAgent.setTransactionName("Browse");
        } finally {
            browse.end();
        }

        List<JsonObject> spans = posted(server, "/spans");
        // Only checkout and its child db are posted; sorting by name puts checkout first.
        assertEquals(2, spans.size());
        spans.sort((a, b) -> a.get("name").getAsString().compareTo(b.get("name").getAsString()));
        JsonObject span = spans.get(0);
        assertEquals("checkout", span.get("name").getAsString());
        assertEquals("SERVER", span.get("kind").getAsString());
        // serviceName comes from sfdc.service.name, and the sfdc.dc and sfdc.env tags below from
        // sfdc.datacenter and sfdc.env.
        assertEquals("orders", span.getAsJsonObject("localEndpoint").get("serviceName").getAsString());
        JsonObject tags = span.getAsJsonObject("tags");
        assertEquals("c1", tags.get("customer").getAsString());
        assertEquals("PaymentDeclined", tags.get("sfdc.errorType").getAsString());
        assertEquals("true", tags.get("error").getAsString());
        assertEquals("dc1", tags.get("sfdc.dc").getAsString());
        assertEquals("test", tags.get("sfdc.env").getAsString());
        // The child db span's parentId is the checkout span's id.
        assertEquals(span.get("id").getAsString(), spans.get(1).get("parentId").getAsString());

        // Flushes the tracer provider so the metrics derived from the ended spans are exported
        // before they are read.
        sdk.getSdkTracerProvider().forceFlush();
        Map<String, JsonObject> metrics = byMetricName(posted(server, "/metrics"));
        // Names are apm_, the transaction name and a suffix, e.g. apm_Checkout.request.COUNT, here
        // 1 for the one checkout.
        assertEquals(1.0, metrics.get("apm_Checkout.request.COUNT").get("metricValue").getAsDouble());
        JsonObject errors = metrics.get("apm_Checkout.error.COUNT");
        assertEquals(1.0, errors.get("metricValue").getAsDouble());
        assertEquals("PaymentDeclined", errors.getAsJsonObject("tags").get("errorType").getAsString());
        // The metric service joins service name and env with an underscore: orders and test give
        // orders_test.
        assertEquals("orders_test", errors.get("service").getAsString());
        assertEquals(1.0, metrics.get("apm_Browse.request.COUNT").get("metricValue").getAsDouble());
        // Browse set no error type, so its availability is 100 percent.
        assertEquals(100.0, metrics.get("apm_Browse.availability.PERCENTAGE").get("metricValue").getAsDouble());
        // The child db span is no transaction, so no metric name starts with apm_db; the failure
        // message lists the names seen.
        assertTrue(metrics.keySet().stream().noneMatch(name -> name.startsWith("apm_db")), metrics.keySet().toString());
        server.shutdown();
    }

    @Test
    void samplerRecordsWhatItDoesNotSample() {
        // A ratio of 0.0 still records the span, giving RECORD_ONLY rather than DROP, which is
        // what lets unsampled transactions be counted.
        assertEquals(SamplingDecision.RECORD_ONLY, new SfdcSampler(0.0).shouldSample(Context.root(),
                "0af7651916cd43dd8448eb211c80319c", "span", SpanKind.INTERNAL, Attributes.empty(), Collections.emptyList()).getDecision());
        assertEquals(SamplingDecision.RECORD_AND_SAMPLE, new SfdcSampler(1.0).shouldSample(Context.root(),
                "0af7651916cd43dd8448eb211c80319c", "span", SpanKind.INTERNAL, Attributes.empty(), Collections.emptyList()).getDecision());
        // The description includes the configured ratio.
        assertTrue(new SfdcSampler(0.25).getDescription().contains("0.25"));
    }
}
