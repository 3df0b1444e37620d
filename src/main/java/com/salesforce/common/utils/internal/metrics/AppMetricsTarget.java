/*
 * Lists the publishing destinations a metric can name, each with its lowercase string form.
 */
package com.salesforce.common.utils.internal.metrics;

public enum AppMetricsTarget {

    ARGUS("argus"),
    REFOCUS("refocus");

    private final String target;

    AppMetricsTarget(String target) {
        this.target = target;
    }

    public String getTarget() {
        return this.target;
    }
}
