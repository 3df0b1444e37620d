/*
 * Carries an error status and text; the timestamp is taken at construction, and message and path
 * start with fixed defaults.
 */
package com.salesforce.sds.pki.model;

public class ErrorBean {
    public ErrorBean() {}
    public ErrorBean(int status, String error) {
        this.status = status;
        this.error = error;
    }

    public long timestamp = System.currentTimeMillis();
    public int status;
    public String error;
    public String message = "";
    public String path = "unknown";
}
