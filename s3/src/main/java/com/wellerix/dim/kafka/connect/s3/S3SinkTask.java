/*
 * Kafka Connect sink task whose storage and writer handling comes from PartitionWriterSinkTask,
 * with settings parsed by S3SinkConnectorConfig. Before the base class writes each record, a
 * storage that listens for Kafka offsets is given that record's offset.
 */
package com.wellerix.dim.kafka.connect.s3;

import com.wellerix.dim.kafka.connect.partition.writers.AbstractPartitionWriter;
import com.wellerix.dim.kafka.connect.partition.writers.PartitionWriterSinkTask;
import com.wellerix.dim.kafka.connect.storage.PartitionStorage;

import java.io.IOException;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.connect.sink.SinkRecord;

public class S3SinkTask extends PartitionWriterSinkTask {

    @Override
    protected AbstractConfig parseConfig(Map<String, String> props) {
        return new S3SinkConnectorConfig(props);
    }

    /**
     * The S3 storage names its next object after the first offset it is told, and opens its upload.
     */
    @Override
    protected void write(PartitionStorage storage, AbstractPartitionWriter writer, SinkRecord record) throws IOException {
        // A storage that is not a KafkaOffsetListener gets no notification, and its records are
        // still written by the base class.
        if (storage instanceof KafkaOffsetListener) {
            ((KafkaOffsetListener) storage).notifyKafkaOffset(record.kafkaOffset());
        }
        // The notification comes before this call, so the storage already holds the offset when
        // the record's bytes reach it.
        super.write(storage, writer, record);
    }

    @Override
    public String version() {
        return S3SinkConnectorConfig.getVersion();
    }
}
