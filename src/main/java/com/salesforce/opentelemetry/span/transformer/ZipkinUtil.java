/*
 * Static helpers that map an ended span's ids, name, kind, times, attributes and error status onto
 * a Zipkin span builder, and that make the local endpoint. The builder is returned unbuilt, so
 * callers can add more before building.
 */
package com.salesforce.opentelemetry.span.transformer;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.data.StatusData;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import zipkin2.Endpoint;
import zipkin2.Span;

/**
 * Builds the Zipkin form of an OpenTelemetry span.
 */
public class ZipkinUtil {

    private ZipkinUtil() {
    }

    public static Span.Builder getSpanBuilder(SpanData spanData) {
        // Times are converted from nanoseconds to microseconds by truncation, and the duration is
        // the difference of the truncated values: start 1,500,999 ns and end 2,501,000 ns give
        // timestamp 1500 and duration 1001.
        long startMicros = TimeUnit.NANOSECONDS.toMicros(spanData.getStartEpochNanos());
        Span.Builder builder = Span.newBuilder()
                .traceId(spanData.getTraceId())
                .id(spanData.getSpanId())
                .name(spanData.getName())
                .kind(toZipkinKind(spanData))
                .timestamp(startMicros)
                .duration(TimeUnit.NANOSECONDS.toMicros(spanData.getEndEpochNanos()) - startMicros);

        if (spanData.getParentSpanContext().isValid()) {
            builder.parentId(spanData.getParentSpanId());
        }
        // Every attribute becomes a string tag; an array attribute becomes its list's string form.
        spanData.getAttributes().forEach((key, value) -> builder.putTag(key.getKey(), String.valueOf(value)));

        StatusData status = spanData.getStatus();
        if (status.getStatusCode() == StatusCode.ERROR) {
            // An ERROR status adds the tag error with its description, or true when it has none.
            builder.putTag("error", StringUtils.isEmpty(status.getDescription()) ? "true" : status.getDescription());
        }
        return builder;
    }

    public static Endpoint produceLocalEndpoint(String serviceName) {
        Endpoint.Builder builder = Endpoint.newBuilder().serviceName(serviceName);
        try {
            builder.ip(InetAddress.getLocalHost());
        } catch (UnknownHostException e) {
            // the endpoint goes without an address
        }
        return builder.build();
    }

    private static Span.Kind toZipkinKind(SpanData spanData) {
        switch (spanData.getKind()) {
        case SERVER:
            return Span.Kind.SERVER;
        case CLIENT:
            return Span.Kind.CLIENT;
        case PRODUCER:
            return Span.Kind.PRODUCER;
        case CONSUMER:
            return Span.Kind.CONSUMER;
        default:
            // INTERNAL and any other kind map to null, which leaves the Zipkin kind unset.
            return null;
        }
    }
}
