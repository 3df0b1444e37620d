/*
 * Checks that the static and dynamic certificate stores of both security packages build SSL
 * contexts whose client certificate reaches a test server, that their trust stores hold the one
 * root, and that read failures surface as exception codes. One CA chain and one server context are
 * made once before all tests and shared by every test. Each test writes PEM files for a client
 * signed by that CA into a temporary directory and points store properties at them. It then runs a
 * TLS handshake against the shared server. The static test moves a file between building a
 * provider and asking it for a context, so it sees when the files are read.
 */
package com.salesforce.monitoring.common.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.salesforce.common.utils.CustomException;
import com.salesforce.sds.pki.internal.ca.CAChain;
import com.salesforce.testing.Tls;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The static and dynamic cert stores of both packages, common.security and
 * monitoring.common.security.
 */
class CertStoresTest {

    /**
     * Shared by all tests: it signs every client pair and server key written below, and its key
     * store holds the root certificate that both sides trust.
     */
    private static CAChain ca;
    private static SSLContext server;

    @BeforeAll
    static void createCa() throws Exception {
        ca = new CAChain("root");
        KeyStore serverKeys = KeyStore.getInstance("PKCS12");
        // Loading with a null stream and password gives an empty PKCS12 store that can take the
        // server entry; an unloaded KeyStore refuses updates.
        serverKeys.load(null, null);
        ca.updateServerInKeystore(serverKeys, "server", "pw", "server");
        // The server context trusts the CA's key store, so it accepts any client certificate this
        // CA signed.
        server = Tls.context(serverKeys, "pw", ca.getKeyStore());
    }

    /**
     * The CN of the client certificate that a server asking for one received from the context.
     */
    static String clientCertificate(Callable<SSLContext> client) throws Exception {
        // Index 1 of the array Tls.handshake returns is compared below as strings like
        // "CN=static-client"; client.call() builds the client context only now, so a store that
        // cannot read its files throws from here.
        return Tls.handshake(server.getServerSocketFactory(), client.call().getSocketFactory())[1];
    }

    /**
     * Each security package throws its own CustomException, and the instanceof check picks the
     * matching cast to read the code, e.g. 50001 for a missing key file; any other
     * RuntimeException ends in a ClassCastException.
     */
    static Integer errorCode(Callable<?> call) {
        RuntimeException e = assertThrows(RuntimeException.class, call::call);
        return e instanceof CustomException ? ((CustomException) e).getExceptionCode()
                : ((com.salesforce.common.security.CustomException) e).getExceptionCode();
    }

    @Test
    void staticStoreFromCertificateAndKeyPemFiles(@TempDir Path dir) throws Exception {
        // Writes certificates/client.pem and keys/client.pem under dir for subject
        // CN=static-client; the paths below are resolved to match.
        Tls.writePair(ca, dir, "client", "static-client");
        Path root = Tls.writeRoot(ca, "root", dir.resolve("ca.pem"));
        String cert = dir.resolve("certificates/client.pem").toString();
        Path key = dir.resolve("keys/client.pem");

        StaticStoreProperties props = new StaticStoreProperties();
        props.setKeyStorePath(cert);
        props.setPrivateKeyPath(key.toString());
        props.setTrustStorePath(root.toString());
        StaticStoreProvider store = new StaticStoreProvider(props);
        assertEquals("CN=static-client", clientCertificate(store::getSslContext));
        // The first alias of the loaded trust store holds the same certificate as the CA's root
        // entry.
        assertEquals(ca.getKeyStore().getCertificate("root"), store.getTrustStore().getCertificate(store.getTrustStore().aliases().nextElement()));

        com.salesforce.common.security.StaticStoreProperties commonProps = new com.salesforce.common.security.StaticStoreProperties();
        commonProps.setKeyStorePath(cert);
        commonProps.setPrivateKeyPath(key.toString());
        commonProps.setTrustStorePath(root.toString());
        com.salesforce.common.security.StaticStoreProvider commonStore = new com.salesforce.common.security.StaticStoreProvider(commonProps);
        assertEquals("CN=static-client", clientCertificate(commonStore::getSslContext));
        // The common provider is checked by count instead: one root file gives one trusted entry.
        assertEquals(1, commonStore.getTrustStore().size());

        // a missing file fails with 50001; the next call reads the files again
        Path moved = Files.move(key, dir.resolve("key.pem"));
        // Built after the key is gone, so construction does not read the files and the failure
        // only shows on getSslContext.
        StaticStoreProvider late = new StaticStoreProvider(props);
        com.salesforce.common.security.StaticStoreProvider commonLate = new com.salesforce.common.security.StaticStoreProvider(commonProps);
        assertEquals(50001, errorCode(late::getSslContext));
        assertEquals(50001, errorCode(commonLate::getSslContext));
        Files.move(moved, key);
        // The same instances that just threw 50001 now succeed, so the failed attempt left nothing
        // behind that blocks a later call.
        assertEquals("CN=static-client", clientCertificate(late::getSslContext));
        assertEquals("CN=static-client", clientCertificate(commonLate::getSslContext));
    }

    @Test
    void dynamicStoreFromTheMonitoredAndCaDirectories(@TempDir Path dir) throws Exception {
        // The ca directory holds only root.pem, which is why the trust store size below is 1.
        Tls.writePair(ca, dir.resolve("monitored"), "client", "dynamic-client");
        Tls.writeRoot(ca, "root", dir.resolve("ca").resolve("root.pem"));

        DynamicStoreProperties dynamicProps = new DynamicStoreProperties();
        dynamicProps.setMonitoredDirectory(dir.resolve("monitored").toString());
        dynamicProps.setCaDirectory(dir.resolve("ca").toString());
        SecurityProperties securityProps = new SecurityProperties();
        securityProps.setDynamicProps(dynamicProps);
        // The monitoring package's SecurityProperties is also given an empty static section; the
        // common package's below is built without one.
        securityProps.setStaticProps(new StaticStoreProperties());
        ICertProvider store = new SecurityConfiguration(securityProps).getDynamicStoreProvider();
        assertEquals("CN=dynamic-client", clientCertificate(store::getSslContext));
        assertEquals(1, store.getTrustStore().size());

        com.salesforce.common.security.DynamicStoreProperties commonDynamic = new com.salesforce.common.security.DynamicStoreProperties();
        commonDynamic.setMonitoredDirectory(dir.resolve("monitored").toString());
        commonDynamic.setCaDirectory(dir.resolve("ca").toString());
        com.salesforce.common.security.SecurityProperties commonProps = new com.salesforce.common.security.SecurityProperties();
        commonProps.setDynamicProps(commonDynamic);
        com.salesforce.common.security.ICertStore commonStore =
                new com.salesforce.common.security.SecurityConfiguration(commonProps).getDynamicStoreProvider();
        assertEquals("CN=dynamic-client", clientCertificate(commonStore::getSslContext));

        // a monitored "directory" that is a file cannot be read
        Path file = Files.writeString(dir.resolve("not-a-directory"), "");
        dynamicProps.setMonitoredDirectory(file.toString());
        commonDynamic.setMonitoredDirectory(file.toString());
        // Fresh providers are built from the changed properties; building them succeeds, and only
        // getSslContext throws code 50002.
        assertEquals(50002, errorCode(new DynamicStoreProvider(dynamicProps)::getSslContext));
        assertEquals(50002, errorCode(new com.salesforce.common.security.DynamicStoreProvider(commonDynamic)::getSslContext));
    }
}
