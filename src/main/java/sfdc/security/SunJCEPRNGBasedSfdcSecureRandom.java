/*
 * Supplies keys, integers, nonces and IVs from a per-thread "NativePRNG" of the SUN provider,
 * exposed through the single instance from get(). ivOrNonce instead returns the base class's
 * shared per-thread SHA1PRNG. Since nextBytesWithoutSeeding is not overridden, nonce128Bit, iv and
 * gcmSpec still draw from NativePRNG, not from ivOrNonce's generator.
 */
package sfdc.security;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

public class SunJCEPRNGBasedSfdcSecureRandom extends BaseSfdcSecureRandom {

    private static final String SECURE_RANDOM_ALGORITHM = "NativePRNG";
    private static final String SECURE_RANDOM_PROVIDER = "SUN";

    private static final SunJCEPRNGBasedSfdcSecureRandom THE_ONE = new SunJCEPRNGBasedSfdcSecureRandom();

    private static final ThreadLocal<SecureRandom> tl = new ThreadLocal<SecureRandom>() {
        @Override
        protected SecureRandom initialValue() {
            try {
                // If SUN offers no NativePRNG on the platform, each thread's first use throws
                // IllegalStateException.
                return SecureRandom.getInstance(SECURE_RANDOM_ALGORITHM, SECURE_RANDOM_PROVIDER);
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                throw new IllegalStateException("Unexpected, impossible exception", e);
            }
        }
    };

    protected SunJCEPRNGBasedSfdcSecureRandom() {
        super();
    }

    public static SfdcSecureRandom get() {
        return THE_ONE;
    }

    @Override
    public SecureRandom getSecureRandom() {
        return tl.get();
    }

    @Override
    public SecureRandom ivOrNonce() {
        // Shares the base SHA1PRNG that token also uses, not the per-thread NativePRNG above.
        return SECURE_RANDOM_FOR_TOKENS_NONCE_IV.get();
    }
}
