/*
 * Writes each metric to the log as JSON at info level instead of sending it anywhere; the factory
 * picks this publisher when the configured exporter is not the funnel.
 */
package com.salesforce.opentelemetry.metric.publisher;

import com.google.gson.Gson;
import com.salesforce.opentelemetry.exporter.api.MetricPublisher;
import com.salesforce.opentelemetry.metric.ArgusMetric;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

public class LoggingMetricPublisher implements MetricPublisher {
    private static final Logger logger = LoggerFactory.getLogger(LoggingMetricPublisher.class.getName());
    private final Gson gson = new Gson();

    @Override
    public void publish(ArgusMetric metric) {
        logger.info("sfdc-metric= [{}]", gson.toJson(metric));
    }
}
