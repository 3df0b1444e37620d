/*
 * Holds one metric sample in final fields: service, subservice, version, tags, name list, numeric
 * value and timestamp. The constructor is protected, so other code builds instances through
 * ArgusMetricBuilder. Its fluent setters each return the builder for chaining, and build()
 * captures the builder's current values into a new instance.
 */
package com.salesforce.opentelemetry.metric;

import java.util.List;
import java.util.Map;

public class ArgusMetric {

    protected final String service;
    protected final String subservice;
    protected final int version;
    protected final Map<String, String> tags;
    protected final List<String> metricName;
    private final double metricValue;
    protected final long timestamp;

    /**
     * Copies each builder field as it stands at build time. Tags and metricName keep the
     * references the builder was given, so later changes to those collections show through the
     * getters.
     */
    protected ArgusMetric(ArgusMetricBuilder builder) {
        this.service = builder.service;
        this.subservice = builder.subservice;
        this.version = builder.version;
        this.tags = builder.tags;
        this.metricName = builder.metricName;
        this.metricValue = builder.metricValue;
        this.timestamp = builder.timestamp;
    }

    public String getService() {
        return service;
    }

    public String getSubservice() {
        return subservice;
    }

    public int getVersion() {
        return version;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public List<String> getMetricName() {
        return metricName;
    }

    public double getMetricValue() {
        return metricValue;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Setters may be called in any order and more than once, and the last value wins. One builder
     * can build several metrics, each capturing the values present at that moment.
     */
    public static class ArgusMetricBuilder {
        private String service;
        private String subservice;
        /**
         * Defaults to 1 when version() is never called. The other fields default to null or 0, so
         * an unset timestamp is 0.
         */
        private int version = 1;
        private Map<String, String> tags;
        private List<String> metricName;
        private double metricValue;
        private long timestamp;

        public ArgusMetricBuilder() {
        }

        public ArgusMetricBuilder service(String service) {
            this.service = service;
            return this;
        }

        public ArgusMetricBuilder subservice(String subservice) {
            this.subservice = subservice;
            return this;
        }

        public ArgusMetricBuilder version(int version) {
            this.version = version;
            return this;
        }

        public ArgusMetricBuilder tags(Map<String, String> tags) {
            this.tags = tags;
            return this;
        }

        public ArgusMetricBuilder metricName(List<String> metricName) {
            this.metricName = metricName;
            return this;
        }

        public ArgusMetricBuilder metricValue(double metricValue) {
            this.metricValue = metricValue;
            return this;
        }

        public ArgusMetricBuilder timestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public ArgusMetric build() {
            return new ArgusMetric(this);
        }
    }

}
