/*
 * Holds the fields of a signing request: the CSR text, host names, profile, CA label and a bundle
 * flag. It is annotated for XML and JSON binding, and unknown JSON properties are ignored when
 * reading. bundle starts as true in both constructors.
 */
package com.salesforce.sds.pki.internal.ca;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Bean representing a certificate signing request
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown=true)
public class SignRequestBean 
{
    public String certificate_request;
    public String[] hosts;
    public String profile;
    public String label;
    public boolean bundle = true;
    
    public SignRequestBean()
    {
    }

    public SignRequestBean(String certificateRequest, String[] hostNames, String profile, String label) 
    {
        this.certificate_request = certificateRequest;
        this.hosts = hostNames;
        this.profile = profile;
        this.label = label;
    }
}
