/*
 * Carries one metrics sample: identity strings (component, instance, host), a timestamp, string
 * tags, named double values, per-metric annotation fields and a list of publishing targets. A
 * Builder collects these, and build() hands its collections to the new object, after which values
 * can still be added or overwritten directly. Annotations are keyed by metric name and are
 * accepted only for a metric already present. toString renders the object as JSON with Gson, the
 * same shape AppMetricsSerializer produces.
 */
package com.salesforce.common.utils.internal.metrics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Class to hold metric specific information
 */
public class AppMetrics {

    /**
     * Static, so Gson leaves it out of the JSON that toString builds.
     */
    private static final Logger logger = LoggerFactory.getLogger(AppMetrics.class);

    /**
     * Set to AppMetricsConstants.INTERNAL ("internal") for every object made by the constructor;
     * no setter changes it.
     */
    String type = AppMetricsConstants.INTERNAL;

    String component; // client component name
    String instance; // client instance name
    String host; // host name
    long timestamp; // timestamp at which metric was generated

    Map<String, String> tags;
    Map<String, Double> metrics;

    /**
     * Maps a metric name to its field-name/field-value map; an entry exists only for metrics that
     * had an annotation field added.
     */
    Map<String, Map<String, String>> annotations;
    List<AppMetricsTarget> targets;

    /**
     * Takes the builder's own map and list instances, not copies, so later calls on that builder
     * also change this object.
     */
    public AppMetrics(Builder builder) {
        this.component = builder.component;
        this.instance = builder.instance;
        this.host = builder.host;
        this.timestamp = builder.timestamp;
        this.metrics = builder.metrics;
        this.targets = builder.targets;
        this.tags = builder.tags;
        this.annotations = builder.annotations;
    }

    public void addTag(String tagName, String tagValue) {
        this.tags.put(tagName, tagValue);
    }

    public void addMetric(String name, Double value) {
        this.metrics.put(name, value);
    }

    /**
     * Widens the value, so 3 is stored as 3.0; a null value throws NullPointerException on the
     * unboxing call.
     */
    public void addMetric(String name, Integer value) {
        this.metrics.put(name, value.doubleValue());
    }

    // CHECKSTYLE:OFF --- checkstyle:LineLength
    public void addAnnotationField(String metricName, String fieldName, String fieldValue) {
        // A metric that is missing, or stored with a null value, makes the call a logged no-op.
        // Example: after addMetric("cpu", 0.5), addAnnotationField("cpu", "unit", "pct") gives
        // annotations {cpu={unit=pct}}; a second call with field "unit" replaces "pct".
        if (metrics.get(metricName) == null) {
            /*
             * Metrics should be added before adding any annotations
             */
            logger.warn("Metric '{}' not found", metricName);
            return;
        }

        Map<String, String> fieldMap = this.annotations.computeIfAbsent(metricName, k -> new HashMap<String, String>());
        fieldMap.put(fieldName, fieldValue);
    }

    // CHECKSTYLE:ON

    public String getService() { return null;}

    public String getComponent() {
        return this.component;
    }

    public String getInstance() {
        return this.instance;
    }

    public String getHost() {
        return this.host;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * These getters return the live collections, so changes made through them change this object.
     */
    public Map<String, String> getTags() {
        return this.tags;
    }

    public Map<String, Double> getMetrics() {
        return this.metrics;
    }

    public List<AppMetricsTarget> getTargets() {
        return this.targets;
    }

    public Map<String, Map<String, String>> getAnnotations() {
        return this.annotations;
    }

    /**
     * Returns null when no annotation field was added for metricName.
     */
    public Map<String, String> getAnnotationForMetric(String metricName) {
        return this.annotations.get(metricName);
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public String toString() {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }

    /**
     * Builder class for creating metrics object
     */
    public static class Builder {
        String component;
        String instance;
        String host;
        long timestamp;
        Map<String, String> tags;
        Map<String, Double> metrics;
        List<AppMetricsTarget> targets;
        Map<String, Map<String, String>> annotations;

        // CHECKSTYLE:OFF --- checkstyle:MatchXpath
        public Builder() {
            // Starts with empty collections so the add methods can be called at once; timestamp
            // stays 0 unless set.
            this.tags = new HashMap<String, String>();
            this.metrics = new HashMap<String, Double>();
            this.targets = new ArrayList<AppMetricsTarget>();
            this.annotations = new HashMap<String, Map<String, String>>();
        }

        public Builder component(String component) {
            this.component = component;
            return this;
        }

        public Builder instance(String instance) {
            this.instance = instance;
            return this;
        }

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder timestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder addTag(String name, String value) {
            this.tags.put(name, value);
            return this;
        }

        public Builder addMetric(String name, Double value) {
            this.metrics.put(name, value);
            return this;
        }

        /**
         * Long values are widened to double, so very large longs can lose precision.
         */
        public Builder addMetric(String name, Long value) {
            this.metrics.put(name, value.doubleValue());
            return this;
        }

        public Builder addMetric(String name, Integer value) {
            this.metrics.put(name, value.doubleValue());
            return this;
        }

        public Builder addTarget(AppMetricsTarget target) {
            this.targets.add(target);
            return this;
        }

        /**
         * Same rule as AppMetrics.addAnnotationField: add the metric first, or the field is
         * dropped with a warning; still returns this for chaining.
         */
        public Builder addAnnotationField(String metricName, String fieldName, String fieldValue) {
            if (metrics.get(metricName) == null) {
                /*
                 * Metrics should be added before adding any annotations
                 */
                logger.warn("Metric '{}' not found", metricName);
                return this;
            }

            Map<String, String> fieldMap = this.annotations.computeIfAbsent(metricName, k -> new HashMap<String, String>());
            fieldMap.put(fieldName, fieldValue);
            return this;
        }

        public AppMetrics build() {
            return new AppMetrics(this);
        }
    }
}
