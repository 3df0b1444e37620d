/*
 * Wraps one X.509 certificate and reads its subject and subject alternative names from it. getSAN
 * sorts the certificate's alternative-name entries by tag into DNS names, URIs and IP addresses,
 * drops every other tag, and returns the three groups as a SanImpl.
 */
package com.salesforce.sds.pki.impl;

import com.salesforce.sds.pki.CertificateInfo;
import com.salesforce.sds.pki.utils.IPAddress;
import com.salesforce.sds.pki.utils.IPAddressImpl;
import com.salesforce.sds.pki.utils.San;
import com.salesforce.sds.pki.utils.SanImpl;

import java.io.IOException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Certificate attributes read from an X.509 client certificate.
 */
public class CertificateInfoImpl implements CertificateInfo {

    /**
     * These are the X.509 GeneralName tags: dNSName is 2, uniformResourceIdentifier is 6 and
     * iPAddress is 7.
     */
    private static final int DNS_NAME = 2;
    private static final int URI = 6;
    private static final int IP_ADDRESS = 7;

    private final X509Certificate certificate;

    public CertificateInfoImpl(X509Certificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public String getSubject() {
        // getName gives the RFC 2253 string form, such as "CN=client,OU=role".
        return certificate.getSubjectX500Principal().getName();
    }

    @Override
    public San getSAN() throws IOException {
        List<String> dnsNames = new ArrayList<>();
        List<String> uris = new ArrayList<>();
        List<IPAddress> ipAddresses = new ArrayList<>();
        try {
            // The JDK returns null when the certificate has no subject alternative name extension,
            // so the null check leaves all three arrays empty.
            Collection<List<?>> names = certificate.getSubjectAlternativeNames();
            if (names != null) {
                for (List<?> name : names) {
                    // Each entry is a two-element list: the Integer tag first, then the value.
                    int type = (Integer) name.get(0);
                    String value = (String) name.get(1);
                    if (type == DNS_NAME) {
                        dnsNames.add(value);
                    } else if (type == URI) {
                        uris.add(value);
                    } else if (type == IP_ADDRESS) {
                        ipAddresses.add(new IPAddressImpl(value));
                    }
                }
            }
        } catch (CertificateParsingException e) {
            // A parse failure is wrapped so that callers only have to handle the IOException that
            // getSAN declares.
            throw new IOException(e);
        }
        // Groups with no entries become empty arrays, never null.
        return new SanImpl(dnsNames.toArray(new String[0]), uris.toArray(new String[0]),
                ipAddresses.toArray(new IPAddress[0]));
    }
}
