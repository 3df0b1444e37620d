/*
 * Holds a mutable map of named worker properties; the map starts null and is stored and returned
 * by reference.
 */
package com.salesforce.common.utils.thread;

import java.util.Map;

public class WorkerProps {
    protected Map<String, Object> workerProperties = null;

    public Map<String, Object> getWorkerProperties() {
        return this.workerProperties;
    }

    public void setWorkerProperties(Map<String, Object> workerProperties) {
        this.workerProperties = workerProperties;
    }
}
