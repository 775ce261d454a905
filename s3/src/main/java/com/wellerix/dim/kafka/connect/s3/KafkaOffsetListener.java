package com.wellerix.dim.kafka.connect.s3;

/**
 * Told the offset of each record before the record's bytes are written.
 */
interface KafkaOffsetListener {

    void notifyKafkaOffset(long kafkaOffset);
}
