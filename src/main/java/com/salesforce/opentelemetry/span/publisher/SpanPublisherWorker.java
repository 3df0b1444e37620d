/*
 * One worker per batch, run on the span publisher pool: it encodes the batch, sends one request
 * and logs the result, with no retry, so a failed batch is dropped.
 */
package com.salesforce.opentelemetry.span.publisher;

import com.salesforce.common.utils.thread.RunnableWithMetric;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import zipkin2.Span;
import zipkin2.codec.SpanBytesEncoder;

/**
 * Posts one batch as a JSON array of Zipkin v2 spans to the traces endpoint and logs the response
 * body.
 */
public class SpanPublisherWorker implements RunnableWithMetric {
    private static final Logger logger = LoggerFactory.getLogger(SpanPublisherWorker.class.getName());
    public static final MediaType JSON = MediaType.get("application/json");

    private final OkHttpClient client;
    private final String url;
    private final List<Span> spans;

    public SpanPublisherWorker(OkHttpClient client, String url, List<Span> spans) {
        this.client = client;
        this.url = url;
        this.spans = spans;
    }

    @Override
    public void run() {
        logger.debug("publish spans, size= {}", spans.size());
        try {
            // encodeList writes the whole list as one JSON array, even for a single span.
            RequestBody body = RequestBody.create(JSON, SpanBytesEncoder.JSON_V2.encodeList(spans));
            Request request = new Request.Builder().url(url).post(body).build();

            // Closing the response in try-with-resources releases the connection; the body is
            // logged whatever the HTTP status.
            try (Response response = client.newCall(request).execute()) {
                logger.info("Publish spans response= {}", response.body().string());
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
