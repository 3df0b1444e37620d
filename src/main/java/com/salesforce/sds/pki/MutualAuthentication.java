package com.salesforce.sds.pki;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for marking your endpoint, allowing providing a list of access roles to access the
 * critical endpoints only.
 *
 * All request with a trusted client certificate and has access roles in the following are allowed.
 * If no accessRoles are set, then all request with trusted client certificate will be allowed.
 */
@Target({ ElementType.METHOD, java.lang.annotation.ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface MutualAuthentication {
	// Endpoint keys looked up in the AccessRoleProvider; access is granted when the caller's roles
	// satisfy any one key.
	String[] value();

	boolean enable() default true;

	/**
	 * Checks certificate IP matches the end point of the host
	 */
	boolean checkIP() default true;

	/**
	 * Checks certificate role match CN
	 */
	boolean checkRoleFromCN() default false;
	
	// When true, a request with no client certificate is granted instead of denied.
	boolean clientCertOptional() default false; // client cert optional.
}
