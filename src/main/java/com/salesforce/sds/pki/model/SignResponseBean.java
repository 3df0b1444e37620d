/*
 * Wraps a signing result: the errors and messages arrays start empty, not null, success starts
 * false, and errorCode is written to JSON as error_code.
 */
package com.salesforce.sds.pki.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SignResponseBean {
    public ResponseMessageBean[] errors = new ResponseMessageBean[0];
    public ResponseMessageBean[] messages = new ResponseMessageBean[0];
    public CertificateBean result;
    public boolean success = false;
    @JsonProperty("error_code")
    public int errorCode = 0;
}
