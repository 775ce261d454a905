/*
 * Builds a lifecycle integration test for an S3 sink connector, with the handler pointed at the S3
 * mock address given at construction. create declares one three-partition topic and has the sink
 * test hook produce String records to it. It passes a fixed connector name and settings read from
 * a bundled JSON resource to ConnectorLifeCycleIt.
 */
package com.wellerix.dim.kafka.connect.testcases;

import com.wellerix.dim.kafka.connect.ConnectorLifeCycleIt;
import com.wellerix.dim.kafka.connect.TestUtils;
import com.wellerix.dim.kafka.connect.apihandler.ConnectApiHandler;
import com.wellerix.dim.kafka.connect.dbhandler.S3SinkConnectorExternalDbHandler;
import com.wellerix.dim.kafka.connect.testhook.SinkConnectorTestHook;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.serialization.StringSerializer;

public class S3SinkItFactory implements LifeCycleItFactory {
    private final String s3MockHostPort;

    public S3SinkItFactory(String s3MockHostPort) {
        this.s3MockHostPort = s3MockHostPort;
    }

    @Override
    public ConnectorLifeCycleIt create(File attachedTestDir, String attachedTestDirInContainer, int extraPort, ConnectApiHandler apiHandler, Map<String, Object> kafkaClientProperties, File hostTempDir) throws Exception {
        // The replication factor is left empty, so the broker default applies; the same list goes
        // to the handler, the hook and the lifecycle test.
        List<NewTopic> topics = ImmutableList.of(new NewTopic("s3_topic", Optional.of(3), Optional.empty()));
        // Durations of 5 and 180 seconds; the HDFS factory uses the same first value but 18,000
        // seconds for the second.
        return new ConnectorLifeCycleIt(
                new SinkConnectorTestHook <>(
                        new S3SinkConnectorExternalDbHandler(topics, 10, s3MockHostPort),
                        TestUtils.createProducerConfig(kafkaClientProperties, StringSerializer.class, StringSerializer.class),
                        Duration.ofSeconds(5L),
                        Duration.ofSeconds(180L)
                ),
                apiHandler,
                "s3-sink-test-connector",
                TestUtils.getJsonObjectFromResource("/connector_configs/s3_sink_connector.json"),
                topics,
                kafkaClientProperties
        );
    }
}
