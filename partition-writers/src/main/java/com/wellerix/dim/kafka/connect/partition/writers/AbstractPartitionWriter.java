package com.wellerix.dim.kafka.connect.partition.writers;

import com.wellerix.dim.kafka.connect.storage.PartitionStorage;

import java.io.IOException;
import java.util.Map;

import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;

/**
 * Writes the records of one topic partition into its storage, one file at a time: each flush
 * finishes the file, commits it at the offset of its last record and starts the next one.
 */
public abstract class AbstractPartitionWriter implements Configurable {

    protected PartitionStorage partitionStorage;
    /**
     * The offset of the last record written since open or the last flush, -1 when there is none.
     */
    protected long currentConsumerPosition = -1;
    private long committedOffset = -1;

    @Override
    public void configure(Map<String, ?> props) {
    }

    public void open(TopicPartition topicPartition, PartitionStorage partitionStorage) throws Exception {
        this.partitionStorage = partitionStorage;
        partitionStorage.open(topicPartition, extension());
        currentConsumerPosition = -1;
        postOpen();
    }

    public void write(SinkRecord record) throws IOException {
        doWrite(record);
        currentConsumerPosition = record.kafkaOffset();
    }

    /**
     * Does nothing when no record was written since open or the last flush.
     */
    public void flush() throws IOException {
        if (currentConsumerPosition == -1) {
            return;
        }
        doClose();
        long offset = currentConsumerPosition;
        try {
            partitionStorage.commit(offset, () -> committedOffset = offset);
        } catch (Exception e) {
            throw new ConnectException("failed to commit the file that ends at offset " + offset, e);
        }
        currentConsumerPosition = -1;
        postFlush();
    }

    /**
     * The offset of the last record whose commit the storage reported done, -1 when there is none.
     */
    public long committedOffset() {
        return committedOffset;
    }

    /**
     * Drops what was written since the last flush.
     */
    public void close() throws IOException {
        doClose();
        partitionStorage.getOutputStream().close();
    }

    protected void postOpen() throws IOException {
    }

    protected abstract void doWrite(SinkRecord record) throws IOException;

    /**
     * Starts the next file, on the storage's new output stream.
     */
    protected void postFlush() throws IOException {
    }

    /**
     * Finishes what the writer holds of the current file.
     */
    protected void doClose() throws IOException {
    }

    public abstract String extension();
}
