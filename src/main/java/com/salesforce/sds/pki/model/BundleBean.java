/*
 * Holds two string fields, bundle and root, bound by JAXB and Jackson; unknown JSON fields are
 * ignored.
 */
package com.salesforce.sds.pki.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class BundleBean {
    public String bundle;
    public String root;
}
