/*
 * Checks that SfdcConfiguration overlays given properties on its defaults and derives a
 * SystemContext. It also checks that metric and span publishers built from it post JSON over
 * mutual TLS with either certificate store. SfdcConfiguration.init replaces the instance that
 * getInstance returns, so each init affects every later reader. The publisher test calls init once
 * per store kind and builds its publishers right after.
 */
package com.salesforce.opentelemetry.configure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.salesforce.opentelemetry.metric.ArgusMetric;
import com.salesforce.opentelemetry.metric.publisher.MetricPublisherFactory;
import com.salesforce.opentelemetry.span.publisher.SpanPublisherFactory;
import com.salesforce.sds.pki.internal.ca.CAChain;
import com.salesforce.testing.Tls;

import java.net.InetAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SfdcConfigurationTest {

    @Test
    void givenPropertiesOverlayTheDefaults() throws Exception {
        Properties props = new Properties();
        props.setProperty("sfdc.env", "prod");
        props.setProperty("sfdc.pod", "p7");
        props.setProperty("sfdc.subservice.name", "reports");
        props.setProperty("sfdc.span.publish.batch.size", "25");
        SfdcConfiguration.init(props);
        SfdcConfiguration config = SfdcConfiguration.getInstance();

        assertEquals("prod", config.getStringValue(SfdcVariable.SFDC_ENV));
        // Unset keys keep their defaults: superpod NONE, socket timeout 30000 ms, retry interval
        // 5.0 and mTLS off; the string "25" is read back as the integer 25.
        assertEquals("NONE", config.getVariableValue(SfdcVariable.SFDC_SUPERPOD));
        assertEquals(25, config.getIntegerValue(SfdcVariable.SFDC_SPAN_PUBLISH_BATCH_SIZE));
        assertEquals(30000L, config.getLongValue(SfdcVariable.SFDC_SOCKET_TIMEOUT_MS));
        assertEquals(5.0, config.getDoubleValue(SfdcVariable.SFDC_MAX_RETRY_TIME_INTERVAL));
        assertFalse(config.getBooleanValue(SfdcVariable.SFDC_MTLS_AUTH));

        SystemContext context = config.getSystemContext();
        assertEquals("prod", context.getEnv());
        assertEquals("p7", context.getPod());
        assertEquals("reports", context.getSubService());
        assertEquals("NONE", context.getSuperpod());
        // The device is the local host name cut at its first dot.
        assertEquals(InetAddress.getLocalHost().getHostName().split("\\.")[0], context.getDevice());
    }

    @Test
    void funnelPublishersPostOverMutualTlsFromEitherCertStore(@TempDir Path dir) throws Exception {
        CAChain ca = new CAChain("root");
        Tls.trustByDefault(ca, dir);
        Path monitored = dir.resolve("monitored");
        Tls.writePair(ca, monitored, "client", "funnel-client");
        Tls.writeRoot(ca, "root", dir.resolve("ca").resolve("root.pem"));

        KeyStore serverKeys = KeyStore.getInstance("PKCS12");
        serverKeys.load(null, null);
        ca.updateServerInKeystore(serverKeys, "server", "pw", "localhost", null, "127.0.0.1", new String[] { "localhost" }, null);
        MockWebServer server = new MockWebServer();
        server.useHttps(Tls.context(serverKeys, "pw", ca.getKeyStore()).getSocketFactory(), false);
        // The handshake fails without a client certificate, so each request that arrives shows the
        // publisher presented one.
        server.requireClientAuth();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request gets an empty JSON object, whatever its path or how many came
                // before.
                return new MockResponse().setBody("{}");
            }
        });
        server.start();

        // Runs once with sfdc.pki false and once true; the properties give both the PEM file paths
        // and the directories, all holding the same funnel-client pair, so either store must
        // present CN=funnel-client.
        for (String pki : new String[] { "false", "true" }) {
            Properties props = new Properties();
            props.setProperty("sfdc.mtls.auth", "true");
            props.setProperty("sfdc.pki", pki);
            props.setProperty("sfdc.ssl.keystore.path", monitored.resolve("certificates/client.pem").toString());
            props.setProperty("sfdc.ssl.private.key.path", monitored.resolve("keys/client.pem").toString());
            props.setProperty("sfdc.pki.monitored.dir.path", monitored.toString());
            props.setProperty("sfdc.pki.ca.dir.path", dir.resolve("ca").toString());
            props.setProperty("sfdc.metrics.exporter", "funnel");
            props.setProperty("sfdc.traces.exporter", "funnel");
            props.setProperty("sfdc.metrics.endpoint", server.url("/metrics").toString());
            props.setProperty("sfdc.traces.endpoint", server.url("/spans").toString());
            // A batch size of 1 makes each single publish send at once, so exactly two requests
            // arrive per round.
            props.setProperty("sfdc.metric.publish.batch.size", "1");
            props.setProperty("sfdc.span.publish.batch.size", "1");
            SfdcConfiguration.init(props);

            MetricPublisherFactory.fromConfig(SfdcConfiguration.getInstance()).publish(new ArgusMetric.ArgusMetricBuilder()
                    .service("orders").metricName(List.of("m" + pki)).metricValue(2).build());
            SpanPublisherFactory.fromConfig(SfdcConfiguration.getInstance()).publish(zipkin2.Span.newBuilder()
                    .traceId("1").id("2").name("op-" + pki).build());

            Map<String, String> bodies = new HashMap<>();
            // The metric and span posts can arrive in either order, so bodies are keyed by path;
            // takeRequest returns null after 10 s, and the next line then fails on it.
            for (int i = 0; i < 2; i++) {
                RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
                bodies.put(request.getPath(), request.getBody().readUtf8());
                assertEquals("CN=funnel-client",
                        ((X509Certificate) request.getHandshake().peerCertificates().get(0)).getSubjectX500Principal().getName());
            }
            // The builder set no timestamp, which is written as 0, and the value 2 is written as
            // 2.0 with version 1.
            assertEquals("[{\"service\":\"orders\",\"version\":1,\"metricName\":[\"m" + pki + "\"],\"metricValue\":2.0,\"timestamp\":0}]",
                    bodies.get("/metrics"));
            // Zipkin pads the ids to 16 hex digits, so "1" becomes "0000000000000001".
            assertEquals("[{\"traceId\":\"0000000000000001\",\"id\":\"0000000000000002\",\"name\":\"op-" + pki + "\"}]",
                    bodies.get("/spans"));
        }
        server.shutdown();
    }
}
