/*
 * Chooses the metric publisher from the configured exporter name: "funnel" in any letter case
 * gives the HTTP batching publisher, and any other value gives the logging one.
 */
package com.salesforce.opentelemetry.metric.publisher;

import com.salesforce.opentelemetry.configure.SfdcConfiguration;
import com.salesforce.opentelemetry.configure.SfdcVariable;
import com.salesforce.opentelemetry.exporter.api.MetricPublisher;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

public class MetricPublisherFactory {
    private static final Logger logger = LoggerFactory.getLogger(MetricPublisherFactory.class.getName());

    public static MetricPublisher fromConfig(SfdcConfiguration sfdcConfig) {
        String exporter = sfdcConfig.getStringValue(SfdcVariable.SFDC_METRICS_EXPORTER);

        if(exporter.equalsIgnoreCase("funnel")) {
            logger.info("create metrics funnel publisher");
            try {
                return new FunnelMetricPublisher(sfdcConfig);
            } catch (Exception e) {
                // If the funnel publisher's constructor throws, the error is only printed.
                // Execution then falls through to return null, so callers must handle a null
                // publisher.
                e.printStackTrace();
            }
        } else {
            logger.info("create metrics logging publisher");
            return new LoggingMetricPublisher();
        }

        return null;
    }
}
