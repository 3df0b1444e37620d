/*
 * Lists the three kinds of event SalesforceAgent adds to spans, each paired with a dotted name
 * string.
 */
package com.salesforce.monitoring.opentelemetry.agent.api;

public enum SpanEvent {
    SET_TRANSACTION_NAME("set.transaction.name"),
    ADD_CUSTOM_PARAM("add.custom.param"),
    SET_ERROR_TYPE("set.error.type");

    String name;

    SpanEvent(String name) {
        this.name = name;
    }
}
