/*
 * Sends one converted zipkin2 Span per publish call.
 */
package com.salesforce.opentelemetry.exporter.api;

import zipkin2.Span;

public interface SpanPublisher {
   void publish(Span span);
}
