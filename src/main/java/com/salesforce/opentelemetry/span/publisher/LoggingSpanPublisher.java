/*
 * Encodes each span on the calling thread and logs it, with no batching or network call.
 */
package com.salesforce.opentelemetry.span.publisher;

import com.salesforce.opentelemetry.exporter.api.SpanPublisher;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import java.nio.charset.StandardCharsets;

import zipkin2.Span;
import zipkin2.codec.SpanBytesEncoder;

/**
 * Writes each span immediately as one Zipkin v2 JSON log line at info level.
 */
public class LoggingSpanPublisher implements SpanPublisher {
    private static final Logger logger = LoggerFactory.getLogger(LoggingSpanPublisher.class.getName());

    @Override
    public void publish(Span span) {
        // The JSON_V2 encoder produces UTF-8 bytes, so they are decoded as UTF-8 into the log
        // message.
        logger.info("sfdc-span= [{}]", new String(SpanBytesEncoder.JSON_V2.encode(span), StandardCharsets.UTF_8));
    }
}
