package sfdc.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.salesforce.common.utils.StringHelper;
import com.salesforce.sds.pki.internal.ca.CAChain;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class SfdcApprovedSecurityProvidersTest {

    static long registered(String name) {
        return Arrays.stream(Security.getProviders()).filter(p -> p.getName().equals(name)).count();
    }

    @Test
    void constantsRegisterTheirProvidersOnceAndAreFoundByExactName() {
        for (SfdcApprovedSecurityProviders constant : SfdcApprovedSecurityProviders.values()) {
            if (constant != SfdcApprovedSecurityProviders.SAFENET) {
                assertSame(constant, SfdcApprovedSecurityProviders.fromProviderName(constant.getProvider().getName()));
            }
        }
        for (String name : new String[] { "SC", "BCFIPS", "BCJSSE", SfdcApprovedSecurityProviders.SPONGY_CASTLE.tlsProvider().getName() }) {
            assertEquals(1, registered(name), name);
        }
        assertSame(SfdcApprovedSecurityProviders.SAFENET, SfdcApprovedSecurityProviders.fromProviderName("LunaProvider"));
        assertThrows(IllegalStateException.class, () -> SfdcApprovedSecurityProviders.fromProviderName("sc"));
        assertThrows(IllegalStateException.class, () -> SfdcApprovedSecurityProviders.fromProviderName(null));
        // no Luna HSM provider is installed in this JVM
        assertThrows(IllegalStateException.class, SfdcApprovedSecurityProviders.SAFENET::getProvider);
    }

    @ParameterizedTest
    @EnumSource(value = SfdcApprovedSecurityProviders.class, names = { "SPONGY_CASTLE", "BOUNCY_CASTLE_FIPS" })
    void digestsAreTheKnownOnes(SfdcApprovedSecurityProviders constant) {
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                StringHelper.byteArrayToHexString(constant.sha256().digest(abc)));
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f",
                StringHelper.byteArrayToHexString(constant.sha512().digest(abc)));
        assertEquals(constant.getProvider(), constant.sha256().getProvider());
    }

    @ParameterizedTest
    @EnumSource(value = SfdcApprovedSecurityProviders.class, names = { "SPONGY_CASTLE", "BOUNCY_CASTLE_FIPS", "SUNJCE" })
    void tlsObjectsComeFromTheTlsProvider(SfdcApprovedSecurityProviders constant) throws Exception {
        CAChain ca = new CAChain("root");
        ca.updateServer("server", "pw", "localhost");
        KeyStore keystore = ca.getKeyStore();
        Provider tls = constant.tlsProvider();

        SSLContext context = constant.sslContext();
        assertEquals("TLSv1.2", context.getProtocol());
        assertSame(tls, context.getProvider());
        KeyManagerFactory kmf = constant.keyManagerFactory();
        kmf.init(keystore, "pw".toCharArray());
        TrustManagerFactory tmf = constant.trustManagerFactory();
        tmf.init(keystore);
        assertSame(tls, kmf.getProvider());
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), constant.secureRandom().getSecureRandom());
        assertTrue(context.getSocketFactory().getSupportedCipherSuites().length > 0);
    }
}
