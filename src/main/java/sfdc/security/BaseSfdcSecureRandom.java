/*
 * Builds the key, nonce, IV, integer and token helpers of SfdcSecureRandom on two hooks that
 * subclasses supply. getSecureRandom feeds AES and HMAC keys, nextLong, nextInt and nextBytes.
 * nextBytesWithoutSeeding feeds nonces, AAD and the GCM and CBC IV specs, and by default it falls
 * back to nextBytes. token uses neither hook: it always draws from a per-thread SHA1PRNG of the
 * SUN provider. Key sizes follow from byte counts, for example 32 bytes for a 256-bit key.
 */
package sfdc.security;

import com.google.common.base.Preconditions;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.rmi.dgc.VMID;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class BaseSfdcSecureRandom implements SfdcSecureRandom {

    private static final String WEAK_SECURE_RANDOM_ALGORITHM = "SHA1PRNG";
    private static final String WEAK_SECURE_RANDOM_PROVIDER = "SUN";

    /**
     * One instance per thread, made on first get(). It throws IllegalStateException if SUN has no
     * SHA1PRNG. It is used by token and by the ivOrNonce of SunJCEPRNGBasedSfdcSecureRandom.
     */
    protected static final ThreadLocal<SecureRandom> SECURE_RANDOM_FOR_TOKENS_NONCE_IV = new ThreadLocal<SecureRandom>() {
        @Override
        protected SecureRandom initialValue() {
            try {
                return SecureRandom.getInstance(WEAK_SECURE_RANDOM_ALGORITHM, WEAK_SECURE_RANDOM_PROVIDER);
            } catch (NoSuchAlgorithmException | NoSuchProviderException ge) {
                throw new IllegalStateException("Unexpected exception", ge);
            }
        }
    };

    private static final int THIRTY_TWO_BYTES = 32;

    private static final int TWENTY_FOUR_BYTES = 24;

    private static final int SIXTEEN_BYTES = 16;

    /**
     * GCM tag length in bits. TLEN_BYTES holds the same length in bytes (96 / 8 = 12) and sizes
     * the AAD.
     */
    private static final short TLEN = 96;

    private static final short TLEN_BYTES = 12;

    @Override
    public final SecretKey aes256BitKey() {
        return new SecretKeySpec(next256Bits(), "AES");
    }

    @Override
    public final SecretKey aes128BitKey() {
        return new SecretKeySpec(next128Bits(), "AES");
    }

    @Override
    public final SecretKey aes192BitKey() {
        return new SecretKeySpec(next192Bits(), "AES");
    }

    @Override
    public final SecretKey hmac256BitKey() {
        // HMAC keys carry the algorithm name "RAW" rather than a specific HMAC name.
        return new SecretKeySpec(next256Bits(), "RAW");
    }

    @Override
    public final SecretKey hmac128BitKey() {
        return new SecretKeySpec(next128Bits(), "RAW");
    }

    @Override
    public final byte[] nonce128Bit() {
        return nextBytesWithoutSeeding(SIXTEEN_BYTES);
    }

    @Override
    public final byte[] nonce256Bit() {
        return nextBytesWithoutSeeding(THIRTY_TWO_BYTES);
    }

    @Override
    public final byte[] aad() {
        return nextBytesWithoutSeeding(TLEN_BYTES);
    }

    @Override
    public final GCMParameterSpec gcmSpec() {
        // Pairs a 96-bit tag length with a fresh 16-byte IV from nextBytesWithoutSeeding.
        return new GCMParameterSpec(TLEN, nonce128Bit());
    }

    @Override
    public final IvParameterSpec iv() {
        return new IvParameterSpec(nonce128Bit());
    }

    @Override
    public final Long nextLong() {
        SecureRandom random = getSecureRandom();
        return random.nextLong();
    }

    @Override
    public final int nextInt() {
        SecureRandom random = getSecureRandom();
        return random.nextInt();
    }

    @Override
    public final int nextInt(int n) {
        SecureRandom random = getSecureRandom();
        // Follows the Random contract: it returns a value in [0, n) and throws
        // IllegalArgumentException when n is zero or negative.
        return random.nextInt(n);
    }

    @Override
    public final byte[] next128Bits() {
        return nextBytes(SIXTEEN_BYTES);
    }

    public final byte[] next192Bits() {
        return nextBytes(TWENTY_FOUR_BYTES);
    }

    @Override
    public final byte[] next256Bits() {
        return nextBytes(THIRTY_TWO_BYTES);
    }

    @Override
    public final byte[] nextBytes(int size) {
        // A negative size throws NegativeArraySizeException, and zero gives an empty array.
        byte[] bytes = new byte[size];
        return nextBytes(bytes);
    }

    @Override
    public final byte[] nextBytes(byte[] bytes) {
        SecureRandom random = getSecureRandom();
        random.nextBytes(bytes);
        return bytes;
    }

    // Override!:
    @Override
    public byte[] nextBytesWithoutSeeding(int size) {
        // The fallback sends nonce and IV requests to the key source. Subclasses that want a
        // separate IV source override this.
        return nextBytes(size);
    }

    /**
     * Returns a random number of numBits bits, written in the given radix.
     */
    @Override
    public final String token(int numBits, int radix) {
        // bits to bytes
        int numBytes = (int) ((numBits + 7l) / 8l);

        // Every numBits of zero or below gives numBytes of zero or below, so it fails here with
        // IllegalStateException.
        Preconditions.checkState(numBytes > 0, "Num bytes has to be greater than zero");

        byte[] randomBits = new byte[numBytes];
        SECURE_RANDOM_FOR_TOKENS_NONCE_IV.get().nextBytes(randomBits);

        // Ranges from 0 to 7. For numBits 20 it is 24 - 20 = 4, the mask is (1 << 4) - 1 = 0x0F,
        // and only the low 4 bits of byte 0 survive. When the value is 0 the mask is 0xFF and the
        // byte is kept whole.
        int excessBits = 8 * numBytes - numBits;
        // clear the bits beyond numBits in the leading byte
        randomBits[0] = (byte) (randomBits[0] & ((1 << (8 - excessBits)) - 1));

        // Signum 1 keeps the value non-negative. Leading zeros are dropped, so the string can be
        // shorter than the full width, and an out-of-range radix falls back to 10.
        return new BigInteger(1, randomBits).toString(radix);
    }

    protected static byte[] personalizationString() {
        // A new VMID on each call, encoded as UTF-8 bytes.
        return new VMID().toString().getBytes(StandardCharsets.UTF_8);
    }
}
