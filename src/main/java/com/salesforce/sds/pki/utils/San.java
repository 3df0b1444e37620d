package com.salesforce.sds.pki.utils;

/**
 * Interface that represents the "subject alternative name" of a certificate.
 */
public interface San {
    /**
     * Each getter returns one kind of name from the certificate's subject alternative name.
     */
    public String[] getDNSNames();
 
    public String[] getUris();
 
    public IPAddress[] getIPAddresses();
}
