/*
 * Holds configuration property keys; the sampler argument key is read by
 * SfdcTracerProviderConfigurer.
 */
package com.salesforce.opentelemetry.configure;

public class OTelEnvConstants {

    public static final String OTEL_IMR_EXPORT_INTERVAL = "otel.imr.export.interval";
    public static final String OTEL_TRACES_SAMPLER_ARG = "otel.traces.sampler.arg";

}
