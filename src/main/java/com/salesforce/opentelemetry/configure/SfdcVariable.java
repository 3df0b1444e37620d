/*
 * Lists every setting the agent knows, each with its property key and the default text that
 * SfdcConfiguration loads before applying supplied properties.
 */
package com.salesforce.opentelemetry.configure;

public enum SfdcVariable {

    /**
     * Defaults are strings parsed on read; "false" here makes getCertStore use the static key and
     * keystore paths.
     */
    SFDC_PKI("sfdc.pki", "false"),
    /**
     * The empty default parses as false, so mTLS stays off unless this is set to "true".
     */
    SFDC_MTLS_AUTH("sfdc.mtls.auth", ""),
    SFDC_SSL_PRIVATE_KEY_PATH("sfdc.ssl.private.key.path", ""),
    SFDC_SSL_KEYSTORE_PATH("sfdc.ssl.keystore.path", ""),
    SFDC_PKI_MONITORED_DIR_PATH("sfdc.pki.monitored.dir.path", ""),
    SFDC_PKI_CA_DIR_PATH("sfdc.pki.ca.dir.path", ""),
    SFDC_CONNECT_TIMEOUT_MS("sfdc.connect.timeout.ms", "1000"),
    SFDC_SOCKET_TIMEOUT_MS("sfdc.socket.timeout.ms", "30000"),
    SFDC_CONNECTION_REQUEST_TIMEOUT_MS("sfdc.connection.request.timeout.ms", "1000"),
    SFDC_MAX_RETRY_TIME_INTERVAL("sfdc.max.retry.time.interval", "5"),
    SFDC_RETRY_MAX_ATTEMPTS("sfdc.retry.max.attempts", "5"),
    SFDC_SERVICE_NAME("sfdc.service.name", ""),
    SFDC_SUBSERVICE_NAME("sfdc.subservice.name", ""),
    SFDC_DATACENTER("sfdc.datacenter", ""),
    /**
     * These placeholder defaults reach SystemContext unchanged, so an unset superpod reads "NONE"
     * and an unset pod reads "none".
     */
    SFDC_SUPERPOD("sfdc.superpod", "NONE"),
    SFDC_POD("sfdc.pod", "none"),
    SFDC_ENV("sfdc.env", "dev"),
    SFDC_METRICS_EXPORTER("sfdc.metrics.exporter", "logging"),
    SFDC_TRACES_EXPORTER("sfdc.traces.exporter", "logging"),
    SFDC_METRICS_ENDPOINT("sfdc.metrics.endpoint", ""),
    SFDC_TRACES_ENDPOINT("sfdc.traces.endpoint", ""),
    SFDC_DURATION_METRICS("sfdc.duration.metrics", "AVG"),
    SFDC_SPAN_PUBLISHER_WORKER_COUNT("sfdc.span.publisher.worker.count", "5"),
    SFDC_METRIC_PUBLISHER_WORKER_COUNT("sfdc.metric.publisher.worker.count", "5"),
    SFDC_SPAN_PUBLISH_BATCH_SIZE("sfdc.span.publish.batch.size", "10"),
    SFDC_METRIC_PUBLISH_BATCH_SIZE("sfdc.metric.publish.batch.size", "10"),
    SFDC_SPAN_PUBLISH_FREQ_SEC("sfdc.span.publish.freq.sec", "5"),
    SFDC_METRIC_PUBLISH_FREQ_SEC("sfdc.metric.publish.freq.sec", "5");

    /**
     * The public final fields and the getters expose the same values.
     */
    public final String name;
    public final String value;

    SfdcVariable(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
