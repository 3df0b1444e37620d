/*
 * Chooses the span publisher from the traces exporter setting: the batching HTTP publisher for
 * funnel, otherwise the logging one. A failure while building the HTTP publisher is printed and
 * yields null rather than a fallback.
 */
package com.salesforce.opentelemetry.span.publisher;

import com.salesforce.opentelemetry.configure.SfdcConfiguration;
import com.salesforce.opentelemetry.configure.SfdcVariable;
import com.salesforce.opentelemetry.exporter.api.SpanPublisher;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

public class SpanPublisherFactory {
    private static final Logger logger = LoggerFactory.getLogger(SpanPublisherFactory.class.getName());

    /**
     * Any exporter value other than "funnel", in any letter case, selects the logging publisher.
     */
    public static SpanPublisher fromConfig(SfdcConfiguration sfdcConfig) {
        // The setting must be non-null, because equalsIgnoreCase is called on it.
        String exporter = sfdcConfig.getStringValue(SfdcVariable.SFDC_TRACES_EXPORTER);

        if(exporter.equalsIgnoreCase("funnel")) {
            logger.info("create spans funnel publisher");
            try {
                // The constructor reads configuration and builds the pool; any exception from that
                // ends in the null return below.
                return new FunnelSpanPublisher(sfdcConfig);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            logger.info("create spans logging publisher");
            return new LoggingSpanPublisher();
        }

        // Reached only when funnel setup failed, so callers must handle a null publisher.
        return null;
    }
}
