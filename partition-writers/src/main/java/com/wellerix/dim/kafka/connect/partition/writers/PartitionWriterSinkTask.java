/*
 * Connect sink task that gives each assigned partition its own storage and writer, both built from
 * the settings. It sends each record to the writer of its partition. On preCommit it flushes all
 * writers and reports offsets only for data the storage confirmed. start must come before open,
 * because open reads the parsed config. The two maps are filled together in open and emptied
 * together in close.
 */
package com.wellerix.dim.kafka.connect.partition.writers;

import com.wellerix.dim.kafka.connect.storage.PartitionStorage;
import com.wellerix.dim.kafka.connect.storage.StorageConfigDef;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;

/**
 * Keeps one partition writer and one partition storage, as the settings pick them, for each
 * assigned partition. Connect's preCommit flushes every writer and is answered with the offsets
 * whose commit the storage reported done.
 */
public abstract class PartitionWriterSinkTask extends SinkTask {

    private AbstractConfig config;
    private final Map<TopicPartition, PartitionStorage> storages = new HashMap<>();
    private final Map<TopicPartition, AbstractPartitionWriter> writers = new HashMap<>();

    /**
     * The connector's settings, with the writer's and the storage's.
     */
    protected abstract AbstractConfig parseConfig(Map<String, String> props);

    @Override
    public void start(Map<String, String> props) {
        // Subclasses combine the connector's settings with the storage and writer definitions
        // here.
        config = parseConfig(props);
    }

    @Override
    public void open(Collection<TopicPartition> partitions) {
        for (TopicPartition topicPartition : partitions) {
            // getConfiguredInstance builds a new instance and calls configure on it, so each
            // partition gets a separately configured storage and writer.
            PartitionStorage storage = config.getConfiguredInstance(StorageConfigDef.STORAGE_CLASS_CONFIG, PartitionStorage.class);
            AbstractPartitionWriter writer = config.getConfiguredInstance(
                    PartitionWriterConfigDef.PARTITION_WRITER_CLASS_CONFIG, AbstractPartitionWriter.class);
            try {
                // The writer opens the storage with its own file extension. If this throws, the
                // partition is added to neither map.
                writer.open(topicPartition, storage);
            } catch (Exception e) {
                throw new ConnectException("failed to open " + topicPartition, e);
            }
            storages.put(topicPartition, storage);
            writers.put(topicPartition, writer);
            opened(topicPartition, storage);
        }
    }

    /**
     * Called once the partition's writer and storage are open.
     */
    protected void opened(TopicPartition topicPartition, PartitionStorage storage) {
    }

    @Override
    public void put(Collection<SinkRecord> records) {
        for (SinkRecord record : records) {
            TopicPartition topicPartition = new TopicPartition(record.topic(), record.kafkaPartition());
            try {
                write(storages.get(topicPartition), writers.get(topicPartition), record);
            } catch (IOException e) {
                throw new ConnectException("failed to write offset " + record.kafkaOffset() + " of " + topicPartition, e);
            }
        }
    }

    /**
     * Hook for subclasses; the default ignores the storage and only writes the record.
     */
    protected void write(PartitionStorage storage, AbstractPartitionWriter writer, SinkRecord record) throws IOException {
        writer.write(record);
    }

    @Override
    public Map<TopicPartition, OffsetAndMetadata> preCommit(Map<TopicPartition, OffsetAndMetadata> currentOffsets) {
        // Partitions whose writer has never had a commit confirmed are left out, so no offset is
        // reported for them.
        Map<TopicPartition, OffsetAndMetadata> committed = new HashMap<>();
        for (Map.Entry<TopicPartition, AbstractPartitionWriter> entry : writers.entrySet()) {
            AbstractPartitionWriter writer = entry.getValue();
            try {
                // A flush with nothing new since the last one does nothing. committedOffset still
                // returns the earlier commit, so that offset is reported again.
                writer.flush();
            } catch (IOException e) {
                throw new ConnectException("failed to flush " + entry.getKey(), e);
            }
            if (writer.committedOffset() != -1) {
                // Connect expects the next offset to consume, so a commit confirmed at 12 is
                // reported as 13.
                committed.put(entry.getKey(), new OffsetAndMetadata(writer.committedOffset() + 1));
            }
        }
        return committed;
    }

    @Override
    public void close(Collection<TopicPartition> partitions) {
        for (TopicPartition topicPartition : partitions) {
            storages.remove(topicPartition);
            // Closing drops any uncommitted data and closes the storage's stream. A partition that
            // was never opened has no writer and is skipped.
            AbstractPartitionWriter writer = writers.remove(topicPartition);
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    throw new ConnectException("failed to close " + topicPartition, e);
                }
            }
        }
    }

    @Override
    public void stop() {
    }
}
