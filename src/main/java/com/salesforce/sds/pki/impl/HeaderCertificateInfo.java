/*
 * Immutable holder that returns the given subject string and San value unchanged through
 * CertificateInfo; getSAN declares IOException but never throws it.
 */
package com.salesforce.sds.pki.impl;

import com.salesforce.sds.pki.CertificateInfo;
import com.salesforce.sds.pki.utils.San;

import java.io.IOException;

public class HeaderCertificateInfo implements CertificateInfo {
    private final String subject;
    private final San san;

    public HeaderCertificateInfo(String subject, San san) {
        this.subject = subject;
        this.san = san;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public San getSAN() throws IOException {
        return san;
    }
}
