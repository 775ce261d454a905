/*
 * Pairs a record with its RecordMetadata and exposes only the record through a getter. Neither
 * argument is checked, and the tests pass null metadata.
 */
package com.wellerix.dim.kafka.connect;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * A produced record with what the broker answered for it.
 */
public class ProducerRecordWithMetadata<K, V> {

    private final ProducerRecord<K, V> record;
    private final RecordMetadata metadata;

    public ProducerRecordWithMetadata(ProducerRecord<K, V> record, RecordMetadata metadata) {
        this.record = record;
        this.metadata = metadata;
    }

    public ProducerRecord<K, V> getRecord() {
        return record;
    }
}
