/*
 * Turns an OpenTelemetry SpanData into a zipkin2 Span. ZipkinUtil supplies the base builder, and
 * span events can then rename the span or add tags. addSystemTags finishes the span with the local
 * endpoint and sfdc.* tags read from the SystemContext captured at construction. Both transform
 * overloads end with the same addSystemTags call, so every span carries the system tags.
 */
package com.salesforce.opentelemetry.span.transformer;

import com.salesforce.monitoring.opentelemetry.agent.api.SpanEvent;
import com.salesforce.opentelemetry.configure.SfdcConfiguration;
import com.salesforce.opentelemetry.configure.SystemContext;
import com.salesforce.opentelemetry.exporter.api.SpanTransformer;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.Attributes;
import io.opentelemetry.sdk.trace.data.EventData;
import io.opentelemetry.sdk.trace.data.SpanData;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ZipkinSpanTransformer implements SpanTransformer {
    /**
     * Fetched once from the configuration; its getters are called again for each span built.
     */
    private final SystemContext systemContext;

    public ZipkinSpanTransformer(SfdcConfiguration sfdcConfig) {
        this.systemContext = sfdcConfig.getSystemContext();
    }

    @Override
    public zipkin2.Span transform(SpanData spanData) {
        zipkin2.Span.Builder spanBuilder = ZipkinUtil.getSpanBuilder(spanData);
        addSystemTags(spanBuilder);
        return spanBuilder.build();
    }

    @Override
    public zipkin2.Span transform(SpanData spanData, List<EventData> events) {
        zipkin2.Span.Builder spanBuilder = ZipkinUtil.getSpanBuilder(spanData);
        // A null list is handled like no events, and an empty list reaches the same result through
        // the loop below.
        if (events == null) {
            addSystemTags(spanBuilder);
            return spanBuilder.build();
        }

        events.forEach(e -> {
            Attributes attributes = e.getAttributes();
            // Events are applied in list order, so a later SET_TRANSACTION_NAME overrides an
            // earlier one. Each event name must match a SpanEvent constant, because valueOf throws
            // otherwise and the transform fails.
            switch (SpanEvent.valueOf(e.getName())) {
            case SET_TRANSACTION_NAME:
                String transactionName = attributes
                        .get(AttributeKey.stringKey("name"));
                if (!StringUtils.isEmpty(transactionName)) {
                    spanBuilder.name(transactionName);
                }
                break;
            case ADD_CUSTOM_PARAM:
                // Every attribute becomes a tag keyed by its attribute name, with its value
                // stringified; for example, a long 42 gives the tag value "42".
                attributes.forEach((k, v) -> {
                    spanBuilder.putTag(k.getKey(), v.toString());
                });
                break;
            case SET_ERROR_TYPE:
                String errorType = attributes
                        .get(AttributeKey.stringKey("errorType"));
                if (!StringUtils.isEmpty(errorType)) {
                    spanBuilder.putTag("sfdc.errorType", errorType);
                    spanBuilder.putTag("error", "true");
                }
                break;
            default:
                //do nothing
                break;
            }
        });

        // Runs after the events, so an sfdc.* tag set by ADD_CUSTOM_PARAM is replaced by the
        // system value for the same key.
        addSystemTags(spanBuilder);
        return spanBuilder.build();
        
    }

    private void addSystemTags(zipkin2.Span.Builder spanBuilder) {
        zipkin2.Endpoint endpoint = ZipkinUtil.produceLocalEndpoint(systemContext.getService());
        spanBuilder.localEndpoint(endpoint);
        // sfdc.cmp is skipped when the sub-service is null or empty; the other five tags are put
        // without such a check.
        if (!StringUtils.isEmpty(systemContext.getSubService())) {
            spanBuilder.putTag("sfdc.cmp", systemContext.getSubService());
        }
        spanBuilder.putTag("sfdc.dc", systemContext.getDatacenter());
        spanBuilder.putTag("sfdc.superpod", systemContext.getSuperpod());
        spanBuilder.putTag("sfdc.pod", systemContext.getPod());
        spanBuilder.putTag("sfdc.env", systemContext.getEnv());
        spanBuilder.putTag("sfdc.device", systemContext.getDevice());
    }

}
