/*
 * Builds a lifecycle integration test for a stateless NiFi source connector whose config is
 * parameterised by the test directory path inside the container. create hands the host test
 * directory and the host temp directory to DirectoryWriterSourceConnectorExternalDbHandler. It
 * then reads the single topic back with String deserializers and checks the results with
 * PartitionAgnosticSourceConnectorVerificationStrategy. Config handling mirrors the sink factory:
 * a caller's map is reused, and otherwise the config is loaded once from a bundled resource.
 */
package com.wellerix.dim.kafka.connect.testcases;

import com.wellerix.dim.kafka.connect.ConnectorLifeCycleIt;
import com.wellerix.dim.kafka.connect.TestUtils;
import com.wellerix.dim.kafka.connect.apihandler.ConnectApiHandler;
import com.wellerix.dim.kafka.connect.dbhandler.DirectoryWriterSourceConnectorExternalDbHandler;
import com.wellerix.dim.kafka.connect.testhook.PartitionAgnosticSourceConnectorVerificationStrategy;
import com.wellerix.dim.kafka.connect.testhook.SourceConnectorTestHook;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.serialization.StringDeserializer;

public class NifiStatelessSourceFileItFactory implements LifeCycleItFactory {
    /**
     * Stays null with the no-arg constructor until the first create, which caches the loaded
     * config here.
     */
    private Map<String, Object> connectorConfig;

    public NifiStatelessSourceFileItFactory() { }

    public NifiStatelessSourceFileItFactory(Map<String, Object> connectorConfig) {
        this.connectorConfig = connectorConfig;
    }

    @Override
    public ConnectorLifeCycleIt create(File attachedTestDir, String attachedTestDirInContainer, int extraPort, ConnectApiHandler apiHandler, Map<String, Object> kafkaClientProperties, File hostTempDir) throws Exception {
        List<NewTopic> topics = ImmutableList.of(new NewTopic("stateless_nifi_source_file", Optional.of(3), Optional.empty()));
        // On the first call without a supplied map, the resource is loaded with Directory bound to
        // the container path; in every other case parameter.Directory is overwritten in the held
        // map.
        if (connectorConfig == null) {
            connectorConfig = TestUtils.getNifiConnectorConfigFromResource("/connector_configs/stateless_nifi_source_connector_file_config.json", ImmutableMap.of(
                    "Directory", attachedTestDirInContainer
            ));
        } else {
            connectorConfig.put("parameter.Directory", attachedTestDirInContainer);
        }
        return new ConnectorLifeCycleIt(
                new SourceConnectorTestHook<>(
                        new DirectoryWriterSourceConnectorExternalDbHandler(attachedTestDir, hostTempDir, 10),
                        new PartitionAgnosticSourceConnectorVerificationStrategy<>(true),
                        TestUtils.createConsumerConfig(kafkaClientProperties, StringDeserializer.class, StringDeserializer.class),
                        topics,
                        Duration.ofSeconds(10L),
                        Duration.ofSeconds(90L)
                ),
                apiHandler,
                "stateless_nifi_source_file",
                connectorConfig,
                topics,
                kafkaClientProperties
        );
    }
}
