/*
 * Stand-in for a HashiCorp Vault server (a server that cannot be had here), for tests only.
 * HTTPS on loopback with a certificate from the project's CAChain:
 *   POST /v1/auth/cert/login     needs a client certificate the CA trusts; answers
 *                                {"auth":{"client_token":"..."}} with a fresh token
 *   GET  /v1/kv/data/tracer/NAME needs an issued token in X-Vault-Token; answers
 *                                {"data":{"data":{...}}} with the key-values stored under NAME
 *                                (403 for a wrong token, 404 for an unknown store)
 */
package vault;

import com.google.gson.Gson;
import com.salesforce.sds.pki.internal.ca.CAChain;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

public class VaultStandIn implements AutoCloseable {

    private static final String KV_PATH = "/v1/kv/data/tracer/";

    private final Map<String, Map<String, Object>> stores = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpsServer server;

    public VaultStandIn(CAChain ca) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        ca.updateServerInKeystore(keys, "vault", "vault", "localhost", null, "127.0.0.1", new String[] { "localhost" }, null);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(keys, "vault".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ca.getKeyStore());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                params.setWantClientAuth(true);
            }
        });
        server.createContext("/v1/auth/cert/login", this::login);
        server.createContext(KV_PATH, this::read);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void put(String store, Map<String, Object> keyValues) {
        stores.put(store, keyValues);
    }

    private void login(HttpExchange exchange) throws IOException {
        // Any client certificate the CA chain trusts gets a token here, unlike Vault's cert
        // method, which also needs the certificate to match a configured role.
        try {
            ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            send(exchange, 403, Map.of("errors", new String[] { "missing client certificate" }));
            return;
        }
        // Tokens here never expire and are never dropped, unlike Vault tokens, which carry a TTL.
        // The reply also holds only client_token, without the policies and lease fields Vault
        // returns.
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        send(exchange, 200, Map.of("auth", Map.of("client_token", token)));
    }

    private void read(HttpExchange exchange) throws IOException {
        if (!tokens.contains(exchange.getRequestHeaders().getFirst("X-Vault-Token"))) {
            send(exchange, 403, Map.of("errors", new String[] { "permission denied" }));
            return;
        }
        Map<String, Object> keyValues = stores.get(exchange.getRequestURI().getPath().substring(KV_PATH.length()));
        if (keyValues == null) {
            send(exchange, 404, Map.of("errors", new String[0]));
            return;
        }
        // Only the key-values come back, with no metadata object beside them as a Vault KV version
        // 2 read gives.
        send(exchange, 200, Map.of("data", Map.of("data", keyValues)));
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
