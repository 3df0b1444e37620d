package com.salesforce.sds.pki.utils;

/**
 * Interface that represents an IP Address.
 */
public interface IPAddress {
    /**
     * Address in text form.
     */
    public String getAddress();
}
