/*
 * Runs the certificate authentication filter inside a Jetty HTTPS server and checks which requests
 * reach the servlet. A server certificate from a test CA is installed, and client certificates are
 * requested but not required. The application's own MutualTlsFilter delegates to whichever filter
 * is stored in a static field, so each test can install a new configuration without restarting the
 * server. The servlet and that filter record, on the server's threads, whether the thread-local
 * security holder is set. The get helper makes a request with a client certificate carrying a
 * given OU and IP, and assertDenied checks the JSON 403 that comes back. The cases cover allowed
 * and denied roles, IP mismatches, missing certificates, the forwarded-certificate header and
 * async completion.
 */
package com.salesforce.sds.pki.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.salesforce.sds.pki.AccessDecisionManager;
import com.salesforce.sds.pki.AccessRoleProvider;
import com.salesforce.sds.pki.AuthenticationFilter;
import com.salesforce.sds.pki.MutualAuthenticationConfig;
import com.salesforce.sds.pki.MutualAuthenticationFilterConfig;
import com.salesforce.sds.pki.ThreadLocalSecurityContextHolder;
import com.salesforce.sds.pki.internal.ca.CAChain;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CertificateAuthenticationFilterImplTest {

    /**
     * One holder is shared by every filter the tests create. It is thread-local, so its state is
     * only meaningful on the thread that handled a request.
     */
    private static final ThreadLocalSecurityContextHolder holder = new ThreadLocalSecurityContextHolder();
    private static final AtomicInteger servletCalls = new AtomicInteger();
    /**
     * Swapped by useFilter and read by server threads, hence volatile. The next request after
     * useFilter uses the new filter.
     */
    private static volatile AuthenticationFilter authFilter;
    /**
     * These two flags are written on the server thread and read by the test thread after the
     * response arrives.
     */
    private static volatile boolean holderSetInServlet;
    private static volatile boolean holderSetAfterFilter;

    private static CAChain ca;
    private static Server server;
    private static int port;

    /**
     * The application's own filter, handing each request to the authentication filter.
     */
    public static class MutualTlsFilter implements Filter {
        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, javax.servlet.ServletException {
            // The filter calls chain.doFilter only when access is granted. Otherwise it writes the
            // 403 itself and the servlet is never invoked.
            authFilter.doFilter((HttpServletRequest) req, (HttpServletResponse) res, chain);
            // Runs after the authentication filter returns on the same thread, so it captures
            // whether the filter left the holder set.
            holderSetAfterFilter = holder.get() != null;
        }
    }

    public static class HelloServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            servletCalls.incrementAndGet();
            // Records that the authentication was available while the request was being served.
            holderSetInServlet = holder.get() != null;
            res.getWriter().write("hello");
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        ca = new CAChain("root");
        ca.updateServer("server", "pw", "localhost", null, "127.0.0.1", new String[] { "localhost" }, null);

        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStore(ca.getKeyStore());
        ssl.setKeyStorePassword("pw");
        ssl.setKeyManagerPassword("pw");
        // The server trusts the CA's own keystore, so client certificates issued by the CA are
        // accepted at the TLS layer.
        ssl.setTrustStore(ca.getKeyStore());
        // Client certificates are wanted but not needed, so a connection without one still
        // completes the handshake and reaches the filter, which then denies it.
        ssl.setWantClientAuth(true);

        server = new Server();
        HttpConfiguration https = new HttpConfiguration();
        // SecureRequestCustomizer makes Jetty put the client certificate and other TLS details on
        // each request, where the filter can find them.
        https.addCustomizer(new SecureRequestCustomizer());
        ServerConnector connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(https));
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/app");
        context.addServlet(new ServletHolder(new HelloServlet()), "/hello");
        context.addFilter(new FilterHolder(new MutualTlsFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(context);
        server.start();
        // No port was set, so Jetty bound any free one. It is only known after start.
        port = connector.getLocalPort();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
    }

    @BeforeEach
    void globalConfig() {
        // Resets to the default configuration with IP checking on, no forwarded header and no
        // async mode, so a filter swapped in by an earlier test does not leak into the next.
        useFilter(new MutualAuthenticationConfig(null, true, true, false), false, false);
        // assertDenied requires a call count of zero, so the count must start from zero in each
        // test.
        servletCalls.set(0);
    }

    static CertificateAuthenticationFilterImpl useFilter(MutualAuthenticationConfig config, boolean header, boolean async) {
        AccessRoleProvider roles = new AccessRoleProvider() {
            // The endpoint lookup returns null, so the voter is left with the global roles, where
            // only "reader" is allowed.
            @Override
            public Set<String> getAccessRoles(String endpointKey) {
                return null;
            }

            @Override
            public Set<String> getGlobalAccessRoles() {
                return Set.of("reader");
            }
        };
        AccessDecisionManager manager = new AffirmativeBased(List.of(new CertificateAccessDecisionVoter(true, config, roles)));
        CertificateAuthenticationFilterImpl filter = new CertificateAuthenticationFilterImpl(
                new MutualAuthenticationFilterConfig(true, header, config, manager, async), manager, holder);
        // Publishing the filter here makes the running server use it for the next request.
        authFilter = filter;
        return filter;
    }

    /**
     * GETs /app/hello with a client certificate (none when ou is null) and returns status and body.
     */
    static Object[] get(String ou, String ip, String xfcc) throws Exception {
        // When ou is null the keystore stays empty, so no client certificate is sent.
        KeyStore clientStore = KeyStore.getInstance("PKCS12");
        clientStore.load(null, null);
        if (ou != null) {
            // The OU becomes the certificate's role and ip its IP, which the voter compares with
            // the roles and the connecting host.
            ca.updateClientInKeystore(clientStore, "client", "pw", "client1", ou, ip);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(clientStore, "pw".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ca.getKeyStore());
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/app/hello").openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        if (xfcc != null) {
            connection.setRequestProperty("x-forwarded-client-cert", xfcc);
        }
        int status = connection.getResponseCode();
        // Bodies of error responses are only readable from the error stream.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new Object[] { status, new String(in.readAllBytes(), StandardCharsets.UTF_8) };
        }
    }

    static void assertDenied(Object[] response, String message) throws Exception {
        assertEquals(403, response[0]);
        JsonNode body = new ObjectMapper().readTree((String) response[1]);
        assertEquals(403, body.get("status").asInt());
        assertEquals("/app/hello", body.get("path").asText());
        assertEquals(message, body.get("message").asText());
        // Zero servlet calls shows the denial happened in the filter before the servlet. Every
        // call in a test must be denied for this to hold.
        assertEquals(0, servletCalls.get());
    }

    @Test
    void allowedRoleReachesTheServletAndTheHolderIsClearedAfterwards() throws Exception {
        Object[] response = get("reader", "127.0.0.1", null);
        assertEquals(200, response[0]);
        assertEquals("hello", response[1]);
        assertEquals(1, servletCalls.get());
        assertEquals(true, holderSetInServlet);
        // The holder is set while the servlet runs and cleared again once the filter returns, so
        // nothing stays bound to a pooled server thread.
        assertEquals(false, holderSetAfterFilter);
    }

    @Test
    void wrongRoleWrongIpAndNoCertificateGetJson403() throws Exception {
        assertDenied(get("writer", "127.0.0.1", null), "Certificate Roles writer do not match expected roles for endpoint");
        assertDenied(get("reader", "10.0.0.1", null), "Certificate IP 10.0.0.1 does not match requesting host IP 127.0.0.1");
        assertDenied(get(null, null, null), "No Certificate received, ACCESS_DENIED");
        assertEquals(false, holderSetAfterFilter);
    }

    @Test
    void forwardedCertificateHeaderIsUsedOnlyWhenAllowed() throws Exception {
        String xfcc = "By=spiffe://proxy;Hash=abc;Subject=\"CN=forwarded,OU=reader\";URI=spiffe://client";
        // IP checking is off because the header gives only a subject and no IP to compare; its
        // OU=reader matches the global role.
        MutualAuthenticationConfig noIpCheck = new MutualAuthenticationConfig(null, true, false, false);
        useFilter(noIpCheck, false, false);
        // With the header option off, the header is ignored and the request counts as having no
        // certificate at all.
        assertDenied(get(null, null, xfcc), "No Certificate received, ACCESS_DENIED");

        useFilter(noIpCheck, true, false);
        // With the header option on, the forwarded subject is used and the request reaches the
        // servlet.
        assertEquals(200, get(null, null, xfcc)[0]);
    }

    @Test
    void asyncModeKeepsTheHolderUntilTheRequestCompletes() throws Exception {
        CertificateAuthenticationFilterImpl filter = useFilter(new MutualAuthenticationConfig(null, true, true, false), false, true);
        assertEquals(200, get("reader", "127.0.0.1", null)[0]);
        // In async mode the filter leaves the holder set when it returns; it is cleared only by
        // afterCompleteRequest.
        assertEquals(true, holderSetAfterFilter);

        // the holder is per thread: complete a request on this thread
        holder.set(new CertificateAuthentication(null, null, "/async"));
        filter.afterCompleteRequest();
        assertNull(holder.get());
    }
}
