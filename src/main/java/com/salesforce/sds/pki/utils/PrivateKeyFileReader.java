/*
 * Loads an RSA private key from PEM text, read from a file as UTF-8 or passed in as a string.
 * Every public entry point funnels into the three-argument readFromString, which first tries the
 * text as it is and, if that throws, runs it through the supplied unwrapper and tries once more.
 * When no provider is given, or a null one is given to the file variant, the provider registered
 * under "SC" is looked up from Security.
 */
package com.salesforce.sds.pki.utils;

import com.salesforce.sds.pki.KeyUnwrapper;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;

import org.spongycastle.util.io.pem.PemReader;

/**
 * Reads an RSA {@link PrivateKey} from a PEM file or string, unwrapping
 * it first if it cannot be read directly.
 */
public class PrivateKeyFileReader {

    public static PrivateKey readFromFile(String filePath, KeyUnwrapper unwrapper) throws Exception {
        String privKeyPEM = new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
        return readFromString(privKeyPEM, unwrapper, Security.getProvider("SC"));
    }

    public static PrivateKey readFromFile(String filePath, KeyUnwrapper unwrapper, Provider provider) throws Exception {
        String privKeyPEM = new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
        return readFromString(privKeyPEM, unwrapper, provider != null ? provider : Security.getProvider("SC"));
    }

    public static PrivateKey readFromString(String privKeyPEM, KeyUnwrapper unwrapper) throws Exception {
        return readFromString(privKeyPEM, unwrapper, Security.getProvider("SC"));
    }

    public static PrivateKey readFromString(String privKeyPEM, KeyUnwrapper unwrapper, Provider provider) throws Exception {
        // Null or empty input fails at once with IllegalStateException, before any parsing or
        // unwrapping is attempted.
        if (privKeyPEM == null || privKeyPEM.length() == 0) {
            throw new IllegalStateException("Private key pem cannot be null or zero length");
        }

        try {
            return _readFromString(privKeyPEM, provider);
        } catch (Exception ex) {
            // Any failure of the direct read triggers a single retry on the unwrapped text; an
            // exception from that retry propagates in place of the original.
            if (unwrapper != null) {
                return _readFromString(unwrapper.unwrap(privKeyPEM), provider);
            } else {
                throw ex;
            }
        }
    }

    private static PrivateKey _readFromString(String privKeyPEM, Provider provider) throws Exception {
        // Only the first PEM object is read, and its body must be a PKCS#8 encoding of an RSA key;
        // try-with-resources closes the reader.
        try (PemReader reader = new PemReader(new StringReader(privKeyPEM))) {
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(reader.readPemObject().getContent());
            KeyFactory factory = KeyFactory.getInstance("RSA", provider);
            return factory.generatePrivate(spec);
        }
    }
}
