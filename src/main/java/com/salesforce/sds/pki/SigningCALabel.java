/*
 * Names the two signing certificate authorities, each paired with the lowercase label that
 * getLabel returns.
 */
package com.salesforce.sds.pki;

/**
 * Labels of the signing CAs.
 */
public enum SigningCALabel {
	SECURE_LABEL("security"),
	INFRA_LABEL("infra"),
	;
	
	private final String label;
	
	SigningCALabel(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return this.label;
	}
}
