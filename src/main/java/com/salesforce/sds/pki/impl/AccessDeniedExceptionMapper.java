/*
 * Turns an AccessDeniedException into a 403 response with an ErrorBean JSON body. The servlet
 * filter also calls toResponseObject directly, to build the same body outside JAX-RS.
 */
package com.salesforce.sds.pki.impl;

import com.salesforce.sds.pki.AccessDeniedException;
import com.salesforce.sds.pki.Authentication;
import com.salesforce.sds.pki.model.ErrorBean;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Convert AccessDeniedException into an HTTP 403 response.
 */
@Provider
public class AccessDeniedExceptionMapper implements ExceptionMapper<AccessDeniedException> {

	@Override
	public Response toResponse(AccessDeniedException exception) {
	    return toResponseObject(exception);
	}

	public javax.ws.rs.core.Response toResponseObject(AccessDeniedException exception) {
		ErrorBean error = new ErrorBean(Status.FORBIDDEN.getStatusCode(), exception.getMessage());
		Authentication auth = exception.getAuthentication();
		// For certificate authentications, the body takes the request path and the failure reason
		// the voter recorded with setMessage, replacing the exception's own message.
		if( auth instanceof CertificateAuthentication) {
			CertificateAuthentication certAuth = (CertificateAuthentication)auth;
			error.path = certAuth.getPath();
			error.message = certAuth.getMessage();
		}
		return Response.status(Status.FORBIDDEN).entity(error)
				.type(MediaType.APPLICATION_JSON).build();
	}


}
