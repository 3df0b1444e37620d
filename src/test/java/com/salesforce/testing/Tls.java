package com.salesforce.testing;

import com.salesforce.sds.pki.internal.ca.CAChain;
import com.salesforce.sds.pki.utils.CAUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test helper: certificate and key PEM files from a CAChain, and TLS handshakes on loopback.
 */
public final class Tls {

    private Tls() {
    }

    /**
     * Writes keys/NAME.pem and then certificates/NAME.pem (leaf, int2, int1) for a new peer
     * entry of CN cn, as a certificate service would drop them into a monitored directory.
     */
    public static void writePair(CAChain ca, Path dir, String name, String cn) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        ca.updatePeerInKeystore(store, "entry", "pw", cn, null, "127.0.0.1", new String[] { "localhost" }, null, null);
        Files.createDirectories(dir.resolve("keys"));
        Files.createDirectories(dir.resolve("certificates"));
        Files.write(dir.resolve("keys").resolve(name + ".pem"),
                CAUtils.toString((PrivateKey) store.getKey("entry", "pw".toCharArray())).getBytes());
        Files.write(dir.resolve("certificates").resolve(name + ".pem"),
                CAUtils.toString(store.getCertificateChain("entry")).getBytes());
    }

    public static Path writeRoot(CAChain ca, String rootName, Path file) throws Exception {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, CAUtils.toString(new Certificate[] { ca.getKeyStore().getCertificate(rootName) }));
    }

    /**
     * Makes the CA's certificates the JVM's default trust, for clients built without an SSL
     * context.
     */
    public static void trustByDefault(CAChain ca, Path dir) throws Exception {
        Path trustStore = dir.resolve("default-trust.p12");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        ca.updateExternalKeystore(trust);
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /**
     * A SunJSSE context with the key entries of keys (may be null) trusting the certificates of
     * trust.
     */
    public static SSLContext context(KeyStore keys, String password, KeyStore trust) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(keys, password == null ? null : password.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    /**
     * Handshakes on loopback; returns the CN the server presented and the CN of the client
     * certificate the server received (null when the client sent none).
     */
    public static String[] handshake(SSLServerSocketFactory serverFactory, SSLSocketFactory clientFactory) throws Exception {
        try (SSLServerSocket server = (SSLServerSocket) serverFactory.createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setWantClientAuth(true);
            CompletableFuture<String> clientSeen = CompletableFuture.supplyAsync(() -> {
                try (SSLSocket socket = (SSLSocket) server.accept(); InputStream in = socket.getInputStream()) {
                    in.read();
                    return subject(socket.getSession().getPeerCertificates());
                } catch (SSLPeerUnverifiedException e) {
                    return null;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            try (SSLSocket client = (SSLSocket) clientFactory.createSocket(server.getInetAddress(), server.getLocalPort())) {
                client.startHandshake();
                client.getOutputStream().write(1);
                client.getOutputStream().flush();
                String serverSubject = subject(client.getSession().getPeerCertificates());
                return new String[] { serverSubject, clientSeen.get(10, TimeUnit.SECONDS) };
            }
        }
    }

    private static String subject(Certificate[] chain) {
        return ((X509Certificate) chain[0]).getSubjectX500Principal().getName();
    }
}
