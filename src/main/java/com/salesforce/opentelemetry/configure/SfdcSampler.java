/*
 * Wraps the standard parent-based trace-id ratio sampler and changes only its drop decision. Root
 * spans are kept by the ratio of their trace id, and child spans follow the parent's sampled flag,
 * so a trace that is recorded but not sampled keeps its children recorded but unsampled too.
 */
package com.salesforce.opentelemetry.configure;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.Attributes;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Context;
import io.opentelemetry.sdk.trace.data.LinkData;
import io.opentelemetry.sdk.trace.samplers.Sampler;
import io.opentelemetry.sdk.trace.samplers.SamplingDecision;
import io.opentelemetry.sdk.trace.samplers.SamplingResult;

import java.util.List;

/**
 * A parent-based trace-id ratio sampler, except that a span it would drop is still recorded, so
 * the span processor sees every span for the transaction metrics.
 */
public class SfdcSampler implements Sampler {

    private final double sampleRate;
    private final Sampler delegate;

    public SfdcSampler(double sampleRate) {
        this.sampleRate = sampleRate;
        // traceIdRatioBased rejects a rate outside 0 to 1 with IllegalArgumentException; with
        // 0.25, about a quarter of new traces are sampled.
        this.delegate = Sampler.parentBased(Sampler.traceIdRatioBased(sampleRate));
    }

    @Override
    public SamplingResult shouldSample(Context parentContext, String traceId, String name, SpanKind spanKind,
                                       Attributes attributes, List<LinkData> parentLinks) {
        SamplingResult result = delegate.shouldSample(parentContext, traceId, name, spanKind, attributes, parentLinks);
        if (result.getDecision() == SamplingDecision.DROP) {
            // RECORD_ONLY makes the span recording, so span processors get it on end, but leaves
            // its sampled flag unset.
            return SamplingResult.create(SamplingDecision.RECORD_ONLY);
        }
        return result;
    }

    @Override
    public String getDescription() {
        return "SfdcSampler{sampleRate=" + sampleRate + "}";
    }
}
