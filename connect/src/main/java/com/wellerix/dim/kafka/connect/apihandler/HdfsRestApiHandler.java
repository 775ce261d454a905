/*
 * Reads HDFS contents for tests through the WebHDFS REST interface. listPathSuffix asks the
 * namenode for a folder listing and returns the entry names, and open fetches a file's content
 * straight from the datanode. Both go through executeRequest, which asserts status 200 and returns
 * the body as a string.
 */
package com.wellerix.dim.kafka.connect.apihandler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.CharMatcher;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class HdfsRestApiHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(HdfsRestApiHandler.class);

    private final OkHttpClient client = new OkHttpClient.Builder()
            .callTimeout(Duration.ofSeconds(10))
            .build();

    private final ObjectMapper objectMapper = new ObjectMapper();

    private String namenodeHostPort;
    private String datanodeHostPort;

    public HdfsRestApiHandler(String namenodeHostPort, String dataNodeHostPort) {
        this.namenodeHostPort = namenodeHostPort;
        this.datanodeHostPort = dataNodeHostPort;
    }

    /**
     * The folder is appended after "/webhdfs/v1/" exactly as given. Names are collected into a
     * set, and a FileStatus value that is not an array gives an empty set.
     */
    public Set<String> listPathSuffix(String hdfsFolder) throws IOException {
        String response = executeRequest(
                new Request.Builder()
                        .url("http://" + namenodeHostPort + "/webhdfs/v1/" + hdfsFolder + "?op=LISTSTATUS")
                        .build(),
                200, "HDFS LISTSTATUS");

        JsonNode root = objectMapper.readTree(response);
        JsonNode fileStatusNodes = root.get("FileStatuses").get("FileStatus");

        Set<String> result = new HashSet<>();
        if (fileStatusNodes.isArray()) {
            for (JsonNode node : fileStatusNodes) {
                // toString on a JSON text node keeps its quotes, so the leading and trailing '"'
                // are trimmed: "\"part-0\"" becomes part-0.
                result.add(CharMatcher.is('"').trimFrom(node.get("pathSuffix").toString()));
            }
        }
        return result;
    }

    /**
     * The namenode RPC address in the query is fixed as namenode:9000, whatever namenodeHostPort
     * holds. offset=0 reads the file from its start.
     */
    public String open(String hdfsFilePath) throws IOException {
        return executeRequest(
                new Request.Builder()
                        .url("http://" + datanodeHostPort + "/webhdfs/v1/" + hdfsFilePath + "?op=OPEN&namenoderpcaddress=namenode:9000&offset=0")
                        .build(),
                200, "HDFS OPEN");
    }

    private String executeRequest(Request request, int expectedCode, String name) throws IOException {
        Response response = client.newCall(request).execute();
        assertEquals(expectedCode, response.code(), responseContentMessageSupplier(name, response));
        // requireNonNull turns a missing body into a NullPointerException instead of returning
        // null.
        return Objects.requireNonNull(response.body()).string();
    }

    private Supplier<String> responseContentMessageSupplier(String name, Response response) {
        // Built lazily, so the body is read only when the status assertion fails. A read error is
        // logged and its message is returned instead.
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
