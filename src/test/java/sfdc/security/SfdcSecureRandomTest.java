package sfdc.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import hsm.LunaProviderStandIn;

class SfdcSecureRandomTest {

    @BeforeAll
    static void installHsmStandIn() {
        Security.addProvider(new LunaProviderStandIn());
    }

    @ParameterizedTest
    @EnumSource(value = SfdcApprovedSecurityProviders.class, names = { "SPONGY_CASTLE", "BOUNCY_CASTLE_FIPS", "SUNJCE", "SAFENET" })
    void sourceGivesKeysNoncesAndTokens(SfdcApprovedSecurityProviders constant) throws Exception {
        SfdcSecureRandom random = constant.secureRandom();

        assertKey(random.aes128BitKey(), "AES", 16);
        assertKey(random.aes192BitKey(), "AES", 24);
        assertKey(random.aes256BitKey(), "AES", 32);
        assertKey(random.hmac128BitKey(), "RAW", 16);
        assertKey(random.hmac256BitKey(), "RAW", 32);
        assertEquals(16, random.nonce128Bit().length);
        assertEquals(32, random.nonce256Bit().length);
        assertEquals(12, random.aad().length);
        assertEquals(16, random.iv().getIV().length);
        assertEquals(7, random.nextBytes(7).length);

        SecretKey key = random.aes256BitKey();
        GCMParameterSpec spec = random.gcmSpec();
        byte[] aad = random.aad();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, spec);
        cipher.updateAAD(aad);
        byte[] sealed = cipher.doFinal("secret".getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.DECRYPT_MODE, key, spec);
        cipher.updateAAD(aad);
        assertArrayEquals("secret".getBytes(StandardCharsets.UTF_8), cipher.doFinal(sealed));

        for (int i = 0; i < 50; i++) {
            int n = random.nextInt(7);
            assertTrue(n >= 0 && n < 7);
            assertTrue(new BigInteger(random.token(10, 16), 16).bitLength() <= 10);
            assertTrue(new BigInteger(random.token(64, 36), 36).bitLength() <= 64);
        }
        assertThrows(IllegalStateException.class, () -> random.token(0, 10));
        assertThrows(IllegalStateException.class, () -> random.token(-8, 10));
    }

    static void assertKey(SecretKey key, String algorithm, int bytes) {
        assertEquals(algorithm, key.getAlgorithm());
        assertEquals(bytes, key.getEncoded().length);
    }
}
