/*
 * Static certificate helpers. manageTrustedRoots reads PEM files through CertificateFileReader and
 * adds their certificates to a KeyStore. getOUMapFromSubject turns a subject DN into an ordered
 * map from attribute type to values, and getRolesFromOUMap and getRoleFromSubject read the OU and
 * CN values from that map. getCertInfoFromXFCCHeaderString cuts the header with the quote-aware
 * split helper and builds a HeaderCertificateInfo around a SanImpl.
 */
package com.salesforce.sds.pki.utils;

import com.salesforce.sds.pki.CertificateInfo;
import com.salesforce.sds.pki.impl.HeaderCertificateInfo;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Certificate helpers: trusted roots from PEM files, roles from a subject DN, and certificate
 * information from an x-forwarded-client-cert header.
 */
public class CertUtils {

    /**
     * Only static members, so no instances are made.
     */
    private CertUtils() {
    }

    /**
     * Adds every certificate of the PEM file and of the regular files in the directory as a
     * trusted entry, under its file name and position. A null or missing directory or file adds nothing.
     *
     * @return true when the store changed
     */
    public static boolean manageTrustedRoots(KeyStore keystore, String caDirectory, String caFile) throws Exception {
        List<File> files = new ArrayList<>();
        if (caDirectory != null) {
            // listFiles returns null when the path is not a readable directory. The filter keeps
            // regular files only, so subdirectories are not searched.
            File[] dirFiles = new File(caDirectory).listFiles(File::isFile);
            if (dirFiles != null) {
                files.addAll(List.of(dirFiles));
            }
        }
        // caFile is read after the directory files. If it also sits in that directory, its
        // certificates are read twice, but the alias check below keeps them from being added
        // twice.
        if (caFile != null && new File(caFile).isFile()) {
            files.add(new File(caFile));
        }

        boolean changed = false;
        for (File file : files) {
            X509Certificate[] certs = CertificateFileReader.readFromFile(file.getPath());
            for (int i = 0; i < certs.length; i++) {
                // getCertificateAlias is null only when no entry holds this certificate, so
                // certificates already in the store under any alias are skipped and repeated calls
                // add nothing. Example: a new "ca.pem" holding two certificates adds "ca.pem-0"
                // and "ca.pem-1".
                if (keystore.getCertificateAlias(certs[i]) == null) {
                    keystore.setCertificateEntry(file.getName() + "-" + i, certs[i]);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Parses a subject DN into attribute type and its values, in the order of the subject.
     */
    public static Map<String, List<String>> getOUMapFromSubject(String subject) throws IOException {
        // LinkedHashMap keeps attribute types in the order they first appear in the subject.
        Map<String, List<String>> map = new LinkedHashMap<>();
        try {
            List<Rdn> rdns = new LdapName(subject).getRdns();
            // LdapName lists the RDNs right to left
            for (int i = rdns.size() - 1; i >= 0; i--) {
                Rdn rdn = rdns.get(i);
                // Types are upper-cased so that "ou" and "OU" share one key. Values are appended,
                // so "CN=a,OU=r1,OU=r2" gives {CN=[a], OU=[r1, r2]}.
                map.computeIfAbsent(rdn.getType().toUpperCase(), k -> new ArrayList<>()).add(rdn.getValue().toString());
            }
        } catch (InvalidNameException e) {
            throw new IOException(e);
        }
        return map;
    }

    public static String[] getRolesFromOUMap(Map<String, List<String>> ouMap) {
        // A subject with no OU gives an empty array, not null.
        return ouMap.getOrDefault("OU", new ArrayList<>()).toArray(new String[0]);
    }

    /**
     * The CN of the subject, or null when it has none.
     */
    public static String getRoleFromSubject(String subject) throws IOException {
        List<String> cn = getOUMapFromSubject(subject).get("CN");
        // When the subject has several CNs, the first in subject order is returned.
        return cn == null ? null : cn.get(0);
    }

    /**
     * Reads the first element of an x-forwarded-client-cert header, e.g.
     * {@code By=spiffe://a;Subject="CN=client,OU=role";URI=spiffe://b;DNS=host}.
     *
     * @return null for a null or empty header
     */
    public static CertificateInfo getCertInfoFromXFCCHeaderString(String header) {
        if (header == null || header.isEmpty()) {
            return null;
        }
        String subject = null;
        List<String> dnsNames = new ArrayList<>();
        List<String> uris = new ArrayList<>();
        // Only the first comma-separated element is read. Because split respects quotes, the comma
        // inside Subject="CN=client,OU=role" in the example does not cut that element. The element
        // then splits at ';' into By, Subject, URI and DNS pairs.
        for (String pair : split(split(header, ',').get(0), ';')) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = pair.substring(0, eq).trim();
            // indexOf finds the first '=', so a value keeps any '=' it contains, as in CN=client.
            String value = pair.substring(eq + 1).trim();
            // A value wrapped in quotes loses them and has its \" escapes turned into plain
            // quotes. The length check keeps a lone quote character from being cut.
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1).replace("\\\"", "\"");
            }
            // Keys match case-insensitively. If Subject repeats, the last one wins. By and unknown
            // keys are ignored.
            if ("Subject".equalsIgnoreCase(key)) {
                subject = value;
            } else if ("URI".equalsIgnoreCase(key)) {
                uris.add(value);
            } else if ("DNS".equalsIgnoreCase(key)) {
                dnsNames.add(value);
            }
        }
        // The header supplies no IP addresses, so that group is always empty.
        return new HeaderCertificateInfo(subject, new SanImpl(dnsNames.toArray(new String[0]),
                uris.toArray(new String[0]), new IPAddress[0]));
    }

    /**
     * Splits at the separator where it stands outside double quotes.
     */
    private static List<String> split(String text, char separator) {
        List<String> parts = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A quote preceded by a backslash is escaped and does not toggle the quoted state.
            if (c == '"' && (i == 0 || text.charAt(i - 1) != '\\')) {
                quoted = !quoted;
            } else if (c == separator && !quoted) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        // The final piece is always added, so text with no separator, or empty text, yields one
        // element and get(0) at the caller cannot fail.
        parts.add(text.substring(start));
        return parts;
    }
}
