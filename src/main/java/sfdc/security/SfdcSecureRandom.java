package sfdc.security;

import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Source of random keys, nonces, IVs and tokens. Implementations keep their SecureRandom
 * instances per thread.
 */
public interface SfdcSecureRandom {

    /**
     * 16 bytes is 128 bits; 32 bytes is 256 bits.
     */
    short ONE_TWENTY_EIGHT_BITS_IN_BYTES = 16;

    short TWO_FIFTY_SIX_BITS_IN_BYTES = 32;

    /**
     * Source for keys, nextInt, nextLong and nextBytes.
     */
    SecureRandom getSecureRandom();

    /**
     * Source for IVs and nonces; may be the same instance as getSecureRandom().
     */
    SecureRandom ivOrNonce();

    SecretKey aes256BitKey();

    SecretKey aes128BitKey();

    SecretKey aes192BitKey();

    SecretKey hmac256BitKey();

    SecretKey hmac128BitKey();

    byte[] nonce128Bit();

    byte[] nonce256Bit();

    byte[] aad(); // TODO figure out length, currently 96 bits

    GCMParameterSpec gcmSpec();

    IvParameterSpec iv();

    Long nextLong();

    int nextInt();

    int nextInt(int n);

    byte[] next128Bits();

    byte[] next256Bits();

    byte[] nextBytes(int size);

    byte[] nextBytes(byte[] bytes);

    /**
     * Implementations may take these bytes from a different generator than nextBytes.
     */
    byte[] nextBytesWithoutSeeding(int size);

    /**
     * Uses neither getSecureRandom() nor ivOrNonce().
     */
    String token(int numBits, int radix);
}
