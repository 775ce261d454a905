/*
 * Drives the Kafka Connect REST API over HTTP with OkHttp. Each lifecycle method builds one
 * request under the /connectors endpoint and passes it to executeRequest. executeRequest sends it
 * synchronously and asserts one exact status code, so any other code fails the test with the
 * response body in the message. The handler keeps no state besides the URL and the client.
 */
package com.wellerix.dim.kafka.connect.apihandler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Class for interacting with a running Kafka Connect instance.
 */
public class ConnectRestApiHandler implements ConnectApiHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectRestApiHandler.class);

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private final String connectUrl;
    private final OkHttpClient client;

    public ConnectRestApiHandler(String connectUrl) {
        this.connectUrl = connectUrl;
        this.client = new OkHttpClient.Builder()
                .callTimeout(Duration.ofSeconds(10))
                .build();
    }

    @Override
    public void createConnector(Map<String, Object> config)
            throws Exception {
        // The entire map is serialized as the JSON request body, and only 201 counts as success.
        Request request = new Request.Builder()
                .url(connectorsEndpoint())
                .post(RequestBody.create(
                        OBJECT_MAPPER.writeValueAsString(config),
                        MediaType.parse("application/json")))
                .build();

        executeRequest(request, 201, "create connector request");
    }

    @Override
    public void verifyConnectorExists(String connectorName) throws Exception {
        // A GET by default, so only 200 passes; a missing connector returns another code and fails
        // the assertion.
        Request request = new Request.Builder()
                .url(connectorsEndpoint() + "/" + connectorName)
                .build();

        executeRequest(request, 200, "get connector request");
    }

    @Override
    public void pauseConnector(String connectorName) throws Exception {
        // OkHttp requires a non-null body for PUT and POST, so an empty byte array is sent. Only
        // 202 is accepted.
        Request putRequest = new Request.Builder()
                .url(connectorsEndpoint() + "/" + connectorName + "/pause")
                .put(RequestBody.create(new byte[0]))
                .build();

        executeRequest(putRequest, 202, "pause connector request");
    }

    @Override
    public void resumeConnector(String connectorName) throws Exception {
        Request putRequest = new Request.Builder()
                .url(connectorsEndpoint() + "/" + connectorName  + "/resume")
                .put(RequestBody.create(new byte[0]))
                .build();

        executeRequest(putRequest, 202, "resume connector request");
    }

    @Override
    public void restartConnector(String connectorName) throws Exception {
        // Only 204 is accepted, so any other 2xx answer to the restart also fails the test.
        Request postRequest = new Request.Builder()
                .url(connectorsEndpoint() + "/" + connectorName  + "/restart")
                .post(RequestBody.create(new byte[0]))
                .build();

        executeRequest(postRequest, 204, "restart connector request");
    }

    @Override
    public void deleteConnector(String connectorName) throws Exception {
        Request request = new Request.Builder()
                .url(connectorsEndpoint() + "/" + connectorName)
                .delete()
                .build();

        executeRequest(request, 204, "delete connector request");
    }

    private String connectorsEndpoint() {
        return "http://" + connectUrl + "/connectors";
    }

    private void executeRequest(Request request, int expectedCode, String name) throws IOException {
        Response response = client.newCall(request).execute();
        // The message supplier runs only when the codes differ, so the body is read only for a
        // failing request.
        assertEquals(expectedCode, response.code(), responseContentMessageSupplier(name, response));
        response.close();
    }

    private Supplier<String> responseContentMessageSupplier(String name, Response response) {
        // The body is read inside the supplier. An IOException is logged and its message is
        // returned, so the assertion still reports something.
        return () -> {
            try {
                return name + "response: " + response.body().string();
            } catch (IOException e) {
                LOGGER.error("Could not fetch response body", e);
                return "response read thread exception: " + e.getMessage();
            }
        };
    }
}
