/*
 * Starts the JMX-to-JSON metrics extension on free local ports and fetches /metrics with the JDK
 * HTTP client. Plain HTTP must serve the JVM's MBeans as JSON. With SSL turned on, only the secure
 * port answers, and it must be trusted through a self-signed key made at run time. Basic
 * authentication must admit only the configured user and password. The extension is closed after
 * each test so that its server does not outlive the test.
 */
package com.wellerix.dim.kafka.metrics;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JmxJsonMetricsRestExtensionTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own extension.
     */
    private final JmxJsonMetricsRestExtension extension = new JmxJsonMetricsRestExtension();

    @TempDir
    Path tempDir;

    @AfterEach
    void close() {
        // Stops the server so that the next test starts with a fresh extension.
        extension.close();
    }

    /**
     * Port 0 asks the system for a free port. The socket is closed before the server binds, so
     * another process could take the port in between.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void start(Map<String, Object> settings) {
        extension.configure(settings);
        // The REST context is null; the tests reach the server directly on its own port, and
        // register still starts it.
        extension.register(null);
    }

    private static HttpResponse<String> get(HttpClient client, String url, String authorization) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (authorization != null) {
            // The Basic header carries "user:password" in UTF-8 and Base64.
            request.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(authorization.getBytes(StandardCharsets.UTF_8)));
        }
        // When nothing listens on the port, send throws java.net.ConnectException, which the SSL
        // test relies on.
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void assertMetricsJson(HttpResponse<String> response) {
        assertEquals(200, response.statusCode());
        // The body is passed as the failure message so that a wrong payload is visible.
        assertTrue(response.body().contains("\"beans\""), response.body());
        assertTrue(response.body().contains("java.lang:type=Runtime"), "the JVM's own MBeans are served");
    }

    @Test
    void servesJvmMetricsOverHttp() throws Exception {
        int port = freePort();
        start(Map.of(JmxJsonMetricsRestExtensionConfig.METRICS_JETTY_SERVER_PORT_CONFIG, port));

        assertMetricsJson(get(HttpClient.newHttpClient(), "http://localhost:" + port + "/metrics", null));
        assertEquals(JmxJsonMetricsRestExtensionVersion.VERSION, extension.version());
    }

    @Test
    void servesMetricsOverHttpsOnlyWhenSslIsEnabled() throws Exception {
        Path keystore = tempDir.resolve("keystore.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "metrics", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.toString(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // A nonzero exit means no keystore was made, so the test stops here.
        assertEquals(0, keytool.waitFor());

        int port = freePort();
        int securePort = freePort();
        Map<String, Object> settings = new HashMap<>();
        settings.put(JmxJsonMetricsRestExtensionConfig.METRICS_JETTY_SERVER_SSL_CONFIG, "true");
        settings.put(JmxJsonMetricsRestExtensionConfig.METRICS_JETTY_SERVER_PORT_CONFIG, port);
        settings.put(JmxJsonMetricsRestExtensionConfig.METRICS_JETTY_SERVER_SECUREPORT_CONFIG, securePort);
        settings.put("ssl.keystore.location", keystore.toString());
        settings.put("ssl.keystore.type", "PKCS12");
        settings.put("ssl.keystore.password", "changeit");
        start(settings);

        // The server's own keystore is loaded as the client's trust store, which makes the
        // self-signed certificate trusted.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            trusted.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean the client presents no certificate.
        sslContext.init(null, trustManagers.getTrustManagers(), null);

        assertMetricsJson(get(HttpClient.newBuilder().sslContext(sslContext).build(),
                "https://localhost:" + securePort + "/metrics", null));
        // With SSL on, nothing listens on the plain port, so the connection is refused.
        assertThrows(ConnectException.class,
                () -> get(HttpClient.newHttpClient(), "http://localhost:" + port + "/metrics", null));
    }

    @Test
    void basicAuthenticationLetsOnlyTheConfiguredUserIn() throws Exception {
        int port = freePort();
        start(Map.of(JmxJsonMetricsRestExtensionConfig.METRICS_JETTY_SERVER_PORT_CONFIG, port,
                JmxJsonMetricsRestExtensionConfig.METRICS_JETTY_SERVER_AUTH_CONFIG, "true",
                JmxJsonMetricsRestExtensionConfig.METRICS_JETTY_SERVER_AUTHUSER_CONFIG, "admin",
                JmxJsonMetricsRestExtensionConfig.METRICS_JETTY_SERVER_AUTHPASSWORD_CONFIG, "secret"));
        HttpClient client = HttpClient.newHttpClient();
        String url = "http://localhost:" + port + "/metrics";

        // A request without a header, with a wrong password and with a wrong user are each refused
        // with 401.
        assertEquals(401, get(client, url, null).statusCode());
        assertEquals(401, get(client, url, "admin:wrong").statusCode());
        assertEquals(401, get(client, url, "other:secret").statusCode());
        assertMetricsJson(get(client, url, "admin:secret"));
    }
}
