/*
 * Mutable record of one request's certificate, address and path, plus the decision fields a voter
 * writes: an authenticated flag and a denial message. The certificate, address and path are fixed
 * at construction, while the decision fields start as false and null and change through their
 * setters.
 */
package com.salesforce.sds.pki.impl;

import com.salesforce.sds.pki.Authentication;
import com.salesforce.sds.pki.CertificateInfo;
import com.salesforce.sds.pki.utils.IPAddress;

/**
 * Authentication of a request by its client certificate, its remote address and its path. The
 * voter records here why it denied, and the 403 body carries that message.
 */
public class CertificateAuthentication implements Authentication {

    private static final long serialVersionUID = 1L;

    private final CertificateInfo certificateInfo;
    private final IPAddress ipAddress;
    private final String path;
    /**
     * Null until setMessage is called.
     */
    private String message;
    /**
     * Defaults to false, so a request counts as unauthenticated until setAuthenticated(true) is
     * called.
     */
    private boolean authenticated;

    /**
     * No argument is checked; getName copes with a null certificate, but the other getters return
     * nulls as given.
     */
    public CertificateAuthentication(CertificateInfo certificateInfo, IPAddress ipAddress, String path) {
        this.certificateInfo = certificateInfo;
        this.ipAddress = ipAddress;
        this.path = path;
    }

    /**
     * The certificate subject, or null without a certificate.
     */
    @Override
    public String getName() {
        return certificateInfo != null ? certificateInfo.getSubject() : null;
    }

    @Override
    public IPAddress getIPAddress() {
        return ipAddress;
    }

    @Override
    public CertificateInfo getCertificateInfo() {
        return certificateInfo;
    }

    @Override
    public boolean isAuthenticated() {
        return authenticated;
    }

    @Override
    public void setAuthenticated(boolean isAuthenticated) {
        this.authenticated = isAuthenticated;
    }

    public String getPath() {
        return path;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
