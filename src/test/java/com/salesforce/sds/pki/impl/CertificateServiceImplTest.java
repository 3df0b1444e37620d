/*
 * Tests certificate issuance by profile through RemoteSignEndpointImpl and CAImpl. A self-signed
 * RSA signing CA is created once, with its certificate and private key stored under the aliases
 * "security" and "security-private". The csr helper builds PEM certificate requests, optionally
 * with DNS subject alternative names. sign submits a request for a given profile and verifies that
 * the CA signed the result. The tests check the key usages, validity and copied names for each
 * profile, that a certificate outliving its CA is refused, and that CAChain, CAImpl and an EC CA
 * key also sign requests.
 */
package com.salesforce.sds.pki.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.salesforce.sds.pki.internal.ca.CAChain;
import com.salesforce.sds.pki.internal.ca.CAImpl;
import com.salesforce.sds.pki.internal.ca.SignRequestBean;
import com.salesforce.sds.pki.utils.BouncyIntegration;
import com.salesforce.sds.pki.utils.CAUtils;
import com.salesforce.sds.pki.utils.CertificateFileReader;

import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.ExtensionsGenerator;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemWriter;

class CertificateServiceImplTest {

    private static Provider provider;
    private static KeyPair caKeys;
    private static X509Certificate caCert;
    private static RemoteSignEndpointImpl endpoint;

    @BeforeAll
    static void signingCa() throws Exception {
        provider = BouncyIntegration.getSfdcApprovedProviderForCrypto().getProvider();
        caKeys = CAUtils.generateRSAKeyPair(2048);
        // ten years
        caCert = new CAImpl(provider).generateV3SelfSignedRoot(caKeys, "Signing CA", 1);
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        keystore.load(null, null);
        keystore.setCertificateEntry("security", caCert);
        keystore.setKeyEntry("security-private", caKeys.getPrivate(), "pw".toCharArray(), new Certificate[] { caCert });
        // The endpoint gets the keystore and its key password; requests choose the CA by the
        // "security" alias.
        endpoint = new RemoteSignEndpointImpl(provider, keystore, "pw".toCharArray());
    }

    /**
     * Builds a PEM CSR for subject with a fresh 2048-bit RSA key. The DNS names, if any, go into a
     * PKCS#9 extension request as a non-critical subjectAlternativeName.
     */
    static String csr(String subject, String... dnsNames) throws Exception {
        KeyPair keys = CAUtils.generateRSAKeyPair(2048);
        JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(new X500Principal(subject), keys.getPublic());
        // With no DNS names the extension request is omitted entirely, so the issued certificate
        // has no SAN unless the profile adds one.
        if (dnsNames.length > 0) {
            GeneralName[] names = new GeneralName[dnsNames.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = new GeneralName(GeneralName.dNSName, dnsNames[i]);
            }
            ExtensionsGenerator extensions = new ExtensionsGenerator();
            extensions.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
        }
        byte[] encoded = builder.build(new JcaContentSignerBuilder("SHA256WithRSA").setProvider(provider).build(keys.getPrivate())).getEncoded();
        StringWriter out = new StringWriter();
        try (PemWriter writer = new PemWriter(out)) {
            writer.writeObject(new PemObject("CERTIFICATE REQUEST", encoded));
        }
        return out.toString();
    }

    static X509Certificate sign(String profile, String csr) throws Exception {
        // The fourth field names the issuing CA alias. Only the first certificate of the returned
        // PEM is kept.
        String pem = endpoint.sign(new SignRequestBean(csr, null, profile, "security")).result.certificate;
        X509Certificate cert = CertificateFileReader.readFromString(pem)[0];
        // verify throws if the certificate was not signed by the CA key, which fails the test.
        cert.verify(caCert.getPublicKey());
        return cert;
    }

    /**
     * Whole hours left on cert, rounded up by adding one minute before the integer division. For
     * example, a 168 h certificate checked 5 s after issue has 168 h − 5 s left; adding 60 s gives
     * 168 h + 55 s, which divides to 168, whereas without the extra minute it would give 167.
     */
    static long validityHours(X509Certificate cert) {
        return (cert.getNotAfter().getTime() - System.currentTimeMillis() + 60_000) / 3_600_000;
    }

    @Test
    void profilePicksUsagesAndValidityAndTheSansAreCopied() throws Exception {
        X509Certificate client = sign("client", csr("CN=client1,OU=reader", "a.example", "b.example"));
        assertEquals("CN=client1,OU=reader", client.getSubjectX500Principal().getName());
        assertEquals(caCert.getSubjectX500Principal(), client.getIssuerX500Principal());
        // The client profile yields exactly these two extended key usages, in this order.
        assertEquals(List.of("1.3.6.1.5.5.7.3.2", "1.3.6.1.5.5.7.3.7"), client.getExtendedKeyUsage());
        assertEquals(24 * 7, validityHours(client));
        // -1 from getBasicConstraints means the certificate is not a CA.
        assertEquals(-1, client.getBasicConstraints());
        // The CSR's DNS names are copied in order. Type 2 is dNSName in the JDK's SAN encoding.
        assertEquals(List.of(List.of(2, "a.example"), List.of(2, "b.example")), List.copyOf(client.getSubjectAlternativeNames()));

        X509Certificate subCa = sign("ca", csr("CN=sub ca"));
        // 0 means a CA whose path length is 0, so it may sign only end-entity certificates.
        assertEquals(0, subCa.getBasicConstraints());
        // Bits 5 and 6 of the JDK key usage array are keyCertSign and cRLSign.
        assertTrue(subCa.getKeyUsage()[5] && subCa.getKeyUsage()[6]);
        assertEquals(null, subCa.getExtendedKeyUsage());
        assertEquals(null, subCa.getSubjectAlternativeNames());

        X509Certificate peer = sign("peer", csr("CN=peer"));
        assertEquals(4, peer.getExtendedKeyUsage().size());

        X509Certificate server = sign("server", csr("CN=server"));
        assertEquals(List.of("1.3.6.1.5.5.7.3.1", "1.3.6.1.5.5.7.3.5"), server.getExtendedKeyUsage());
        assertEquals(24 * 7, validityHours(server));
    }

    @Test
    void certificateOutlivingItsCaIsRefused() throws Exception {
        // server_vip certificates last a year, this CA 30 days
        X509Certificate shortCa = new CAImpl(provider).generateV3Certificate(caKeys, caKeys.getPrivate(), caKeys.getPublic(),
                new X500Name("CN=Short CA"), "Short CA", null, null, null, KeyUsage.keyCertSign | KeyUsage.cRLSign, null, 1, 30L * 24 * 3_600_000);
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new CAImpl(provider).generateV3Certificate(csr("CN=vip"), caKeys.getPrivate(), shortCa, "server_vip"));
        // The refusal surfaces as a RuntimeException wrapping the GeneralSecurityException that
        // carries the expiry message.
        assertTrue(e.getCause() instanceof GeneralSecurityException);
        assertTrue(e.getCause().getMessage().contains("(profile 'server_vip') would be issued with an expiry date"),
                e.getCause().getMessage());
    }

    @Test
    void caChainAndCaImplSignCsrsThroughTheService() throws Exception {
        CAChain chain = new CAChain("root");
        X509Certificate[] certs = chain.generateClientCertificate(csr("CN=from-csr", "c.example"));
        // The chain is leaf, int2 and int1 in that order; the root is not included.
        assertEquals(3, certs.length);
        assertEquals("CN=from-csr", certs[0].getSubjectX500Principal().getName());
        assertEquals(chain.getKeyStore().getCertificate("int2"), certs[1]);
        assertEquals(chain.getKeyStore().getCertificate("int1"), certs[2]);
        // The leaf is signed directly by int2, the intermediate returned right after it.
        certs[0].verify(certs[1].getPublicKey());

        // The CAImpl overload signs a PEM CSR directly with a given CA key and certificate under a
        // profile, here "peer".
        X509Certificate direct = new CAImpl(provider).generateV3Certificate(csr("CN=direct"), caKeys.getPrivate(), caCert, "peer");
        direct.verify(caCert.getPublicKey());
        assertEquals("CN=direct", direct.getSubjectX500Principal().getName());

        // an EC CA key signs with ECDSA
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        // A 256-bit EC key; the CA must choose an ECDSA signature for it, since an RSA algorithm
        // would not work with this key.
        ec.initialize(256);
        KeyPair ecKeys = ec.generateKeyPair();
        X509Certificate ecCa = new CAImpl(provider).generateV3SelfSignedRoot(ecKeys, "EC CA", 0);
        new CAImpl(provider).generateV3Certificate(csr("CN=ec-signed"), ecKeys.getPrivate(), ecCa, "client").verify(ecCa.getPublicKey());
    }
}
