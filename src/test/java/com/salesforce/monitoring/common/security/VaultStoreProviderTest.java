/*
 * Checks that VaultStoreProvider logs in to a local vault server with a client certificate and
 * reads a key's values. It does so both from certificate directories and from an SSL context
 * handed in, and unknown keys or missing client certificates end in ServiceUnavailableException.
 * VaultStoreProvider.PORT is a static field the test points at the server's port before any call,
 * so the setting carries over to every later use in the same JVM.
 */
package com.salesforce.monitoring.common.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.salesforce.sds.pki.internal.ca.CAChain;
import com.salesforce.testing.Tls;

import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;

import javax.naming.ServiceUnavailableException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vault.VaultStandIn;

class VaultStoreProviderTest {

    @Test
    void keyValuesAreReadAfterACertificateLogin(@TempDir Path dir) throws Exception {
        // the CA is trusted only through the SSL contexts handed in, for the login and the read
        CAChain ca = new CAChain("root");
        Tls.writePair(ca, dir.resolve("monitored"), "client", "tracer");
        Tls.writeRoot(ca, "root", dir.resolve("ca").resolve("root.pem"));
        DynamicStoreProperties props = new DynamicStoreProperties();
        props.setMonitoredDirectory(dir.resolve("monitored").toString());
        props.setCaDirectory(dir.resolve("ca").toString());

        // The server is built from the same CA and is closed by try-with-resources even when an
        // assertion fails.
        try (VaultStandIn vault = new VaultStandIn(ca)) {
            vault.put("service-a", Map.of("user", "tracer", "retries", 5));
            VaultStoreProvider.PORT = vault.port();

            // The integer 5 stored under retries comes back as the Double 5.0, so the expected map
            // uses 5.0.
            assertEquals(Map.of("user", "tracer", "retries", 5.0),
                    VaultStoreProvider.getKeyValuesFromVault("localhost", "service-a", props));

            KeyStore clientKeys = KeyStore.getInstance("PKCS12");
            clientKeys.load(null, null);
            // Builds a client key store for CN=tracer in memory, matching the pair on disk, to
            // test the overload that takes a ready SSLContext.
            ca.updateClientInKeystore(clientKeys, "client", "pw", "tracer", null, null);
            assertEquals(Map.of("user", "tracer", "retries", 5.0), VaultStoreProvider.getKeyValuesFromVault(
                    "localhost", "service-a", Tls.context(clientKeys, "pw", ca.getKeyStore())));

            assertThrows(ServiceUnavailableException.class,
                    () -> VaultStoreProvider.getKeyValuesFromVault("localhost", "unknown", props));
            // without a client certificate the login is refused
            assertThrows(ServiceUnavailableException.class, () -> VaultStoreProvider.getKeyValuesFromVault(
                    "localhost", "service-a", Tls.context(null, null, ca.getKeyStore())));
            // A direct get on the read path for tracer/service-a, with the value "wrong" and a
            // context that has no client certificate, fails the same way.
            assertThrows(ServiceUnavailableException.class, () -> VaultStoreProvider.get(
                    "https://localhost:" + vault.port() + "/v1/kv/data/tracer/service-a", "wrong", Tls.context(null, null, ca.getKeyStore())));
        }
    }
}
