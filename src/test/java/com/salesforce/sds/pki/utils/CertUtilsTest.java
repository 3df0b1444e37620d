package com.salesforce.sds.pki.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.salesforce.sds.pki.CertificateInfo;
import com.salesforce.sds.pki.internal.ca.CAChain;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertUtilsTest {

    @Test
    void subjectIsParsedIntoRoles() throws Exception {
        Map<String, List<String>> map = CertUtils.getOUMapFromSubject("CN=svc,OU=reader,OU=writer,O=Example\\, Inc.");
        assertEquals(List.of("CN", "OU", "O"), List.copyOf(map.keySet()));
        assertEquals(List.of("Example, Inc."), map.get("O"));
        assertArrayEquals(new String[] { "reader", "writer" }, CertUtils.getRolesFromOUMap(map));
        assertArrayEquals(new String[0], CertUtils.getRolesFromOUMap(CertUtils.getOUMapFromSubject("CN=svc")));
        assertEquals("svc", CertUtils.getRoleFromSubject("OU=reader,CN=svc"));
        assertNull(CertUtils.getRoleFromSubject("OU=reader"));
    }

    @Test
    void forwardedClientCertHeaderGivesTheFirstElement() throws Exception {
        CertificateInfo info = CertUtils.getCertInfoFromXFCCHeaderString(
                "By=spiffe://proxy;Hash=1f;Subject=\"CN=client,OU=a;b,OU=reader\";URI=spiffe://one;URI=spiffe://two;DNS=c.example,"
                        + "By=spiffe://next;Subject=\"CN=second\"");
        assertEquals("CN=client,OU=a;b,OU=reader", info.getSubject());
        assertArrayEquals(new String[] { "spiffe://one", "spiffe://two" }, info.getSAN().getUris());
        assertArrayEquals(new String[] { "c.example" }, info.getSAN().getDNSNames());
        assertEquals(0, info.getSAN().getIPAddresses().length);

        assertNull(CertUtils.getCertInfoFromXFCCHeaderString(null));
        assertNull(CertUtils.getCertInfoFromXFCCHeaderString(""));
    }

    @Test
    void trustedRootsComeFromTheCaDirectoryAndFile(@TempDir Path dir) throws Exception {
        CAChain first = new CAChain("first");
        CAChain second = new CAChain("second");
        Path caDir = Files.createDirectory(dir.resolve("ca"));
        Files.writeString(caDir.resolve("first.pem"), CAUtils.toString(new X509Certificate[] {
                (X509Certificate) first.getKeyStore().getCertificate("first"),
                (X509Certificate) first.getKeyStore().getCertificate("int1") }));
        Files.createDirectory(caDir.resolve("subdir"));
        Path caFile = Files.writeString(dir.resolve("second.pem"), CAUtils.toString(new X509Certificate[] {
                (X509Certificate) second.getKeyStore().getCertificate("second") }));

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        assertTrue(CertUtils.manageTrustedRoots(store, caDir.toString(), caFile.toString()));
        assertEquals(3, store.size());
        assertEquals(second.getKeyStore().getCertificate("second"), store.getCertificate("second.pem-0"));
        assertFalse(CertUtils.manageTrustedRoots(store, caDir.toString(), caFile.toString()));
        assertFalse(CertUtils.manageTrustedRoots(store, dir.resolve("missing").toString(), null));
        assertFalse(CertUtils.manageTrustedRoots(store, null, null));
    }
}
