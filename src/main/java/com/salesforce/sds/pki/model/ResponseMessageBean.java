/*
 * Pairs a numeric code with a message string for XML and JSON binding; the no-argument constructor
 * leaves code 0 and message null.
 */
package com.salesforce.sds.pki.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseMessageBean {
    public int code;
    public String message;

    public ResponseMessageBean() {}
    public ResponseMessageBean(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
