/*
 * Checks that SalesforceAgent calls made while a span is current are recorded as span events and
 * that invalid calls leave no event. It also checks that SpanEventProcessor and
 * ZipkinSpanTransformer turn those events into the Zipkin span name and tags. The span is ended
 * before its data is read, and SfdcConfiguration is initialized before the transformer reads its
 * instance.
 */
package com.salesforce.monitoring.opentelemetry.agent.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.salesforce.opentelemetry.configure.SfdcConfiguration;
import com.salesforce.opentelemetry.span.SpanEventProcessor;
import com.salesforce.opentelemetry.span.transformer.ZipkinSpanTransformer;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Scope;
import io.opentelemetry.sdk.trace.ReadableSpan;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.data.EventData;
import io.opentelemetry.sdk.trace.data.SpanData;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SalesforceAgentTest {

    @Test
    void callsInsideASpanLeaveTheEventsTheTransformerReads() {
        Span span = SdkTracerProvider.builder().build().get("test").spanBuilder("GET /cart").startSpan();
        // The agent calls write to the current span, so they must run inside this scope; the span
        // is ended in finally so its data is complete before it is read.
        try (Scope scope = span.makeCurrent()) {
            SalesforceAgent.setTransactionName("Checkout");
            SalesforceAgent.addCustomParameter("premium", true);
            SalesforceAgent.addCustomParameter("customer", "c1");
            SalesforceAgent.addCustomParameter("items", 3L);
            SalesforceAgent.addCustomParameter("total", 9.5);
            SalesforceAgent.setTransactionErrorType("PaymentDeclined");
            // refused
            SalesforceAgent.addCustomParameter("count", 5);
            SalesforceAgent.addCustomParameter("", "x");
            SalesforceAgent.addCustomParameter("empty", "");
            SalesforceAgent.setTransactionName("");
            SalesforceAgent.setTransactionErrorType(null);
        } finally {
            span.end();
        }
        SpanData data = ((ReadableSpan) span).toSpanData();
        // Six events in call order; none of the five refused calls adds one, so the empty name and
        // the null error type do not replace the earlier values.
        assertEquals(List.of("SET_TRANSACTION_NAME", "ADD_CUSTOM_PARAM", "ADD_CUSTOM_PARAM", "ADD_CUSTOM_PARAM",
                "ADD_CUSTOM_PARAM", "SET_ERROR_TYPE"), data.getEvents().stream().map(EventData::getName).collect(Collectors.toList()));

        // Empty properties give the default configuration, which the transformer reads through
        // getInstance.
        SfdcConfiguration.init(new Properties());
        List<EventData> events = new SpanEventProcessor().process(data);
        zipkin2.Span zipkin = new ZipkinSpanTransformer(SfdcConfiguration.getInstance()).transform(data, events);
        // The transaction name "Checkout" replaces "GET /cart" and is lowercased.
        assertEquals("checkout", zipkin.name());
        Map<String, String> tags = zipkin.tags();
        assertEquals("true", tags.get("premium"));
        assertEquals("c1", tags.get("customer"));
        assertEquals("3", tags.get("items"));
        assertEquals("9.5", tags.get("total"));
        assertEquals("PaymentDeclined", tags.get("sfdc.errorType"));
        // Setting an error type also marks the span with error=true.
        assertEquals("true", tags.get("error"));
        assertEquals(null, tags.get("count"));
        assertEquals(null, tags.get("empty"));
    }
}
