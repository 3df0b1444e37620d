/*
 * Serves every request through the single instance from get(), backed by one per-thread SHA1PRNG.
 * getSecureRandom, ivOrNonce and nextBytesWithoutSeeding all use that same generator, so keys and
 * nonces share a source.
 */
package sfdc.security;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class SCSecureRandom extends BaseSfdcSecureRandom {

    private static final SCSecureRandom THE_ONE = new SCSecureRandom();

    /**
     * With no provider named, getInstance takes the highest-priority registered provider offering
     * SHA1PRNG. A missing algorithm becomes IllegalStateException on a thread's first use.
     */
    private static final ThreadLocal<SecureRandom> tl = new ThreadLocal<SecureRandom>() {
        @Override
        protected SecureRandom initialValue() {
            try {
                return SecureRandom.getInstance("SHA1PRNG");
            } catch (NoSuchAlgorithmException unlikelyException) {
                throw new IllegalStateException(unlikelyException);
            }
        }
    };

    @Override
    public SecureRandom getSecureRandom() {
        return tl.get();
    }

    @Override
    public SecureRandom ivOrNonce() {
        return tl.get();
    }

    @Override
    public byte[] nextBytesWithoutSeeding(int size) {
        byte[] bytes = new byte[size];
        tl.get().nextBytes(bytes);
        return bytes;
    }

    protected SCSecureRandom() {
        super();
    }

    public static SfdcSecureRandom get() {
        return THE_ONE;
    }
}
