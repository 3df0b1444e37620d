/*
 * Hooks into OpenTelemetry SDK autoconfiguration to install a span processor and a sampler on the
 * tracer provider, both driven by the agent's configuration read as Java properties.
 */
package com.salesforce.opentelemetry.configure;

import com.salesforce.opentelemetry.exporter.TelemetryClient;
import com.salesforce.opentelemetry.span.SfdcSpanProcessor;

import io.opentelemetry.instrumentation.api.config.Config;
import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;
import io.opentelemetry.sdk.autoconfigure.spi.SdkTracerProviderConfigurer;
import io.opentelemetry.sdk.trace.SdkTracerProviderBuilder;

import java.util.Properties;

public class SfdcTracerProviderConfigurer implements SdkTracerProviderConfigurer {

    private static final Logger logger = LoggerFactory.getLogger(SfdcTracerProviderConfigurer.class.getName());

    @Override
    public void configure(final SdkTracerProviderBuilder tracerProvider) {

        Config config = Config.get();
        Properties sfdcProps = config.asJavaProperties();
        // One TelemetryClient is created per configure call and handed to the span processor built
        // next.
        TelemetryClient telemetryClient = new TelemetryClient(sfdcProps);

        logger.info("Create span processor");
        SfdcSpanProcessor spanProcessor = new SfdcSpanProcessor(telemetryClient);
        tracerProvider.addSpanProcessor(spanProcessor);

        logger.info("Create sfdc sampler");
        // A missing otel.traces.sampler.arg defaults to "0.0"; a non-numeric value throws
        // NumberFormatException out of configure.
        final double sampleRate = Double.parseDouble(sfdcProps.getProperty(OTelEnvConstants.OTEL_TRACES_SAMPLER_ARG, "0.0"));
        SfdcSampler sampler = new SfdcSampler(sampleRate);
        tracerProvider.setSampler(sampler);
    }
}
