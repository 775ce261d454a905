/*
 * Builds a connector lifecycle integration test for a Debezium source whose topic name, test name
 * and database access come from a DatabaseConnectorConfigs object supplied at construction. create
 * makes a single three-partition topic and points the caller's connector map at the container test
 * directory. It then wires a source test hook that reads that topic back with String
 * deserializers, and hands everything to ConnectorLifeCycleIt.
 */
package com.wellerix.dim.kafka.connect.testcases;

import com.wellerix.dim.kafka.connect.ConnectorLifeCycleIt;
import com.wellerix.dim.kafka.connect.TestUtils;
import com.wellerix.dim.kafka.connect.apihandler.ConnectApiHandler;
import com.wellerix.dim.kafka.connect.dbhandler.DebeziumSourceConnectorDbHandler;
import com.wellerix.dim.kafka.connect.debezium.DatabaseConnectorConfigs;
import com.wellerix.dim.kafka.connect.testhook.DebeziumSourceConnectorVerification;
import com.wellerix.dim.kafka.connect.testhook.SourceConnectorTestHook;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.serialization.StringDeserializer;

public class DebeziumSourceFactory implements LifeCycleItFactory {
    private String databaseHostPort;
    private DatabaseConnectorConfigs configs;
    /**
     * Shared with the caller and changed by every create call, so the map must accept put, and
     * later calls overwrite the same key.
     */
    private Map<String, Object> connectorConfig;

    public DebeziumSourceFactory(DatabaseConnectorConfigs configs, Map<String, Object> connectorConfig, String databaseHostPort) {
        this.configs = configs;
        this.connectorConfig = connectorConfig;
        this.databaseHostPort = databaseHostPort;
    }

    @Override
    public ConnectorLifeCycleIt create(File attachedTestDir, String attachedTestDirInContainer, int extraPort, ConnectApiHandler apiHandler, Map<String, Object> kafkaClientProperties, File hostTempDir) throws Exception {
        // Three partitions with an empty replication factor, which the Kafka admin API leaves to
        // the broker default; the same list goes to both the hook and the lifecycle test.
        List<NewTopic> topics = ImmutableList.of(new NewTopic(configs.getDataTopic(), Optional.of(3), Optional.empty()));
        connectorConfig.put("parameter.Directory", attachedTestDirInContainer);
        return new ConnectorLifeCycleIt(
                new SourceConnectorTestHook <>(
                        new DebeziumSourceConnectorDbHandler(databaseHostPort, configs),
                        new DebeziumSourceConnectorVerification<>(),
                        TestUtils.createConsumerConfig(kafkaClientProperties, StringDeserializer.class, StringDeserializer.class),
                        topics,
                        Duration.ofSeconds(10L),
                        Duration.ofSeconds(90L)
                ),
                apiHandler,
                configs.getTestName(),
                connectorConfig,
                topics,
                kafkaClientProperties
        );
    }
}
