package com.salesforce.sds.pki;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Generic plugin class for handling mutual TLS filter
 *
 */
public interface AuthenticationFilter {
	
    /**
     * Handles mutual TLS auth
     *
     * @param req   the incoming request
     * @param res   the response
     * @param chain the remaining filter chain
     * @throws IOException
     * @throws ServletException
     */
    void doFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
            throws ServletException, IOException;

    /**
     * Callback method used in an AsyncListener to reset thread local state.
     */
    default void afterCompleteRequest() {

    }
}
