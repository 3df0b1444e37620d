/*
 * Sends one batch of metrics as a JSON array in a single HTTP POST to the given URL, and runs on
 * the funnel publisher's pool. The response body is logged whatever the status code. Failures
 * during the request are logged and not rethrown.
 */
package com.salesforce.opentelemetry.metric.publisher;

import com.google.gson.Gson;
import com.salesforce.common.utils.thread.RunnableWithMetric;
import com.salesforce.opentelemetry.metric.ArgusMetric;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MetricPublisherWorker implements RunnableWithMetric {
    private static final Logger logger = LoggerFactory.getLogger(MetricPublisherWorker.class.getName());
    private static Gson gson = new Gson();
    public static final MediaType JSON = MediaType.get("application/json");

    private final OkHttpClient client;
    private final String url;
    /**
     * The batch list is handed over by the publisher, which has already swapped in a new list for
     * that thread, so no other code appends to this one.
     */
    private final List<ArgusMetric> metrics;

    public MetricPublisherWorker(OkHttpClient client, String url, List<ArgusMetric> metrics) {
        this.client = client;
        this.url = url;
        this.metrics = metrics;
    }

    @Override
    public void run() {
        logger.debug("publish metrics, size= {}", metrics.size());
        String payload = gson.toJson(metrics);
        try {
            RequestBody body = RequestBody.create(JSON, payload);

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            // Try-with-resources closes the response after its body is read. The status code is
            // not checked, so an error response is logged just like a success.
            try (Response response = client.newCall(request).execute()) {
                logger.info("Publish metrics response= {}", response.body().string());
            } catch (IOException e) {
                logger.error("IOException occurred, message= {}", e.getMessage(), e);
            }

        } catch (Throwable ex) {
            logger.error("Exception occurred, message= {}", ex.getMessage(), ex);
        }
    }

    @Override
    public void getMetrics(List<Long> ids) {

    }
}
