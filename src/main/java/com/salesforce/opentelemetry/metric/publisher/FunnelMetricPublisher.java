/*
 * Collects metrics in a separate list for each calling thread and hands each finished batch to a
 * thread pool, where a worker posts it to the configured endpoint. The list and the last-publish
 * time for each thread live in static maps keyed by thread id, so every instance of this class
 * shares them. A batch is sent once it reaches the configured size, or once the configured number
 * of seconds has passed since that thread last sent. The time check runs only inside publish, so a
 * thread that stops calling publish leaves its pending metrics buffered.
 */
package com.salesforce.opentelemetry.metric.publisher;

import com.salesforce.common.utils.thread.MetricReporter;
import com.salesforce.common.utils.thread.ThreadPool;
import com.salesforce.opentelemetry.configure.SfdcConfiguration;
import com.salesforce.opentelemetry.configure.SfdcVariable;
import com.salesforce.opentelemetry.exporter.api.MetricPublisher;
import com.salesforce.opentelemetry.metric.ArgusMetric;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;

public class FunnelMetricPublisher implements MetricPublisher {
    private static final Logger logger = LoggerFactory.getLogger(FunnelMetricPublisher.class.getName());

    /**
     * Static, so the buffers are shared by all publishers in the process. Each thread reads and
     * appends only under its own id.
     */
    private static Map<Long, List<ArgusMetric>> mapThreadMetricList = new ConcurrentHashMap<>();
    private static Map<Long, Long> lastPublishedTimeMap = new ConcurrentHashMap<>();

    private final ThreadPool threadPool;
    private final OkHttpClient client;
    private final String metricsEndpoint;
    private final int metricPublishBatchSize;
    private final int metricPublishFreqMillis;

    public FunnelMetricPublisher(SfdcConfiguration sfdcConfig) throws Exception {
        this.client = sfdcConfig.getOkHttpClient();
        this.metricsEndpoint = sfdcConfig.getStringValue(SfdcVariable.SFDC_METRICS_ENDPOINT);
        this.metricPublishBatchSize = sfdcConfig.getIntegerValue(SfdcVariable.SFDC_METRIC_PUBLISH_BATCH_SIZE);
        // The setting is in seconds, so 60 becomes 60000 ms for the comparison in publish.
        this.metricPublishFreqMillis = sfdcConfig.getIntegerValue(SfdcVariable.SFDC_METRIC_PUBLISH_FREQ_SEC) * 1000;

        this.threadPool = new ThreadPool.Builder()
                .setPoolName("span-publisher-pool")
                .setThreadCount(sfdcConfig.getIntegerValue(SfdcVariable.SFDC_METRIC_PUBLISHER_WORKER_COUNT))
                .setPerfReporter(new MetricReporter("span-publisher-pool")).build();
    }

    @Override
    public void publish(ArgusMetric metric) {
        long threadId = Thread.currentThread().getId();
        List<ArgusMetric> metricList = mapThreadMetricList.get(threadId);
        if (metricList == null) {
            metricList = new ArrayList<>();
            mapThreadMetricList.put(threadId, metricList);
        }

        metricList.add(metric);

        Long lastPublishedTime = lastPublishedTimeMap.get(threadId);

        // The first call from a thread starts its time window now. A thread that has never sent
        // therefore waits a full interval instead of sending at once.
        if (lastPublishedTime == null) {
            lastPublishedTime = System.currentTimeMillis();
            lastPublishedTimeMap.put(threadId, lastPublishedTime);
        }

        // Either condition sends the batch. With a batch size of 100 and a 60 s interval, a thread
        // sends on its 100th metric, or on the first call made 60 s or more after its last send.
        if(metricList.size() >= metricPublishBatchSize || (System.currentTimeMillis() - lastPublishedTime) >= metricPublishFreqMillis) {
            logger.debug("Bulk size reached, publish metrics for thread= {}, count= {}", Thread.currentThread().getId(), metricList.size());
            lastPublishedTimeMap.put(threadId, System.currentTimeMillis());

            // The map gets a new list before the old one is submitted. The worker then owns the
            // old list, and later adds from this thread go to the new one.
            mapThreadMetricList.put(threadId, new ArrayList<>());
            threadPool.submit(new MetricPublisherWorker(client, metricsEndpoint, metricList));
        }
    }
}
