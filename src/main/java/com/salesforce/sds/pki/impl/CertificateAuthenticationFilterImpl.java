/*
 * Entry point for each servlet request. When security is on, it takes certificate data from the
 * container's X509 attribute, then from a prebuilt CertificateInfo attribute, then, if allowed,
 * from the x-forwarded-client-cert header. It stores a CertificateAuthentication built from that
 * data, the remote IP and the URI in the context holder. If the global config is enabled, it asks
 * the access manager to decide with a null object before passing the request on. A denial is
 * written as the mapper's 403 JSON body and the chain stops there. The context is cleared in
 * finally for synchronous requests, or by afterCompleteRequest in async mode.
 */
package com.salesforce.sds.pki.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.salesforce.sds.pki.AccessDecisionManager;
import com.salesforce.sds.pki.AccessDeniedException;
import com.salesforce.sds.pki.Authentication;
import com.salesforce.sds.pki.AuthenticationFilter;
import com.salesforce.sds.pki.CertAlgConstants;
import com.salesforce.sds.pki.CertificateInfo;
import com.salesforce.sds.pki.MutualAuthenticationFilterConfig;
import com.salesforce.sds.pki.SecurityContextHolder;
import com.salesforce.sds.pki.utils.CertUtils;
import com.salesforce.sds.pki.utils.IPAddressImpl;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;

public class CertificateAuthenticationFilterImpl implements AuthenticationFilter {

    private final MutualAuthenticationFilterConfig config;
    private final AccessDecisionManager accessManager;
    private final SecurityContextHolder contextHolder;
    private final AccessDeniedExceptionMapper exceptionMapper;

    public CertificateAuthenticationFilterImpl(final MutualAuthenticationFilterConfig config,
                                               final AccessDecisionManager accessManager,
                                               final SecurityContextHolder contextHolder) {
        this.config = config;
        this.accessManager = accessManager;
        this.contextHolder = contextHolder;
        this.exceptionMapper = new AccessDeniedExceptionMapper();
    }

    @Override
    public void doFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
            throws ServletException, IOException {
        try {
            if (config.isSecurityEnabled()) {
                CertificateInfo certInfo = null;
                Object obj = req.getAttribute(CertAlgConstants.HTTP_X509_KEY);
                if (obj != null) {
                    // Only the first certificate of the presented chain, the client's own, is
                    // used.
                    X509Certificate[] certs = (X509Certificate[]) obj;
                    certInfo = new CertificateInfoImpl(certs[0]);
                } else if ((obj = req.getAttribute("com.salesforce.sds.pki.CertificateInfo")) != null) {
                    certInfo = (CertificateInfo) obj;
                } else if (config.isAllowCertInfoInHeader()) {
                    certInfo = CertUtils.getCertInfoFromXFCCHeaderString(req.getHeader("x-forwarded-client-cert"));
                }
                // certInfo may still be null here; the certificate voter then denies unless the
                // resolved config makes the certificate optional.
                final Authentication authentication = new CertificateAuthentication(
                        certInfo,new IPAddressImpl(req.getRemoteAddr()), req.getRequestURI());
                // Set before the decision, so it is present even for denied requests; clearing is
                // left to the finally block or to afterCompleteRequest.
                contextHolder.set(authentication);

                if (config.getAllConfig().isEnable()) {
                    try {
                        // The null object keeps the certificate voter from granting at once, so
                        // the global config's rules are actually applied here.
                        accessManager.decide(authentication, null);
                    } catch (AccessDeniedException ade) {
                        javax.ws.rs.core.Response response = exceptionMapper.toResponseObject(ade);
                        res.setContentType(MediaType.APPLICATION_JSON);
                        ObjectMapper om = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
                        res.setStatus(response.getStatus());
                        res.getWriter().write(om.writeValueAsString(response.getEntity()));
                        // Returning here skips chain.doFilter, so a denied request never reaches
                        // later filters, though the finally block still runs.
                        return;
                    }
                }
            } else {
                // With security off, an authentication without a certificate is still stored, so
                // later code can read the caller's IP and URI.
                contextHolder.set(new CertificateAuthentication(null,
                        new IPAddressImpl(req.getRemoteAddr()),
                        req.getRequestURI()));
            }
            // go to the next filter in the filter chain
            chain.doFilter(req, res);

        } finally {
            // In async mode, removal is left to afterCompleteRequest, which the async listener
            // calls once the request completes.
            if (!config.useAsyncMode()) {
                contextHolder.remove();
            }
        }
    }

    @Override
    public void afterCompleteRequest() {
        if (config.useAsyncMode()) {
            contextHolder.remove();
        }
    }
}
