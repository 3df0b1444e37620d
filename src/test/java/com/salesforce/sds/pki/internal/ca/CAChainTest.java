package com.salesforce.sds.pki.internal.ca;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CAChainTest {

    private static final String SERVER_AUTH = "1.3.6.1.5.5.7.3.1";
    private static final String CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";
    private static final String IPSEC_END_SYSTEM = "1.3.6.1.5.5.7.3.5";
    private static final String IPSEC_USER = "1.3.6.1.5.5.7.3.7";

    private static CAChain ca;
    private static X509Certificate root;

    @BeforeAll
    static void createChain() throws Exception {
        ca = new CAChain("test-root");
        root = (X509Certificate) ca.getKeyStore().getCertificate("test-root");
    }

    /**
     * Validates the chain up to the root and returns its leaf.
     */
    static X509Certificate verifiedLeaf(KeyStore keystore, String alias) throws Exception {
        X509Certificate[] chain = Arrays.stream(keystore.getCertificateChain(alias)).toArray(X509Certificate[]::new);
        PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(root, null)));
        params.setRevocationEnabled(false);
        CertPathValidator.getInstance("PKIX").validate(
                CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)), params);
        return chain[0];
    }

    static List<String> sans(X509Certificate cert, int type) throws Exception {
        List<String> values = new ArrayList<>();
        for (List<?> san : cert.getSubjectAlternativeNames()) {
            if ((Integer) san.get(0) == type) {
                values.add((String) san.get(1));
            }
        }
        return values;
    }

    @Test
    void serverClientAndPeerEntriesVerifyUpToTheRoot() throws Exception {
        ca.updateServer("server", "pw", "server.example", "web", "127.0.0.1",
                new String[] { "localhost", "server.example" }, new String[] { "spiffe://example/server" }, 3_600_000L);
        X509Certificate server = verifiedLeaf(ca.getKeyStore(), "server");
        assertEquals("OU=web,CN=server.example", server.getSubjectX500Principal().getName());
        assertEquals(List.of("127.0.0.1"), sans(server, 7));
        assertEquals(List.of("localhost", "server.example"), sans(server, 2));
        assertEquals(List.of("spiffe://example/server"), sans(server, 6));
        assertEquals(List.of(SERVER_AUTH, IPSEC_END_SYSTEM), server.getExtendedKeyUsage());
        // digitalSignature and keyEncipherment
        assertArrayEquals(new boolean[] { true, false, true, false, false, false, false, false, false },
                server.getKeyUsage());
        assertEquals(-1, server.getBasicConstraints());
        long ttl = server.getNotAfter().getTime() - System.currentTimeMillis();
        assertTrue(ttl > 3_500_000L && ttl <= 3_600_000L, "ttl " + ttl);

        // a client entry in another keystore, which also gets the CA entries
        KeyStore other = KeyStore.getInstance("PKCS12");
        other.load(null, null);
        ca.updateExternalKeystore(other);
        assertEquals(root, other.getCertificate("test-root"));
        assertTrue(other.isCertificateEntry("int1") && other.isCertificateEntry("int2"));
        ca.updateClientInKeystore(other, "client", "pw", "client1", "reader", "10.0.0.1");
        X509Certificate client = verifiedLeaf(other, "client");
        assertEquals("OU=reader,CN=client1", client.getSubjectX500Principal().getName());
        assertEquals(List.of(CLIENT_AUTH, IPSEC_USER), client.getExtendedKeyUsage());
        // digitalSignature and keyAgreement
        assertTrue(client.getKeyUsage()[0] && client.getKeyUsage()[4] && !client.getKeyUsage()[2]);

        ca.updatePeer("peer", "pw", "peer1", null, null, new String[] { "peer.example" }, null, null);
        X509Certificate peer = verifiedLeaf(ca.getKeyStore(), "peer");
        assertEquals("CN=peer1", peer.getSubjectX500Principal().getName());
        assertEquals(List.of(CLIENT_AUTH, IPSEC_USER, SERVER_AUTH, IPSEC_END_SYSTEM), peer.getExtendedKeyUsage());
        assertEquals(List.of("peer.example"), sans(peer, 2));
        assertEquals(3, ca.getKeyStore().getCertificateChain("peer").length);
        // the root outlives a leaf of the default lifetime
        assertTrue(root.getNotAfter().after(peer.getNotAfter()));
    }
}
