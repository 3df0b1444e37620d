/*
 * Hands out random bytes from per-thread SHA-512 DRBGs built with the Bouncy Castle FIPS API,
 * exposed through the single instance returned by get(). Each thread gets two DRBGs. The one
 * returned by getSecureRandom, which the base class uses for keys, integers and nextBytes, asks
 * for prediction resistance. The one behind ivOrNonce and nextBytesWithoutSeeding, which the base
 * class uses for nonces, IVs and AAD, does not. Both take their entropy and nonce from the same
 * per-thread "DEFAULT" SecureRandom of the BOUNCY_CASTLE_FIPS provider.
 */
package sfdc.security;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.bouncycastle.crypto.EntropySourceProvider;
import org.bouncycastle.crypto.fips.FipsDRBG;
import org.bouncycastle.crypto.util.BasicEntropySourceProvider;

public final class BCFipsSecureRandom extends BaseSfdcSecureRandom {

    /**
     * Requested for the key-generation DRBG, both on its entropy source and at build time.
     */
    private static final boolean PREDICTION_RESISTANT = true;
    private static final boolean IV_PREDICTION_RESISTANT = false;
    /**
     * Given in bits, and also used as the number of entropy bits each DRBG must collect.
     */
    private static final int SECURITY_STRENGTH = 256;
    private static final int NONCE_LENGTH = 16;

    /**
     * Created during class initialisation, so the static thread-locals below exist before any
     * caller can reach it through get().
     */
    private static final BCFipsSecureRandom THE_ONE = new BCFipsSecureRandom();

    /**
     * Created lazily for each thread on its first get(). getProvider throws IllegalStateException
     * when the FIPS provider could not be created, and a missing algorithm is rethrown as
     * IllegalStateException too.
     */
    private static final ThreadLocal<SecureRandom> rawRandom = new ThreadLocal<SecureRandom>() {
        @Override
        protected SecureRandom initialValue() {

            try {
                return SecureRandom.getInstance("DEFAULT",
                                SfdcApprovedSecurityProviders.BOUNCY_CASTLE_FIPS.getProvider());
            } catch (NoSuchAlgorithmException unlikelyException) {
                throw new IllegalStateException(unlikelyException);
            }
        }
    };

    private static final ThreadLocal<SecureRandom> tl_for_keygen = new ThreadLocal<SecureRandom>() {
        @Override
        protected SecureRandom initialValue() {

            byte[] nonce = new byte[NONCE_LENGTH];
            SecureRandom random = rawRandom.get();
            EntropySourceProvider entSource = new BasicEntropySourceProvider(random, PREDICTION_RESISTANT);
            // The 16-byte DRBG nonce is drawn from the same raw generator that feeds the entropy
            // source.
            random.nextBytes(nonce);
            FipsDRBG.Builder drbgBuilder = FipsDRBG.SHA512
                            .fromEntropySource(entSource)
                            .setPersonalizationString(personalizationString())
                            .setSecurityStrength(SECURITY_STRENGTH)
                            .setEntropyBitsRequired(SECURITY_STRENGTH);

            return drbgBuilder.build(nonce, PREDICTION_RESISTANT);
        }
    };

    private static final ThreadLocal<SecureRandom> tl_for_iv = new ThreadLocal<SecureRandom>() {
        @Override
        protected SecureRandom initialValue() {

            byte[] nonce = new byte[NONCE_LENGTH];
            SecureRandom random = rawRandom.get();
            // Built like the key DRBG, but with prediction resistance off for both the entropy
            // source and the build.
            EntropySourceProvider entSource = new BasicEntropySourceProvider(random, IV_PREDICTION_RESISTANT);
            random.nextBytes(nonce);
            FipsDRBG.Builder drbgBuilder = FipsDRBG.SHA512
                            .fromEntropySource(entSource)
                            .setPersonalizationString(personalizationString())
                            .setSecurityStrength(SECURITY_STRENGTH)
                            .setEntropyBitsRequired(SECURITY_STRENGTH);

            return drbgBuilder.build(nonce, IV_PREDICTION_RESISTANT);
        }
    };

    protected BCFipsSecureRandom() {
        super();
    }

    public static SfdcSecureRandom get() {
        return THE_ONE;
    }

    @Override
    public SecureRandom getSecureRandom() {
        return tl_for_keygen.get();
    }

    @Override
    public SecureRandom ivOrNonce() {
        return tl_for_iv.get();
    }

    @Override
    public byte[] nextBytesWithoutSeeding(int size) {
        byte[] bytes = new byte[size];
        // Draws from the IV DRBG rather than the key DRBG, so nonce128Bit, gcmSpec, iv and aad in
        // the base class all come from it.
        tl_for_iv.get().nextBytes(bytes);
        return bytes;
    }
}
