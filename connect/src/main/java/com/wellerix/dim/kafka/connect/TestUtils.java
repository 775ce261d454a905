/*
 * Static helpers for integration tests: polling assertions through Awaitility, Kafka consumer and
 * producer config maps with (de)serializer class names filled in, JSON classpath resources loaded
 * as maps and turned into connector configs, and world-accessible plugin directories.
 * getNifiConnectorConfigFromResource builds on getJsonObjectFromResource, and
 * getConnectorPluginDir builds on setFolderPermissionsPublic. The JSON helpers share one
 * ObjectMapper.
 */
package com.wellerix.dim.kafka.connect;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.awaitility.Awaitility;
import org.awaitility.core.ThrowingRunnable;

import static java.nio.file.attribute.PosixFilePermission.GROUP_EXECUTE;
import static java.nio.file.attribute.PosixFilePermission.GROUP_READ;
import static java.nio.file.attribute.PosixFilePermission.GROUP_WRITE;
import static java.nio.file.attribute.PosixFilePermission.OTHERS_EXECUTE;
import static java.nio.file.attribute.PosixFilePermission.OTHERS_READ;
import static java.nio.file.attribute.PosixFilePermission.OTHERS_WRITE;
import static java.nio.file.attribute.PosixFilePermission.OWNER_EXECUTE;
import static java.nio.file.attribute.PosixFilePermission.OWNER_READ;
import static java.nio.file.attribute.PosixFilePermission.OWNER_WRITE;
import static org.apache.kafka.clients.consumer.ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG;
import static org.junit.jupiter.api.Assertions.assertTrue;

public final class TestUtils {

    /**
     * Key that receives the nested flow object as JSON text.
     */
    private static final String FLOW_SNAPSHOT_CONFIG = "flow.snapshot";
    /**
     * Key of a nested JSON object in the resource that is removed and re-stored as text under
     * FLOW_SNAPSHOT_CONFIG.
     */
    private static final String FLOW_OBJECT_CONFIG = "flow.snapshot.object";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private TestUtils() { }

    /**
     * Re-runs the assertion every pollInterval until it stops throwing, or fails with Awaitility's
     * timeout exception once atMost has passed. Both durations are cut to whole milliseconds.
     */
    public static void awaitAssertSuccess(String message, ThrowingRunnable assertion, Duration pollInterval, Duration atMost) {
        Awaitility.await(message)
                .pollInterval(pollInterval.toMillis(), TimeUnit.MILLISECONDS)
                .atMost(atMost.toMillis(), TimeUnit.MILLISECONDS)
                .untilAsserted(assertion);
    }

    public static Map<String, Object> createConsumerConfig(Map<String, Object> properties,
                                                           Class<?> keyDeserializer,
                                                           Class<?> valueDeserializer) {
        // Copies the input, so the caller's map is not modified. The deserializer names below
        // replace any values already set for those keys.
        Map<String, Object> config = new HashMap<>(properties);
        config.put(KEY_DESERIALIZER_CLASS_CONFIG, keyDeserializer.getName());
        config.put(VALUE_DESERIALIZER_CLASS_CONFIG, valueDeserializer.getName());
        return config;
    }

    public static Map<String, Object> createProducerConfig(Map<String, Object> properties,
                                                           Class<?> keySerializer,
                                                           Class<?> valueSerializer) {
        // Copies the input as the consumer variant does, then overwrites the two serializer keys
        // with class names.
        Map<String, Object> config = new HashMap<>(properties);
        config.put(KEY_SERIALIZER_CLASS_CONFIG, keySerializer.getName());
        config.put(VALUE_SERIALIZER_CLASS_CONFIG, valueSerializer.getName());
        return config;
    }

    /**
     * Example: parameters {"host": "h1"} adds "parameter.host" = "h1", replacing any entry with
     * that key from the resource. If the resource has a "flow.snapshot.object" object, it is
     * removed and written back as a JSON string under "flow.snapshot", replacing any existing
     * value. Otherwise the map is returned with only the parameters added.
     */
    public static Map<String, Object> getNifiConnectorConfigFromResource(String filePath, Map<String, Object> parameters) throws IOException {
        Map<String, Object> config = getJsonObjectFromResource(filePath);
        parameters.forEach((k, v) -> config.put("parameter." + k, v));
        final Object flowObject = config.remove(FLOW_OBJECT_CONFIG);
        if (flowObject == null) {
            return config;
        }

        final String flowSnapshotObject = OBJECT_MAPPER.writeValueAsString(flowObject);
        config.put(FLOW_SNAPSHOT_CONFIG, flowSnapshotObject);
        return config;
    }

    public static Map<String, Object> getJsonObjectFromResource(String filePath) throws IOException {
        // Class.getResourceAsStream resolves a path without a leading "/" relative to this class's
        // package. A missing resource yields null, which is turned into an
        // IllegalArgumentException.
        InputStream resourceStream = TestUtils.class.getResourceAsStream(filePath);
        if (resourceStream == null) {
            throw new IllegalArgumentException("Could not find resource: " + filePath);
        }
        // The top-level JSON value must be an object, since it is read as a map.
        return OBJECT_MAPPER.readValue(resourceStream, new TypeReference<Map<String, Object>>() { });
    }

    public static void setFolderPermissionsPublic(File folder) throws IOException {
        // setReadable(true, false) asks for read access for every user, and the test fails if the
        // file system refuses.
        assertTrue(folder.setReadable(true, false));
        assertTrue(folder.setReadable(true, false));
        assertTrue(folder.setReadable(true, false));

        // Sets rwx for owner, group and others. This throws UnsupportedOperationException on a
        // file system without POSIX attributes.
        Files.setPosixFilePermissions(Paths.get(folder.getAbsolutePath()),
                EnumSet.of(OWNER_READ, OWNER_WRITE, OWNER_EXECUTE, GROUP_READ, GROUP_WRITE, GROUP_EXECUTE, OTHERS_READ, OTHERS_WRITE, OTHERS_EXECUTE)
        );
    }

    public static Path getConnectorPluginDir(String connectorArtifactName) throws IOException {
        // Resolved against the working directory. For example, "my-connector" becomes
        // target/my-connector/my-connector/libs. The directory must already exist, or setReadable
        // returns false and the assertion fails.
        Path connectorDirectory = Paths.get("target", connectorArtifactName, connectorArtifactName, "libs");
        TestUtils.setFolderPermissionsPublic(connectorDirectory.toFile());
        return connectorDirectory;
    }

}
