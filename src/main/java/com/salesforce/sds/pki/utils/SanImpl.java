/*
 * Holds the DNS name, URI and IP address arrays exactly as given. The getters return those same
 * arrays, so a caller's changes to one show through to every other holder.
 */
package com.salesforce.sds.pki.utils;

/**
 * Subject alternative names: DNS names, URIs and IP addresses.
 */
public class SanImpl implements San {

    private final String[] dnsNames;
    private final String[] uris;
    private final IPAddress[] ipAddresses;

    /**
     * Nothing is checked here. The builders in this code always pass arrays, which may be empty.
     */
    public SanImpl(String[] dnsNames, String[] uris, IPAddress[] ipAddresses) {
        this.dnsNames = dnsNames;
        this.uris = uris;
        this.ipAddresses = ipAddresses;
    }

    @Override
    public String[] getDNSNames() {
        return dnsNames;
    }

    @Override
    public String[] getUris() {
        return uris;
    }

    @Override
    public IPAddress[] getIPAddresses() {
        return ipAddresses;
    }
}
