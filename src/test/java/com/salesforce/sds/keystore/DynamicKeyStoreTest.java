/*
 * Exercises DynamicKeyStore end to end against files in a temporary directory. One CA chain,
 * created once for the class, signs every root and pair the tests write. The first test builds a
 * named store, then checks its initial load, hot reloads, listener callbacks, the JKS file flushed
 * to disk, and what happens after its watcher is shut down while another user holds the shared
 * FileWatchService. The other two tests build stores from DynamicKeyStoreProperties: one finds its
 * CA directory beside the monitored files, and one copies the properties and adds the system
 * default trust store.
 */
package com.salesforce.sds.keystore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.salesforce.sds.pki.internal.ca.CAChain;
import com.salesforce.sds.pki.utils.FileWatchService;
import com.salesforce.testing.Tls;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DynamicKeyStoreTest {

    /**
     * Static and built in createCa, so every test and the presented helper trust the same root.
     */
    private static CAChain ca;

    @BeforeAll
    static void createCa() throws Exception {
        ca = new CAChain("root");
    }

    /**
     * Reads the subject DN of the certificate stored under alias in the store's live keystore.
     */
    static String cn(DynamicKeyStore dks, String alias) throws Exception {
        return ((X509Certificate) dks.getKeystore().getCertificate(alias)).getSubjectX500Principal().getName();
    }

    /**
     * Handshakes against server using a client with no key material that trusts only the CA. It
     * returns the subject the server presented, which is index 0 of the handshake result.
     */
    static String presented(SSLContext server) throws Exception {
        return Tls.handshake(server.getServerSocketFactory(), Tls.context(null, null, ca.getKeyStore()).getSocketFactory())[0];
    }

    @Test
    void pairsAreLoadedAtStartAndWhenDroppedIn(@TempDir Path dir) throws Exception {
        Path monitored = dir.resolve("monitored");
        Tls.writeRoot(ca, "root", dir.resolve("ca").resolve("root.pem"));
        // a long name, so the next pair makes a shorter keystore file
        Tls.writePair(ca, monitored, "server", "first-pair-with-a-longer-name");

        // runs counts the KeystoreUpdateRunner callbacks. The runner is created with the store's
        // name before the store exists.
        AtomicInteger runs = new AtomicInteger();
        new KeystoreUpdateRunner("dks-test", runs::incrementAndGet);
        Path storeFile = dir.resolve("keystore.jks");
        DynamicKeyStore dks = new DynamicKeyStoreBuilder().withName("dks-test")
                .withMonitoredDirectory(monitored.toString()).withCADirectory(dir.resolve("ca").toString())
                .withStoreFilename(storeFile.toString()).withStorepass("storepass").withKeyPassword("keypass")
                .withFlushToDisk(true).withStartThread(true).build();
        // Building with a name registers the store, and the same instance can be looked up by that
        // name.
        assertSame(dks, DynamicKeyStoreBuilder.getKeyStore("dks-test"));
        LinkedBlockingQueue<X509Certificate[]> refreshed = new LinkedBlockingQueue<>();
        // The listener receives each refreshed chain. The blocking queue lets the test wait on it
        // with a timeout.
        dks.registerListener(refreshed::add);

        assertEquals("CN=first-pair-with-a-longer-name", cn(dks, "server"));
        // The CA directory's root is loaded into the truststore under "root.pem-0", the file name
        // plus an index.
        assertEquals(ca.getKeyStore().getCertificate("root"), dks.getTruststore().getCertificate("root.pem-0"));
        SSLContext context = dks.getSSLContext();
        assertEquals("CN=first-pair-with-a-longer-name", presented(context));

        // a name that breaks the NAME.pem convention is not loaded
        Tls.writePair(ca, monitored, "bad.name", "bad");
        // A fixed wait gives the watcher time to react. An empty queue and no new alias after it
        // show the file was skipped.
        Thread.sleep(1500);
        assertTrue(refreshed.isEmpty());
        assertFalse(dks.getKeystore().containsAlias("bad"));

        Tls.writePair(ca, monitored, "server", "second");
        // Waits up to 20 s for the reload. A null return would fail on the next line with a
        // NullPointerException rather than an assertion.
        X509Certificate[] chain = refreshed.poll(20, TimeUnit.SECONDS);
        assertEquals("CN=second", chain[0].getSubjectX500Principal().getName());
        // a file rewritten in place may be notified more than once; listeners run in no fixed order
        Thread.sleep(1500);
        // At least one update callback ran. The exact count is not checked because one rewrite can
        // fire several events.
        assertTrue(runs.get() >= 1);
        // Duplicate notifications are drained so later emptiness checks start from a clean queue.
        refreshed.clear();
        assertEquals("CN=second", cn(dks, "server"));
        // The context instance is kept across the reload and now presents the new pair.
        assertSame(context, dks.getSSLContext());
        assertEquals("CN=second", presented(context));

        KeyStore flushed = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(storeFile.toFile())) {
            // The flushed file is a JKS store protected by the configured store password, and its
            // chain matches the one sent to the listener.
            flushed.load(in, "storepass".toCharArray());
        }
        assertArrayEquals(chain, flushed.getCertificateChain("server"));
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        dks.getKeystore().store(stored, "storepass".toCharArray());
        // The in-memory store, serialized with the same password, is as long as the file. Because
        // the first pair had a longer name, a stale tail left by an untruncated rewrite would make
        // the file larger.
        assertEquals(stored.size(), Files.size(storeFile));

        // another user keeps the shared file watcher open
        FileWatchService shared = FileWatchService.getNewInstance();
        dks.shutdownWatcher();
        Tls.writePair(ca, monitored, "server", "third");
        Thread.sleep(1500);
        // After shutdown, the third pair is neither delivered to listeners nor loaded; the store
        // keeps the second.
        assertTrue(refreshed.isEmpty());
        assertEquals("CN=second", cn(dks, "server"));

        // a new store watching the same directory is notified
        DynamicKeyStore again = new DynamicKeyStoreBuilder().withMonitoredDirectory(monitored.toString())
                .withStartThread(true).build();
        again.registerListener(refreshed::add);
        Tls.writePair(ca, monitored, "server", "fourth");
        assertEquals("CN=fourth", refreshed.poll(20, TimeUnit.SECONDS)[0].getSubjectX500Principal().getName());
        again.shutdownWatcher();
        // The extra handle is closed last, after both stores have shut down their watchers.
        shared.close();
    }

    @Test
    void propertiesBuildANamedStoreWithTheCaDirectoryBesideTheMonitoredOne(@TempDir Path dir) throws Exception {
        // The CA directory, named by DKS_CA_DIRNAME, is placed inside the monitored directory
        // itself.
        Tls.writeRoot(ca, "root", dir.resolve(DynamicKeyStoreProperties.DKS_CA_DIRNAME).resolve("ca.pem"));
        Tls.writePair(ca, dir, "web", "props");
        DynamicKeyStoreProperties props = new DynamicKeyStoreProperties();
        props.setName("props-test");
        // A trailing slash is added to the path. The store must still find the CA directory beside
        // the pair.
        props.setMonitoredDirectory(dir + "/");

        DynamicKeyStore dks = props.buildKeyStore();
        try {
            assertSame(dks, DynamicKeyStoreBuilder.getKeyStore("props-test"));
            // Building again from the same named properties returns the already registered
            // instance rather than a second store.
            assertSame(dks, props.buildKeyStore());
            assertEquals("CN=props", cn(dks, "web"));
            // Only the one root from the CA directory is trusted, so the system defaults are not
            // merged in by default.
            assertEquals(1, dks.getTruststore().size());
            assertEquals("CN=props", presented(dks.getSSLContext()));
        } finally {
            dks.shutdownWatcher();
        }
    }

    @Test
    void aCopyOfThePropertiesTrustsTheSystemDefaultsBesideTheCaDirectory(@TempDir Path dir) throws Exception {
        // another CA stands in for the platform's default trust
        CAChain platform = new CAChain("platform");
        // Installs the platform chain as the default trust material for this test.
        Tls.trustByDefault(platform, dir);
        Tls.writeRoot(ca, "root", dir.resolve("ca").resolve("root.pem"));
        Tls.writePair(ca, dir.resolve("monitored"), "web", "copy");
        DynamicKeyStoreProperties props = new DynamicKeyStoreProperties();
        props.setMonitoredDirectory(dir.resolve("monitored").toString());
        props.setCadir(dir.resolve("ca").toString());
        props.setUseSystemDefaultTruststore(true);

        // The copy constructor must carry over the monitored directory, the CA directory and the
        // system trust flag, since only the copy builds the store.
        DynamicKeyStore dks = new DynamicKeyStoreProperties(props).buildKeyStore();
        try {
            // a server certified by the platform's CA, which trusts the store's entry
            KeyStore serverKeys = KeyStore.getInstance("PKCS12");
            serverKeys.load(null, null);
            platform.updateServerInKeystore(serverKeys, "server", "pw", "platform-server");
            // The server trusts the CA directory's root so it will accept the store's client
            // certificate.
            ca.updateExternalKeystore(serverKeys);
            // The store, acting as client, accepts a server chained only to the platform CA, so
            // the system defaults are trusted.
            assertEquals("CN=platform-server", Tls.handshake(Tls.context(serverKeys, "pw", serverKeys).getServerSocketFactory(),
                    dks.getSSLContext().getSocketFactory())[0]);

            // a client certified by the CA directory's root
            KeyStore clientKeys = KeyStore.getInstance("PKCS12");
            clientKeys.load(null, null);
            ca.updateClientInKeystore(clientKeys, "client", "pw", "client", null, null);
            // The store, acting as server, accepts a client from the CA directory's root, so that
            // root is trusted alongside the defaults.
            assertEquals("CN=client", Tls.handshake(dks.getSSLContext().getServerSocketFactory(),
                    Tls.context(clientKeys, "pw", ca.getKeyStore()).getSocketFactory())[1]);
        } finally {
            dks.shutdownWatcher();
        }
    }
}
