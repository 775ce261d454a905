package com.wellerix.dim.kafka.connect.storage;

import java.io.OutputStream;

import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.TopicPartition;

/**
 * Where the records of one topic partition are written: configured from the connector's settings,
 * opened for the partition, written through its output stream and committed at an offset.
 */
public interface PartitionStorage extends Configurable, OffsetCommittable {

    void open(TopicPartition topicPartition, String fileExtension) throws Exception;

    OutputStream getOutputStream();
}
