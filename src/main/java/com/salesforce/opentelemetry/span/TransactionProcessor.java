/*
 * Holds one READMetrics per resolved transaction name, in a map that record fills and flush swaps
 * out. Recording and the swap share the instance's lock, while transforming and publishing run
 * outside it, so recording is not held up by publishing. A daemon scheduler thread calls flush
 * every minute, and callers can also call it at any time.
 */
package com.salesforce.opentelemetry.span;

import com.salesforce.monitoring.opentelemetry.agent.api.SpanEvent;
import com.salesforce.opentelemetry.exporter.api.MetricPublisher;
import com.salesforce.opentelemetry.exporter.api.MetricTransformer;
import com.salesforce.opentelemetry.metric.ErrorGroup;
import com.salesforce.opentelemetry.metric.READMetrics;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.sdk.trace.data.EventData;
import io.opentelemetry.sdk.trace.data.SpanData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps request, error and duration metrics per transaction name and publishes them once a
 * minute, and on flush, as Argus metrics.
 */
public class TransactionProcessor {

    private static final AttributeKey<Long> HTTP_STATUS_CODE = AttributeKey.longKey("http.status_code");

    private final MetricTransformer metricTransformer;
    private final MetricPublisher metricPublisher;
    private Map<String, READMetrics> transactions = new HashMap<>();

    public TransactionProcessor(MetricTransformer metricTransformer, MetricPublisher metricPublisher) {
        this.metricTransformer = metricTransformer;
        this.metricPublisher = metricPublisher;

        // The thread is a daemon, so the scheduler does not keep the JVM running; the first flush
        // comes one minute after construction.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "sfdc-transaction-metrics");
            thread.setDaemon(true);
            return thread;
        });
        scheduler.scheduleAtFixedRate(this::flush, 1, 1, TimeUnit.MINUTES);
    }

    /**
     * Counts the span under its transaction name: the name set through SalesforceAgent, else the
     * span name.
     */
    public synchronized void record(SpanData span, List<EventData> events) {
        String name = span.getName();
        String errorType = null;
        // When several events of one kind are present, the last one with a non-empty value wins;
        // empty values leave the earlier choice in place.
        for (EventData event : events) {
            if (SpanEvent.SET_TRANSACTION_NAME.name().equals(event.getName())) {
                String transactionName = event.getAttributes().get(AttributeKey.stringKey("name"));
                name = StringUtils.isEmpty(transactionName) ? name : transactionName;
            } else if (SpanEvent.SET_ERROR_TYPE.name().equals(event.getName())) {
                String type = event.getAttributes().get(AttributeKey.stringKey("errorType"));
                errorType = StringUtils.isEmpty(type) ? errorType : type;
            }
        }

        READMetrics metrics = transactions.computeIfAbsent(name, READMetrics::new);
        metrics.incCount(1);
        // Duration is added in whole milliseconds, truncated: a span of 20,400,000 ns adds 20.
        metrics.incDuration(TimeUnit.NANOSECONDS.toMillis(span.getEndEpochNanos() - span.getStartEpochNanos()));

        // An error is counted when the status is ERROR or an error type was set, and it is grouped
        // by type and HTTP status: an error span with neither becomes (UNKNOWN, 0), and
        // PaymentDeclined without a status attribute becomes (PaymentDeclined, 0).
        if (span.getStatus().getStatusCode() == StatusCode.ERROR || errorType != null) {
            Long statusCode = span.getAttributes().get(HTTP_STATUS_CODE);
            metrics.incErrorCountForGroup(new ErrorGroup(errorType != null ? errorType : "UNKNOWN",
                    statusCode != null ? statusCode.intValue() : 0), 1);
        }
    }

    /**
     * Publishes what was recorded since the last flush and starts afresh.
     */
    public void flush() {
        Map<String, READMetrics> recorded;
        synchronized (this) {
            // After the swap, record writes into the new map only, so the detached metrics no
            // longer change while they are computed and published.
            recorded = transactions;
            transactions = new HashMap<>();
        }
        for (READMetrics metrics : recorded.values()) {
            metrics.getDuration().computeMetrics();
            metricTransformer.transform(metrics).forEach(metricPublisher::publish);
        }
    }
}
