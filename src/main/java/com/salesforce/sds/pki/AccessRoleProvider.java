package com.salesforce.sds.pki;

import java.util.Set;

/**
 * An object that implements AccessRoleProvider provides a mapping of endpoint keys to
 * the set of Mutual authentication roles allowed to access them.
 */
public interface AccessRoleProvider {
	/**
	 * Return the set of roles allowed to access the given endpoint key
	 * 
	 * @param endpointKey the endpoint key
	 * @return the allowed roles, or null if the key is not mapped
	 */
	Set<String> getAccessRoles(String endpointKey);
	
	/**
	 * Return the set of roles allowed to access the remaining requests, not in the mapping
	 * 
	 * @return the globally allowed roles
	 */
	Set<String> getGlobalAccessRoles();
}
