/*
 * Runs a Jersey application with AccessDeniedExceptionMapper on the JDK's built-in HTTP server and
 * checks how it renders access denials. Each resource method throws an AccessDeniedException, one
 * with a CertificateAuthentication and one with none. The test fetches both endpoints and checks
 * that each becomes a 403 response whose JSON body reports the status, the exception message, the
 * authentication's message and its path. A path of "unknown" is expected when no authentication is
 * attached.
 */
package com.salesforce.sds.pki.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.salesforce.sds.pki.AccessDeniedException;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.jupiter.api.Test;

class AccessDeniedExceptionMapperTest {

    @Path("/")
    public static class DeniedResource {
        @GET
        @Path("certificate")
        public String certificate() {
            // The path given here must come back as the JSON "path" field, and the message set
            // below as "message".
            CertificateAuthentication auth = new CertificateAuthentication(null, null, "/api/certificate");
            auth.setMessage("Certificate Roles writer do not match expected roles for endpoint");
            throw new AccessDeniedException("AffirmativeBased some denied", auth);
        }

        @GET
        @Path("other")
        public String other() {
            // With no authentication attached there is neither a path nor a message to copy, and
            // the body reports "unknown" for the path.
            throw new AccessDeniedException("AffirmativeBased, all abstained", null);
        }
    }

    @Test
    void accessDeniedBecomesJson403() throws Exception {
        // The resource, the mapper and Jackson JSON support are registered together, so the
        // mapper's response entity is written as JSON.
        ResourceConfig config = new ResourceConfig(DeniedResource.class, AccessDeniedExceptionMapper.class, JacksonFeature.class);
        // Port 0 asks for any free port, which is read back from the server address below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ContainerFactory.createContainer(HttpHandler.class, config));
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            JsonNode body = get(base + "certificate");
            assertEquals(403, body.get("status").asInt());
            assertEquals("AffirmativeBased some denied", body.get("error").asText());
            assertEquals("Certificate Roles writer do not match expected roles for endpoint", body.get("message").asText());
            assertEquals("/api/certificate", body.get("path").asText());

            body = get(base + "other");
            assertEquals("AffirmativeBased, all abstained", body.get("error").asText());
            assertEquals("unknown", body.get("path").asText());
        } finally {
            // A delay of 0 stops the server at once so the port is released even when an assertion
            // fails.
            server.stop(0);
        }
    }

    /**
     * Fetches url, requiring a 403 with a JSON content type, and parses the body.
     */
    static JsonNode get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(403, connection.getResponseCode());
        assertTrue(connection.getContentType().startsWith("application/json"));
        // For a status of 400 or more, HttpURLConnection only exposes the body through the error
        // stream.
        try (InputStream in = connection.getErrorStream()) {
            return new ObjectMapper().readTree(in);
        }
    }
}
