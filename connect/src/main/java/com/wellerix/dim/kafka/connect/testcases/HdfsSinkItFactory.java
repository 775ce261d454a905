/*
 * Builds a lifecycle integration test for an HDFS sink connector, reached through the namenode and
 * datanode addresses given at construction. create declares one topic and has the sink test hook
 * produce String records to it. The HDFS handler is given that topic list, and the connector
 * settings are read from a bundled JSON resource.
 */
package com.wellerix.dim.kafka.connect.testcases;

import com.wellerix.dim.kafka.connect.ConnectorLifeCycleIt;
import com.wellerix.dim.kafka.connect.TestUtils;
import com.wellerix.dim.kafka.connect.apihandler.ConnectApiHandler;
import com.wellerix.dim.kafka.connect.dbhandler.HdfsSinkConnectorExternalDbHandler;
import com.wellerix.dim.kafka.connect.testhook.SinkConnectorTestHook;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.serialization.StringSerializer;

public class HdfsSinkItFactory implements LifeCycleItFactory {
    private final String namenodeHostPort;
    private final String datanodeHostPort;

    public HdfsSinkItFactory(String namenodeHostPort, String datanodeHostPort) {
        this.namenodeHostPort = namenodeHostPort;
        this.datanodeHostPort = datanodeHostPort;
    }

    @Override
    public ConnectorLifeCycleIt create(File attachedTestDir, String attachedTestDirInContainer, int extraPort, ConnectApiHandler apiHandler, Map<String, Object> kafkaClientProperties, File hostTempDir) throws Exception {
        // Fixed topic name; three partitions, with replication left to the broker default.
        List<NewTopic> topics = ImmutableList.of(new NewTopic("hdfs_topic", Optional.of(3), Optional.empty()));
        // The hook's second duration is 180 × 100 = 18,000 seconds (five hours); the connector
        // name and JSON config are fixed here, unlike the Debezium factory, which takes them from
        // its constructor.
        return new ConnectorLifeCycleIt(
                new SinkConnectorTestHook <>(
                        new HdfsSinkConnectorExternalDbHandler(topics, 10, namenodeHostPort, datanodeHostPort),
                        TestUtils.createProducerConfig(kafkaClientProperties, StringSerializer.class, StringSerializer.class),
                        Duration.ofSeconds(5L),
                        Duration.ofSeconds(180L * 100L)
                ),
                apiHandler,
                "hdfs-sink-test-connector",
                TestUtils.getJsonObjectFromResource("/connector_configs/hdfs_sink_connector.json"),
                topics,
                kafkaClientProperties
        );
    }
}
