/*
 * Starts three server spans one after another, names each as a transaction and adds custom
 * parameters through the agent API, then waits so the agent can export. Through the span processor
 * this yields transaction Checkout with two requests and one PaymentDeclined error at status 0,
 * since no http.status_code attribute is set, and Browse with one request.
 */
package example;

import com.salesforce.monitoring.opentelemetry.agent.api.SalesforceAgent;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Scope;

/**
 * The application's part only: a few server spans, each named and described through
 * SalesforceAgent, one of them failing. The agent and the plug-in turn them into Zipkin spans and
 * transaction metrics.
 */
public class TracedApp {

    public static void main(String[] args) throws InterruptedException {
        Tracer tracer = GlobalOpenTelemetry.getTracer("example");
        String[] transactions = { "Checkout", "Browse", "Checkout" };
        for (int i = 0; i < transactions.length; i++) {
            Span span = tracer.spanBuilder("GET /" + transactions[i].toLowerCase()).setSpanKind(SpanKind.SERVER).startSpan();
            // With no current parent, every span is a local root, so each is recorded as a
            // transaction; the agent calls run while this scope makes the span current.
            try (Scope scope = span.makeCurrent()) {
                SalesforceAgent.setTransactionName(transactions[i]);
                SalesforceAgent.addCustomParameter("request", (long) i);
                SalesforceAgent.addCustomParameter("customer", "c" + i);
                if (i == 2) {
                    SalesforceAgent.setTransactionErrorType("PaymentDeclined");
                    span.setStatus(StatusCode.ERROR);
                }
                Thread.sleep(20);
            } finally {
                span.end();
            }
        }
        // give the agent's interval reader time to export the JVM metrics
        Thread.sleep(3000);
    }
}
