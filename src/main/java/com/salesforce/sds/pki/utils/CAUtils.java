/*
 * Generates RSA key pairs and renders private keys and certificate chains as PEM text in memory.
 * Loading the class first triggers BouncyIntegration's static setup, so providers are registered
 * before any lookup here.
 */
package com.salesforce.sds.pki.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import org.spongycastle.openssl.PKCS8Generator;
import org.spongycastle.openssl.jcajce.JcaPKCS8Generator;
import org.spongycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemWriter;

public class CAUtils {

    /*
    Just use this to force a static block iff needed.
     */
    public static void init() {
    }
    
    static {
        // Runs BouncyIntegration's static block, which registers the providers and sets the FIPS
        // flag default.
        BouncyIntegration.init();
    }
    
    public static KeyPair generateRSAKeyPair(final int keyLength) throws Exception {
        // Generate the RSA key pair.
        final KeyPairGenerator kpGen = KeyPairGenerator.getInstance("RSA",
                BouncyIntegration.getSfdcApprovedProviderForCrypto().getProvider()); 
        // The generator comes from the crypto provider, while the SecureRandom follows the TLS
        // selection; keyLength, for example 2048, is the modulus size in bits.
        kpGen.initialize(keyLength, BouncyIntegration.getSecureRandom());
        return kpGen.generateKeyPair();
    }
    
    public static String toString(final PrivateKey privateKey) throws IOException, OperatorCreationException {
        final JceOpenSSLPKCS8EncryptorBuilder builder = new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.PBE_SHA1_3DES);
        builder.setIterationCount(10000);
        builder.setPasssword("password".toCharArray());
        final PKCS8Generator pkcs8Generator = new JcaPKCS8Generator(privateKey, null);

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Closing the writer flushes its buffered text into baos; reading baos before the close
        // could return incomplete PEM.
        try (final PemWriter pw = new PemWriter(new OutputStreamWriter(baos))) {
            pw.writeObject(pkcs8Generator);
        }
        return baos.toString();
    }

    /**
     * Writes one CERTIFICATE block per entry in array order; an empty array yields an empty
     * string.
     */
    public static String toString(final Certificate[] certificateChain) throws IOException, CertificateEncodingException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (final Certificate certificate : certificateChain) {
            final PemObject pemObject = new PemObject("CERTIFICATE", certificate.getEncoded());
            // Each writer also closes baos, but closing a ByteArrayOutputStream has no effect, so
            // the next certificate still appends.
            try (final PemWriter pw = new PemWriter(new OutputStreamWriter(baos))) {
                pw.writeObject(pemObject);
            }
        }
        return baos.toString();
    }



}
