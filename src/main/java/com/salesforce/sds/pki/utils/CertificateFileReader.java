/*
 * Parses PEM text, from a file path or from a string, into an array of X.509 certificates in file
 * order. Both public methods pass one stream to read, which uses the JDK's X.509
 * CertificateFactory to take every certificate in sequence.
 */
package com.salesforce.sds.pki.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Reads the X.509 certificates of a PEM file or string, in the order they appear.
 */
public class CertificateFileReader {

    public static X509Certificate[] readFromFile(String filePath) throws Exception {
        // try-with-resources closes the file even when parsing throws.
        try (InputStream in = Files.newInputStream(Paths.get(filePath))) {
            return read(in);
        }
    }

    public static X509Certificate[] readFromString(String pem) throws Exception {
        return read(new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8)));
    }

    private static X509Certificate[] read(InputStream in) throws Exception {
        // generateCertificates reads every certificate in the stream, not just the first.
        return CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new X509Certificate[0]);
    }
}
