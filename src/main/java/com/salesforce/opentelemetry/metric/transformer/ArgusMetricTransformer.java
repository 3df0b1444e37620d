/*
 * Converts two kinds of input into ArgusMetric lists: OpenTelemetry MetricData for JVM runtime
 * metrics, and READMetrics request summaries. Both paths stamp every metric with the current time
 * rounded down to the minute. Both start from the system context's datacenter, superpod, pod and
 * device tags. Request summaries produce count, error, selected duration and availability metrics
 * under the service name. JVM metrics go under a "process_" service and add each point's labels to
 * the tags.
 */
package com.salesforce.opentelemetry.metric.transformer;

import com.salesforce.opentelemetry.configure.SfdcConfiguration;
import com.salesforce.opentelemetry.configure.SfdcVariable;
import com.salesforce.opentelemetry.configure.SystemContext;
import com.salesforce.opentelemetry.exporter.api.MetricTransformer;
import com.salesforce.opentelemetry.metric.ArgusMetric;
import com.salesforce.opentelemetry.metric.ErrorGroup;
import com.salesforce.opentelemetry.metric.MetricConstants;
import com.salesforce.opentelemetry.metric.READMetrics;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.metrics.common.Labels;
import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;
import io.opentelemetry.sdk.metrics.data.DoublePointData;
import io.opentelemetry.sdk.metrics.data.LongPointData;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.metrics.data.MetricDataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ArgusMetricTransformer implements MetricTransformer {
    private static final Logger logger = LoggerFactory.getLogger(ArgusMetricTransformer.class.getName());
    /**
     * The configured service name, with "_" and the environment appended when the environment is
     * non-empty; "orders" with env "prod" gives "orders_prod".
     */
    private final String service;
    private final String subService;
    private final String processService;
    /**
     * The configured value is split on commas with no trimming, and contains() is case-sensitive.
     * So "AVG,P95" enables both, but "AVG, P95" holds " P95", which matches nothing.
     */
    private final List<String> durationList;
    private final SystemContext systemContext;

    public ArgusMetricTransformer(SfdcConfiguration sfdcConfig) {
        this.systemContext = sfdcConfig.getSystemContext();

        String serviceScope = sfdcConfig.getStringValue(SfdcVariable.SFDC_SERVICE_NAME);

        if (!StringUtils.isEmpty(systemContext.getEnv())) {
            serviceScope += "_";
            serviceScope += systemContext.getEnv();
        }

        this.service = serviceScope;
        this.subService = sfdcConfig.getStringValue(SfdcVariable.SFDC_SUBSERVICE_NAME);
        // With the example above this is "process_orders_prod", the service used for every JVM
        // runtime metric.
        this.processService = "process_" + this.service;
        this.durationList = Arrays.asList(sfdcConfig.getStringValue(SfdcVariable.SFDC_DURATION_METRICS).split(","));
    }

    @Override
    public List<ArgusMetric> transform(MetricData metricData) {
        // Only names starting with "runtime.jvm" are converted. Any other MetricData yields null,
        // not an empty list, so callers must check for it.
        List<ArgusMetric> metricList = null;
        if (metricData.getName().startsWith("runtime.jvm")) {
            metricList = convertProcessMetrics(metricData);
        }
        return metricList;
    }

    @Override
    public List<ArgusMetric> transform(READMetrics metric) {
        // Integer division truncates to the whole minute, so 125,000 ms becomes 120,000. Every
        // metric from this call shares that timestamp.
        long timestamp = (System.currentTimeMillis() / 60000L) * 60000L; // fixed ingestion time for all metrics
        List<ArgusMetric> metricList = new ArrayList<>();
        String metricName = metric.getName();
        // This map is passed unchanged to every metric except the per-group error counts. Those
        // use copies so that their error tags stay off the other metrics.
        Map<String, String> tags = getSystemTags();
        createAndAddMetricToList(MetricConstants.APM + metricName + ".request.COUNT", timestamp, tags, metric.getCount(), metricList);

        Map<ErrorGroup, Integer> errCountPerGroupMap = metric.getErrorCountPerGroup();
        if (errCountPerGroupMap != null && !errCountPerGroupMap.isEmpty()) {
            // One error metric is emitted per error group, tagged with its errorType and
            // errorCode. Two groups give two ".error.COUNT" metrics with the same name and
            // timestamp but different tags.
            errCountPerGroupMap.forEach((key, value) -> {
                Map<String, String> tagsCopy = new HashMap<>();
                tagsCopy.putAll(tags);
                tagsCopy.put("errorType", key.getErrorType());
                tagsCopy.put("errorCode", String.valueOf(key.getErrorCode()));

                createAndAddMetricToList(MetricConstants.APM + metricName + ".error.COUNT", timestamp, tagsCopy, value, metricList);
            });
        } else {
            // Without group data, a single error metric carries the total error count and only the
            // system tags.
            createAndAddMetricToList(MetricConstants.APM + metricName + ".error.COUNT", timestamp, tags, metric.getErrorCount(), metricList);
        }

        // Each duration statistic is emitted only if it is named in the configuration and has a
        // value. longValue() drops the fraction, so 12.9 is sent as 12. getDuration() itself is
        // assumed non-null.
        if (durationList.contains("AVG") && metric.getDuration().getAvg() != null) {
            createAndAddMetricToList(MetricConstants.APM + metricName + ".duration.AVG", timestamp, tags, metric.getDuration().getAvg().longValue(), metricList);
        }

        if (durationList.contains("MIN") && metric.getDuration().getMin() != null) {
            createAndAddMetricToList(MetricConstants.APM + metricName + ".duration.MIN", timestamp, tags, metric.getDuration().getMin().longValue(), metricList);
        }

        if (durationList.contains("MAX") && metric.getDuration().getMax() != null) {
            createAndAddMetricToList(MetricConstants.APM + metricName + ".duration.MAX", timestamp, tags, metric.getDuration().getMax().longValue(), metricList);
        }

        if (durationList.contains("MEDIAN") && metric.getDuration().getMedian() != null) {
            createAndAddMetricToList(MetricConstants.APM + metricName + ".duration.MEDIAN", timestamp, tags, metric.getDuration().getMedian().longValue(), metricList);
        }

        if (durationList.contains("P95") && metric.getDuration().getP95() != null) {
            createAndAddMetricToList(MetricConstants.APM + metricName + ".duration.P95", timestamp, tags, metric.getDuration().getP95().longValue(), metricList);
        }

        if (durationList.contains("STDDEV") && metric.getDuration().getStddev() != null) {
            createAndAddMetricToList(MetricConstants.APM + metricName + ".duration.STDDEV", timestamp, tags, metric.getDuration().getStddev().longValue(), metricList);
        }

        double availability = 0;

        // Stays 0 when there were no requests, which also avoids dividing by zero. For example,
        // 200 requests with 10 errors gives 95, and 3 requests with 1 error about 66.67.
        if (metric.getCount() > 0) {
            availability = (metric.getCount() - metric.getErrorCount()) * 100.0 / metric.getCount();
        }

        // Availability is always emitted, even for zero requests, in which case it reports 0.
        createAndAddMetricToList(MetricConstants.APM + metricName + ".availability.PERCENTAGE", timestamp, tags, availability, metricList);

        return metricList;
    }

    /**
     * The metric name is wrapped in a one-element list, and every metric gets the configured
     * subservice. Long inputs are widened to double on the way in.
     */
    private void createAndAddMetricToList(String serviceName, String metricName, long timestamp, Map<String, String> tags, double value, List<ArgusMetric> metricList) {
        metricList.add(new ArgusMetric.ArgusMetricBuilder()
                .service(serviceName)
                .subservice(this.subService)
                .timestamp(timestamp)
                .metricName(Collections.singletonList(metricName))
                .metricValue(value)
                .tags(tags)
                .build());
    }

    /**
     * Shortcut that uses the service name with its environment suffix, for request-summary
     * metrics.
     */
    private void createAndAddMetricToList(String metricName, long timestamp, Map<String, String> tags, double value, List<ArgusMetric> metricList) {
        createAndAddMetricToList(this.service, metricName, timestamp, tags, value, metricList);
    }

    /**
     * A new map is built on every call, so callers can add tags without affecting other metrics.
     */
    private Map<String, String> getSystemTags() {
        Map<String, String> tags = new HashMap<>();
        tags.put(MetricConstants.DATACENTER, systemContext.getDatacenter());
        tags.put(MetricConstants.SUPERPOD, systemContext.getSuperpod());
        tags.put(MetricConstants.POD, systemContext.getPod());
        tags.put(MetricConstants.DEVICE, systemContext.getDevice());

        return tags;
    }

    private List<ArgusMetric> convertProcessMetrics(MetricData metricData) {
        long timestamp = (System.currentTimeMillis() / 60000L) * 60000L;
        List<ArgusMetric> metricList = new ArrayList<>();

        MetricDataType metricType = metricData.getType();
        // Drops the first 8 characters, which are "runtime." for every name accepted by transform.
        // For example, "runtime.jvm.memory.area" becomes "jvm.memory.area".
        String metricName = metricData.getName().substring(8);
        // Only long and double sums and gauges are handled. Any other data type falls through and
        // returns an empty list.
        if (metricType == MetricDataType.LONG_SUM) {
            Collection<LongPointData> datapoints = metricData.getLongSumData().getPoints();

            for (LongPointData dataPoint : datapoints) {

                // Tags are rebuilt for each point so that one point's labels never carry over to
                // the next.
                Map<String, String> tags = getSystemTags();
                addLabelsToTags(dataPoint.getLabels(), tags);
                createAndAddMetricToList(this.processService, metricName, timestamp, tags, dataPoint.getValue(), metricList);
            }
        } else if (metricType == MetricDataType.LONG_GAUGE) {
            Collection<LongPointData> datapoints = metricData.getLongGaugeData().getPoints();

            for (LongPointData dataPoint : datapoints) {
                Map<String, String> tags = getSystemTags();
                addLabelsToTags(dataPoint.getLabels(), tags);
                createAndAddMetricToList(this.processService, metricName, timestamp, tags, dataPoint.getValue(), metricList);
            }
        } else if (metricType == MetricDataType.DOUBLE_SUM) {
            Collection<DoublePointData> datapoints = metricData.getDoubleSumData().getPoints();

            for (DoublePointData dataPoint : datapoints) {
                Map<String, String> tags = getSystemTags();
                addLabelsToTags(dataPoint.getLabels(), tags);
                createAndAddMetricToList(this.processService, metricName, timestamp, tags, dataPoint.getValue(), metricList);
            }
        } else if (metricType == MetricDataType.DOUBLE_GAUGE) {
            Collection<DoublePointData> datapoints = metricData.getDoubleGaugeData().getPoints();

            for (DoublePointData dataPoint : datapoints) {
                Map<String, String> tags = getSystemTags();
                addLabelsToTags(dataPoint.getLabels(), tags);
                createAndAddMetricToList(this.processService, metricName, timestamp, tags, dataPoint.getValue(), metricList);
            }
        }

        return metricList;
    }

    /**
     * A null or empty label set leaves the tags unchanged.
     */
    private void addLabelsToTags(Labels labels, Map<String, String> tags) {
        if (labels == null || labels.isEmpty()) {
            return;
        }

        // Labels are written after the system tags, so a label with the same key, such as the POD
        // constant, replaces the system value.
        labels.forEach((key, value) -> {
            tags.put(key, value);
        });
    }
}
