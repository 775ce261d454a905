/*
 * Plugs the HDFS settings into the shared partition writer task. When a partition opens, it moves
 * the consumer past what storage has already committed. Configuration is parsed through
 * HdfsSinkConnectorConfig, so missing HDFS keys fail the start.
 */
package com.wellerix.dim.kafka.connect.hdfs;

import com.wellerix.dim.kafka.connect.partition.writers.PartitionWriterSinkTask;
import com.wellerix.dim.kafka.connect.storage.PartitionStorage;

import java.util.Map;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.utils.AppInfoParser;

public class HdfsSinkTask extends PartitionWriterSinkTask {

    @Override
    protected AbstractConfig parseConfig(Map<String, String> props) {
        return new HdfsSinkConnectorConfig(props);
    }

    /**
     * A partition with a committed file resumes after the file's last offset.
     */
    @Override
    protected void opened(TopicPartition topicPartition, PartitionStorage storage) {
        // -1 means storage holds no committed file. In that case no offset is set, and the
        // consumer starts from its own committed position. If the highest committed file ends at
        // offset 3, reading restarts at 4.
        long lastCommittedOffset = storage.lastCommittedOffset();
        if (lastCommittedOffset != -1) {
            context.offset(topicPartition, lastCommittedOffset + 1);
        }
    }

    @Override
    public String version() {
        return AppInfoParser.getVersion();
    }
}
