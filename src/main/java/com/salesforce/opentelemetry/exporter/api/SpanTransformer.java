/*
 * Converts OpenTelemetry SpanData into a zipkin2 Span; one overload also takes a separate list of
 * span events.
 */
package com.salesforce.opentelemetry.exporter.api;

import io.opentelemetry.sdk.trace.data.EventData;
import io.opentelemetry.sdk.trace.data.SpanData;

import java.util.List;

import zipkin2.Span;

/**
 * Interface for span transformers.
 */
public interface SpanTransformer {
   Span transform(SpanData spanData);
   Span transform(SpanData spanData, List<EventData> spanEvents);
}
