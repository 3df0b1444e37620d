/*
 * Lets application code annotate the currently active span by recording span events: a transaction
 * rename, custom key/value parameters, or an error type. Each public method checks its input,
 * looks up the current span through the OpenTelemetry context and builds a single-entry Attributes
 * set. It then adds one event whose name comes from a SpanEvent constant. Invalid input is logged
 * and dropped rather than thrown, so these checks never surface an exception to the caller. The
 * class holds no state besides its logger, and the methods can be called in any order.
 */
package com.salesforce.monitoring.opentelemetry.agent.api;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.Attributes;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span;
import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * API's provided by the Salesforce agent to manage transactions.
 */
public class SalesforceAgent {

    private static final Logger logger = LoggerFactory.getLogger(SalesforceAgent.class.getName());

    /**
     * Updates the transaction name of the active distributed trace segment.
     *
     * @param transactionName - new transaction name.
     */
    public static void setTransactionName(String transactionName) {
        // StringUtils.isEmpty is true only for null or ""; a blank name such as " " passes and is
        // recorded as is.
        if (StringUtils.isEmpty(transactionName)) {
            logger.error("Update transaction name request received with null/empty transactionName");
            return;
        }

        logger.info("Update transaction name request received, new transaction name= {}", transactionName);

        final Span currentSpan = Span.current();
        if (currentSpan == null) {
            logger.error("current span is null, cannot update the transaction name");
            return;
        }

        // The new name travels in the event attribute "name"; the event name itself only says
        // which kind of update this is.
        final Attributes attributes = Attributes.builder()
            .put("name", transactionName)
            .build();
        // addEvent stamps the event with the current time, and the attributes built above become
        // the event's attributes, not the span's.
        currentSpan.addEvent(SpanEvent.SET_TRANSACTION_NAME.toString(), attributes);

        logger.info("Added update transaction name event to the current span, new name= {}", transactionName);
    }

    /**
     * Boolean overload: only the key is checked, since a primitive boolean cannot be null; false
     * is recorded the same way as true.
     */
    public static void addCustomParameter(final String key, final boolean value) {
        if (StringUtils.isEmpty(key)) {
            logger.error("Add custom parameter request received with null/empty key");
            return;
        }

        logger.info("Add custom parameter request received, key= {}, value= {}", key, value);

        final Span currentSpan = Span.current();
        if (currentSpan == null) {
            logger.error("current span is null, cannot add a transaction param");
            return;
        }

        final Attributes attributes = Attributes.builder()
            .put(key, value)
            .build();
        currentSpan.addEvent(SpanEvent.ADD_CUSTOM_PARAM.toString(), attributes);

        logger.info("Added custom parameter event to the current span, key= {}, value= {}", key, value);
    }

    /**
     * String overload: unlike the boolean one, a null or empty value is also rejected, so a
     * parameter can't be set to "" through this method.
     */
    public static void addCustomParameter(final String key, final String value) {
        if (StringUtils.isEmpty(key)) {
            logger.error("Add custom parameter request received with null/empty key");
            return;
        } else if (StringUtils.isEmpty(value)) {
            logger.error("Add custom parameter request received with null/empty value");
            return;
        }

        logger.info("Add custom parameter request received, key= {}, value= {}", key, value);

        final Span currentSpan = Span.current();
        if (currentSpan == null) {
            logger.error("current span is null, cannot add a transaction param");
            return;
        }

        final Attributes attributes = Attributes.builder()
            .put(key, value)
            .build();
        currentSpan.addEvent(SpanEvent.ADD_CUSTOM_PARAM.toString(), attributes);

        logger.info("Added custom parameter event to the current span, key= {}, value= {}", key, value);
    }

    /**
     * Number overload: the value is recorded as a long or double attribute depending on its
     * runtime class.
     */
    public static void addCustomParameter(final String key, final Number value) {
        if (StringUtils.isEmpty(key)) {
            logger.error("Add custom parameter request received with null/empty key");
            return;
        } else if (value == null) {
            logger.error("Add custom parameter request received with null value");
            return;
        }

        logger.info("Add custom parameter request received, key= {}, value= {}", key, value);

        final Span currentSpan = Span.current();
        if (currentSpan == null) {
            logger.error("current span is null, cannot add a transaction param");
            return;
        }

        // attributes stays null for any Number other than Long or Double; for example
        // Integer.valueOf(5) or 5.0f matches neither instanceof test, so the call logs at info
        // level and returns without adding an event, while 5L or 5.0 are recorded.
        Attributes attributes = null;
        if (value instanceof Long) {
            attributes = Attributes.builder().put(key, value.longValue()).build();
        } else if (value instanceof Double) {
            attributes = Attributes.builder().put(key, value.doubleValue()).build();
        }

        if (attributes == null) {
            logger.info("Unsupported type, cannot add custom parameter event to the current span, key= {}, value= {}", key, value);
            return;
        }

        currentSpan.addEvent(SpanEvent.ADD_CUSTOM_PARAM.toString(), attributes);

        logger.info("Added custom parameter event to the current span, param key= {}, value= {}", key, value);
    }

    /**
     * Updates the error type of the active distributed trace segment.
     *
     * @param errorType - error type
     */
    public static void setTransactionErrorType(String errorType) {
        // Same validation as setTransactionName: null or "" is logged and ignored, and any other
        // string passes unchanged into the "errorType" attribute.
        if (StringUtils.isEmpty(errorType)) {
            logger.error("set error type request received with null/empty errorType");
            return;
        }

        logger.info("set error type request received with errorType= {}", errorType);

        final Span currentSpan = Span.current();
        if (currentSpan == null) {
            logger.error("current span is null, cannot set the error type");
            return;
        }

        Attributes attributes = Attributes.builder()
            .put("errorType", errorType)
            .build();
        currentSpan.addEvent(SpanEvent.SET_ERROR_TYPE.toString(), attributes);

        logger.info("Added set error type event to the current span, error type= {}", errorType);
    }

}
