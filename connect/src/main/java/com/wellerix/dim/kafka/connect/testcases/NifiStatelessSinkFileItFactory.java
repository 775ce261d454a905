/*
 * Builds a lifecycle integration test for a stateless NiFi sink connector whose config is
 * parameterised by the test directory path inside the container. create produces String records to
 * a single topic and hands the host-side directory to
 * DirectoryReaderSinkConnectorExternalDbHandler. The connector config either comes from a caller's
 * map or is loaded once from a bundled resource.
 */
package com.wellerix.dim.kafka.connect.testcases;

import com.wellerix.dim.kafka.connect.ConnectorLifeCycleIt;
import com.wellerix.dim.kafka.connect.TestUtils;
import com.wellerix.dim.kafka.connect.apihandler.ConnectApiHandler;
import com.wellerix.dim.kafka.connect.dbhandler.DirectoryReaderSinkConnectorExternalDbHandler;
import com.wellerix.dim.kafka.connect.testhook.SinkConnectorTestHook;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.serialization.StringSerializer;

public class NifiStatelessSinkFileItFactory implements LifeCycleItFactory {
    /**
     * Null when the no-arg constructor is used; the first create call fills it, and later calls
     * reuse it.
     */
    private Map<String, Object> connectorConfig;

    public NifiStatelessSinkFileItFactory() { }

    public NifiStatelessSinkFileItFactory(Map<String, Object> connectorConfig) {
        this.connectorConfig = connectorConfig;
    }

    @Override
    public ConnectorLifeCycleIt create(File attachedTestDir, String attachedTestDirInContainer, int extraPort, ConnectApiHandler apiHandler, Map<String, Object> kafkaClientProperties, File hostTempDir) throws Exception {
        List<NewTopic> topics = ImmutableList.of(new NewTopic("stateless_nifi_sink_file", Optional.of(3), Optional.empty()));
        // Without a supplied map, load the JSON resource with Directory bound to the container
        // path.
        if (connectorConfig == null) {
            connectorConfig = TestUtils.getNifiConnectorConfigFromResource("/connector_configs/stateless_nifi_sink_connector_file_config.json", ImmutableMap.of(
                    "Directory", attachedTestDirInContainer
            ));
        } else {
            // A supplied or earlier loaded map gets its parameter.Directory key overwritten with
            // this call's container path.
            connectorConfig.put("parameter.Directory", attachedTestDirInContainer);
        }
        return new ConnectorLifeCycleIt(
                new SinkConnectorTestHook<>(
                        new DirectoryReaderSinkConnectorExternalDbHandler(topics, 10, attachedTestDir),
                        TestUtils.createProducerConfig(kafkaClientProperties, StringSerializer.class, StringSerializer.class),
                        Duration.ofSeconds(5L),
                        Duration.ofSeconds(90L)
                ),
                apiHandler,
                "stateless_nifi_sink_file",
                connectorConfig,
                topics,
                kafkaClientProperties
        );
    }
}
