package com.salesforce.sds.pki;

import java.io.IOException;

/**
 * Unwrap key utility
 * Provides key decryption by the Key unwrapper
 */
public interface KeyUnwrapper {
    /**
     * Unwrap a key
     * @param clusterKeyEncrypted the cluster key encrypted
     * @return decrypted key
     * @throws IOException
     */
    String unwrap(String clusterKeyEncrypted) throws IOException;
}
