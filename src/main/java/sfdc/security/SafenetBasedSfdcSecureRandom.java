/*
 * Backs keys and ivOrNonce with one per-thread "LunaRNG" instance from "LunaProvider", exposed
 * through the single instance from get(). It does not override nextBytesWithoutSeeding, so the
 * base fallback sends nonces, IVs and AAD through nextBytes to that same generator.
 */
package sfdc.security;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

public class SafenetBasedSfdcSecureRandom extends BaseSfdcSecureRandom {

    private static final String SECURE_RANDOM_ALGORITHM = "LunaRNG";
    private static final String SECURE_RANDOM_PROVIDER = "LunaProvider";

    private static final SafenetBasedSfdcSecureRandom THE_ONE = new SafenetBasedSfdcSecureRandom();

    private static final ThreadLocal<SecureRandom> tl = new ThreadLocal<SecureRandom>() {
        @Override
        protected SecureRandom initialValue() {
            try {
                // Needs "LunaProvider" to be registered with Security. Otherwise each thread's
                // first use fails with IllegalStateException.
                return SecureRandom.getInstance(SECURE_RANDOM_ALGORITHM, SECURE_RANDOM_PROVIDER);
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                throw new IllegalStateException("Unexpected, impossible exception", e);
            }
        }
    };

    public static SfdcSecureRandom get() {
        return THE_ONE;
    }

    @Override
    public SecureRandom getSecureRandom() {
        return tl.get();
    }

    @Override
    public SecureRandom ivOrNonce() {
        return tl.get();
    }
}
