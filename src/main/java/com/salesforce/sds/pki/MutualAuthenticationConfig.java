/*
 * Holds the five MutualAuthentication annotation settings in an immutable object, so access rules
 * can come from a global setup or be built from an annotation at runtime. One shared default
 * instance is built once from the annotation's declared defaults, with a null role list.
 */
package com.salesforce.sds.pki;

public class MutualAuthenticationConfig {
	
	private static final MutualAuthenticationConfig defaultConfig;

	static {
		// Each default is read by reflection, so the shared default follows whatever the
		// annotation declares; if an element cannot be found, the RuntimeException makes class
		// initialization fail.
		try {
			Boolean enable = (Boolean)MutualAuthentication.class.getMethod("enable").getDefaultValue();
			Boolean checkIP = (Boolean)MutualAuthentication.class.getMethod("checkIP").getDefaultValue();
			Boolean checkRoleFromCN = (Boolean)MutualAuthentication.class.getMethod("checkRoleFromCN").getDefaultValue();
			Boolean clientCertOptional = (Boolean)MutualAuthentication.class.getMethod("clientCertOptional").getDefaultValue();
			defaultConfig = new MutualAuthenticationConfig(null, enable, checkIP, checkRoleFromCN, clientCertOptional);
		} catch( Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static MutualAuthenticationConfig defaultConfig() {
		return defaultConfig;
	}

	/**
	 * The four-argument form leaves clientCertOptional false, so a client certificate stays
	 * required.
	 */
	public MutualAuthenticationConfig(String[] value, boolean enable, boolean checkIP, boolean checkRoleFromCN) {
		this(value, enable, checkIP, checkRoleFromCN, false);
	}
	
	public MutualAuthenticationConfig(String[] value, boolean enable, boolean checkIP, boolean checkRoleFromCN, boolean clientCertOptional) {
		this.value = value;
		this.enable = enable;
		this.checkIP = checkIP;
		this.checkRoleFromCN = checkRoleFromCN;
		this.clientCertOptional = clientCertOptional;
	}

	public String[] value() {
		return value;
	}

	public boolean isEnable() {
		return enable;
	}

	public boolean isCheckIP() {
		return checkIP;
	}

	public boolean isCheckRoleFromCN() {
		return checkRoleFromCN;
	}
	
	public boolean clientCertOptional() {
		return clientCertOptional;
	}
	
	/**
	 * Stored as given, not copied; null means no endpoint keys, and the voter then checks the
	 * provider's global roles.
	 */
	private final String[] value;
	private final boolean enable;
	private final boolean checkIP;
	private final boolean checkRoleFromCN;
	private final boolean clientCertOptional;
}
