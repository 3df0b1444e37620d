/*
 * Filters a span's events by exact, case-sensitive match of the event name against the SpanEvent
 * constant names, and keeps their order.
 */
package com.salesforce.opentelemetry.span;

import com.salesforce.monitoring.opentelemetry.agent.api.SpanEvent;

import io.opentelemetry.sdk.trace.data.EventData;
import io.opentelemetry.sdk.trace.data.SpanData;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.EnumUtils;

/**
 * Picks out of a span the events that SalesforceAgent wrote, in the order they were added.
 */
public class SpanEventProcessor {

    public List<EventData> process(SpanData spanData) {
        List<EventData> events = new ArrayList<>();
        for (EventData event : spanData.getEvents()) {
            // Any other event, such as an exception event, or one with a null name, is left out.
            if (EnumUtils.isValidEnum(SpanEvent.class, event.getName())) {
                events.add(event);
            }
        }
        return events;
    }
}
