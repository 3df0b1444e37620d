/*
 * Drives the PKIKS security provider against a live dynamic keystore. A CA root and a server pair
 * are written to disk, and a DynamicKeyStore watching them is built and handed to
 * DynamicKeystoreSSLContextSpi before an SSLContext is requested from the provider. Handshakes
 * with a plain JSSE peer, in both roles, show which certificate the context presents. A provider
 * KeyStore loaded by name exposes the same entries. After the pair on disk is rewritten, the test
 * waits until the existing context and the keystore view both report the new certificate. It
 * finishes with the failure paths for a context with no handover and an unknown keystore name.
 */
package com.salesforce.sds.keystore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.salesforce.sds.pki.internal.ca.CAChain;
import com.salesforce.testing.Tls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DynamicKeyStoreProviderTest {

    @Test
    void tlsContextAndKeyStoreFollowTheRegisteredDynamicKeyStore(@TempDir Path dir) throws Exception {
        CAChain ca = new CAChain("root");
        Tls.writeRoot(ca, "root", dir.resolve("ca").resolve("root.pem"));
        Tls.writePair(ca, dir.resolve("monitored"), "server", "first");
        DynamicKeyStore dks = new DynamicKeyStoreBuilder().withName("provider-test")
                .withMonitoredDirectory(dir.resolve("monitored").toString()).withCADirectory(dir.resolve("ca").toString())
                .withStartThread(true).build();

        // The dynamic keystore is handed to the SPI before getInstance and init. init is called
        // with no key or trust managers, so the context can only get its material from this
        // handover.
        DynamicKeystoreSSLContextSpi.dynamicKeystoreTLS.set(dks);
        SSLContext context = SSLContext.getInstance("TLS", DynamicKeyStoreProvider.PKIKS_PROVIDER_NAME);
        context.init(null, null, null);
        SSLSocketFactory socketFactory = context.getSocketFactory();

        // the other side: a plain JSSE peer with its own entry, trusting the CA
        KeyStore peerKeys = KeyStore.getInstance("PKCS12");
        peerKeys.load(null, null);
        ca.updatePeerInKeystore(peerKeys, "peer", "pw", "peer", null, null, new String[] { "localhost" }, null, null);
        SSLContext peer = Tls.context(peerKeys, "pw", ca.getKeyStore());

        // In the handshake result, index 0 is the subject of the server's certificate and index 1
        // the subject of the client's, as the assertions use them. Here the provider context is
        // the server, and below it is the client.
        assertEquals("CN=first", Tls.handshake(context.getServerSocketFactory(), peer.getSocketFactory())[0]);
        assertEquals("CN=first", Tls.handshake(peer.getServerSocketFactory(), socketFactory)[1]);

        KeyStore view = KeyStore.getInstance(DynamicKeyStoreProvider.PKIKS_PROVIDER_NAME);
        // The provider keystore reads the registered keystore name from the load stream. The
        // password is unused here.
        view.load(new ByteArrayInputStream("provider-test".getBytes(StandardCharsets.UTF_8)), null);
        // Key pair entries keep their pair name as alias. The CA file's certificate appears under
        // its file name plus an index, "root.pem-0".
        assertTrue(Collections.list(view.aliases()).containsAll(List.of("server", "root.pem-0")));

        Tls.writePair(ca, dir.resolve("monitored"), "server", "second");
        // The watcher thread picks up the rewrite asynchronously. Polling every 200 ms for up to
        // 20 s avoids a fixed sleep that might be too short.
        long deadline = System.currentTimeMillis() + 20_000;
        // The same context object, not a new one, must start presenting the second certificate.
        while (!"CN=second".equals(Tls.handshake(context.getServerSocketFactory(), peer.getSocketFactory())[0])) {
            assertTrue(System.currentTimeMillis() < deadline, "the context was not rebuilt");
            Thread.sleep(200);
        }
        assertEquals("CN=second", Tls.handshake(peer.getServerSocketFactory(), socketFactory)[1]);
        // The view loaded earlier reflects the update without being reloaded.
        assertEquals("CN=second", ((X509Certificate) view.getCertificate("server")).getSubjectX500Principal().getName());
        dks.shutdownWatcher();

        // with no dynamic keystore handed over and no key managers, init fails
        assertThrows(KeyManagementException.class,
                () -> SSLContext.getInstance("TLS", DynamicKeyStoreProvider.PKIKS_PROVIDER_NAME).init(null, null, null));

        KeyStore unknown = KeyStore.getInstance(DynamicKeyStoreProvider.PKIKS_PROVIDER_NAME);
        // A name with no registered dynamic keystore makes load fail with an IOException.
        assertThrows(IOException.class, () -> unknown.load(new ByteArrayInputStream("nothing".getBytes(StandardCharsets.UTF_8)), null));
    }
}
