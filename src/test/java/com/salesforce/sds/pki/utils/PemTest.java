package com.salesforce.sds.pki.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.salesforce.sds.pki.KeyUnwrapper;
import com.salesforce.sds.pki.internal.ca.CAChain;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PemTest {

    @Test
    void keyAndChainRoundTrip(@TempDir Path dir) throws Exception {
        KeyPair keys = CAUtils.generateRSAKeyPair(2048);
        String keyPem = CAUtils.toString(keys.getPrivate());
        assertTrue(keyPem.startsWith("-----BEGIN PRIVATE KEY-----"), keyPem);
        Path keyFile = Files.writeString(dir.resolve("key.pem"), keyPem);
        PrivateKey read = PrivateKeyFileReader.readFromFile(keyFile.toString(), null);
        assertEquals(((RSAPrivateKey) keys.getPrivate()).getPrivateExponent(), ((RSAPrivateKey) read).getPrivateExponent());

        CAChain ca = new CAChain("root");
        X509Certificate[] chain = ca.generateClientCertificate("client", "role", null, null, null).getRight();
        String chainPem = CAUtils.toString(chain);
        assertEquals(3, chainPem.split("-----BEGIN CERTIFICATE-----").length - 1);
        assertArrayEquals(chain, CertificateFileReader.readFromString(chainPem));
        Path chainFile = Files.writeString(dir.resolve("chain.pem"), chainPem);
        assertArrayEquals(chain, CertificateFileReader.readFromFile(chainFile.toString()));
    }

    @Test
    void unwrapperIsOnlyUsedWhenTheKeyCannotBeReadDirectly() throws Exception {
        String keyPem = CAUtils.toString(CAUtils.generateRSAKeyPair(2048).getPrivate());
        AtomicInteger unwraps = new AtomicInteger();
        KeyUnwrapper base64 = wrapped -> {
            unwraps.incrementAndGet();
            return new String(Base64.getDecoder().decode(wrapped), StandardCharsets.UTF_8);
        };

        PrivateKey direct = PrivateKeyFileReader.readFromString(keyPem, base64);
        assertEquals(0, unwraps.get());

        String wrapped = Base64.getEncoder().encodeToString(keyPem.getBytes(StandardCharsets.UTF_8));
        assertEquals(direct, PrivateKeyFileReader.readFromString(wrapped, base64));
        assertEquals(1, unwraps.get());

        assertThrows(Exception.class, () -> PrivateKeyFileReader.readFromString(wrapped, null));
        assertThrows(IllegalStateException.class, () -> PrivateKeyFileReader.readFromString("", base64));
    }
}
