/*
 * Pairs a certificate string with a nested BundleBean for JAXB and Jackson binding; unknown JSON
 * fields are ignored.
 */
package com.salesforce.sds.pki.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class CertificateBean {
    public String certificate;
    public BundleBean bundle;
}
