/*
 * Tests which credentials a client from StandardAmazonS3ClientFactory signs with. The client is
 * pointed at a local HTTP server that records the path and the Authorization header of each
 * request. Default credentials are placed in system properties and the EC2 metadata lookup is
 * turned off, so the SDK's default chain resolves them without a network call. The static key and
 * secret from the settings are expected to take over only when both are given.
 */
package com.wellerix.dim.kafka.connect.s3.aws;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StandardAmazonS3ClientFactoryTest {

    /**
     * The server's handler thread writes it and the test thread reads it, so an AtomicReference
     * carries the value between them.
     */
    private final AtomicReference<String> lastRequest = new AtomicReference<>();
    private HttpServer endpoint;

    /**
     * An endpoint that notes the path and the signature of each request and answers 400.
     */
    @BeforeEach
    void startEndpoint() throws Exception {
        // Port 0 lets the system pick a free port, which requestOfClient reads back through
        // getAddress.
        endpoint = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        endpoint.createContext("/", exchange -> {
            lastRequest.set(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            // A length of -1 sends no body, and the 400 makes the client's call throw.
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        });
        endpoint.start();
        System.setProperty("com.amazonaws.sdk.disableEc2Metadata", "true");
        // the SDK's default credentials
        System.setProperty("aws.accessKeyId", "DEFAULTKEY");
        System.setProperty("aws.secretKey", "default-secret");
    }

    @AfterEach
    void stopEndpoint() {
        endpoint.stop(0);
        // Clearing the properties keeps these default credentials out of later tests in the same
        // JVM.
        System.clearProperty("aws.accessKeyId");
        System.clearProperty("aws.secretKey");
    }

    private String requestOfClient(Map<String, String> settings) {
        settings.put("storage.class", "com.wellerix.dim.kafka.connect.s3.S3PartitionStorage");
        settings.put("aws.s3.bucket", "b");
        settings.put("aws.s3.service_endpoint", "http://localhost:" + endpoint.getAddress().getPort());
        StandardAmazonS3ClientFactory clientFactory = new StandardAmazonS3ClientFactory();
        clientFactory.configure(settings);
        // The call fails on the 400, but the handler has recorded the request before answering.
        assertThrows(RuntimeException.class, () -> clientFactory.getClient().doesBucketExistV2("some-bucket"));
        return lastRequest.get();
    }

    @Test
    void signsWithTheStaticCredentialsWhenBothAreSet() {
        Map<String, String> settings = new HashMap<>();
        settings.put("aws.access_key_id", "STATICKEY");
        settings.put("aws.secret_access_key", "static-secret");

        String request = requestOfClient(settings);
        // The bucket appears in the path rather than in the host name, which is what lets the
        // request reach localhost.
        assertTrue(request.startsWith("/some-bucket/ "), "path-style access to the endpoint: " + request);
        assertTrue(request.contains("Credential=STATICKEY/"), request);
    }

    @Test
    void signsWithTheDefaultCredentialsWithoutStaticOnes() {
        Map<String, String> settings = new HashMap<>();
        // With the secret missing, the static key must not be used at all, so it cannot appear
        // anywhere in the request.
        settings.put("aws.access_key_id", "STATICKEY");

        String request = requestOfClient(settings);
        assertTrue(request.contains("Credential=DEFAULTKEY/"), request);
        assertEquals(-1, request.indexOf("STATICKEY"));
    }
}
