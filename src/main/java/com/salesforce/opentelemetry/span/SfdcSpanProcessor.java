/*
 * Runs when each span ends: it picks the agent events out once and hands the same list to both the
 * transaction recorder and the span transformer. Whether a span counts as a transaction depends
 * only on its parent context, and whether it is exported depends only on the sampled flag set by
 * the sampler.
 */
package com.salesforce.opentelemetry.span;

import com.salesforce.opentelemetry.exporter.TelemetryClient;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Context;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.ReadWriteSpan;
import io.opentelemetry.sdk.trace.ReadableSpan;
import io.opentelemetry.sdk.trace.SpanProcessor;
import io.opentelemetry.sdk.trace.data.EventData;
import io.opentelemetry.sdk.trace.data.SpanData;

import java.util.List;

/**
 * Records every ended local root span as a transaction and publishes each sampled span as a
 * Zipkin span.
 */
public class SfdcSpanProcessor implements SpanProcessor {

    private final TelemetryClient telemetryClient;

    public SfdcSpanProcessor(TelemetryClient telemetryClient) {
        this.telemetryClient = telemetryClient;
    }

    @Override
    public void onStart(Context parentContext, ReadWriteSpan span) {
    }

    @Override
    public boolean isStartRequired() {
        // Returning false lets the SDK skip the empty onStart.
        return false;
    }

    @Override
    public void onEnd(ReadableSpan span) {
        SpanData spanData = span.toSpanData();
        List<EventData> events = telemetryClient.getEventProcessor().process(spanData);

        SpanContext parent = spanData.getParentSpanContext();
        // A local root has either no parent at all or a parent from another process; spans whose
        // parent is in this process are never counted as transactions.
        if (!parent.isValid() || parent.isRemote()) {
            telemetryClient.getTxnProcessor().record(spanData, events);
        }

        if (span.getSpanContext().isSampled()) {
            telemetryClient.getSpanPublisher().publish(telemetryClient.getSpanTransformer().transform(spanData, events));
        }
    }

    @Override
    public boolean isEndRequired() {
        return true;
    }

    @Override
    public CompletableResultCode forceFlush() {
        telemetryClient.getTxnProcessor().flush();
        return CompletableResultCode.ofSuccess();
    }

    @Override
    public CompletableResultCode shutdown() {
        // Shutdown only publishes the pending transaction metrics, synchronously, before reporting
        // success.
        return forceFlush();
    }
}
