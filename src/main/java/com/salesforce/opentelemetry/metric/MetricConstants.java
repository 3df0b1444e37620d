/*
 * Shared string constants for metric tag keys and an "apm_" prefix. The private constructor
 * throws, so even a reflective instantiation fails.
 */
package com.salesforce.opentelemetry.metric;

public class MetricConstants {
    public static final String DEVICE = "device";

    public static final String SERVICE = "service";

    public static final String SUBSERVICE = "subservice";

    public static final String DATACENTER = "datacenter";

    public static final String SUPERPOD = "superpod";

    public static final String POD = "pod";

    public static final String ENV = "env";

    public static final String APM = "apm_";

    private MetricConstants() {
        throw new IllegalStateException("Utility class");
    }
}
