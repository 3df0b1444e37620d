/*
 * Collects spans in a list per publishing thread and, once that list is big enough or old enough,
 * gives the whole list to a span publisher worker on the pool. The maps are static, so every
 * instance shares the same lists and timestamps, keyed by thread id.
 */
package com.salesforce.opentelemetry.span.publisher;

import com.salesforce.common.utils.thread.MetricReporter;
import com.salesforce.common.utils.thread.ThreadPool;
import com.salesforce.opentelemetry.configure.SfdcConfiguration;
import com.salesforce.opentelemetry.configure.SfdcVariable;
import com.salesforce.opentelemetry.exporter.api.SpanPublisher;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import zipkin2.Span;

/**
 * Buffers spans per calling thread and hands each full or aged batch to the pool, like
 * FunnelMetricPublisher does for metrics.
 */
public class FunnelSpanPublisher implements SpanPublisher {
    private static final Logger logger = LoggerFactory.getLogger(FunnelSpanPublisher.class.getName());

    private static Map<Long, List<Span>> mapThreadSpanList = new ConcurrentHashMap<>();
    private static Map<Long, Long> lastPublishedTimeMap = new ConcurrentHashMap<>();

    private final ThreadPool threadPool;
    private final OkHttpClient client;
    private final String tracesEndpoint;
    private final int spanPublishBatchSize;
    private final int spanPublishFreqMillis;

    public FunnelSpanPublisher(SfdcConfiguration sfdcConfig) throws Exception {
        this.client = sfdcConfig.getOkHttpClient();
        this.tracesEndpoint = sfdcConfig.getStringValue(SfdcVariable.SFDC_TRACES_ENDPOINT);
        this.spanPublishBatchSize = sfdcConfig.getIntegerValue(SfdcVariable.SFDC_SPAN_PUBLISH_BATCH_SIZE);
        // The frequency setting is in seconds; 5 becomes 5000 ms.
        this.spanPublishFreqMillis = sfdcConfig.getIntegerValue(SfdcVariable.SFDC_SPAN_PUBLISH_FREQ_SEC) * 1000;

        this.threadPool = new ThreadPool.Builder()
                .setPoolName("span-publisher-pool")
                .setThreadCount(sfdcConfig.getIntegerValue(SfdcVariable.SFDC_SPAN_PUBLISHER_WORKER_COUNT))
                .setPerfReporter(new MetricReporter("span-publisher-pool")).build();
    }

    @Override
    public void publish(Span span) {
        long threadId = Thread.currentThread().getId();
        // Only the thread whose id is the key adds to its list here, so the list itself is not
        // shared between calling threads.
        List<Span> spanList = mapThreadSpanList.computeIfAbsent(threadId, id -> new ArrayList<>());
        spanList.add(span);

        // The clock starts with a thread's first span and restarts at each hand-off.
        Long lastPublishedTime = lastPublishedTimeMap.computeIfAbsent(threadId, id -> System.currentTimeMillis());

        // With a batch size of 100, the 100th span sends the batch; with 5000 ms, any span that
        // arrives 5 s or more after the last hand-off sends whatever has built up.
        if (spanList.size() >= spanPublishBatchSize || (System.currentTimeMillis() - lastPublishedTime) >= spanPublishFreqMillis) {
            logger.debug("Bulk size reached, publish spans for thread= {}, count= {}", threadId, spanList.size());
            lastPublishedTimeMap.put(threadId, System.currentTimeMillis());
            // The list is replaced before it is submitted, so the worker owns the old list and
            // later spans go to the new one.
            mapThreadSpanList.put(threadId, new ArrayList<>());
            threadPool.submit(new SpanPublisherWorker(client, tracesEndpoint, spanList));
        }
    }
}
