/*
 * Holds the fields a test compares a record on and compares them by value, with equals and
 * hashCode over the same five fields. Every public constructor ends in the private five-field one.
 * The copy constructors set partition or timestamp to null when their flag is true, so both sides
 * of a comparison can be stripped in the same way. A null field equals only another null, so a
 * stripped record never matches one that kept the field.
 */
package com.wellerix.dim.kafka.connect;

import java.util.Objects;
import java.util.Optional;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * A record as the tests expect to consume it. Records built from a topic, key and value have no
 * partition and no timestamp; the two flags leave those out of a record built from another.
 */
public class ExpectedConsumerRecord<K, V> {

    private final String topic;
    /**
     * Boxed so that null can stand for a partition or timestamp that is left out.
     */
    private final Integer partition;
    private final Long timestamp;
    private final K key;
    private final V value;

    public ExpectedConsumerRecord(String topic, K key, V value) {
        this(topic, null, null, key, value);
    }

    public ExpectedConsumerRecord(ConsumerRecord<K, V> record) {
        this(record, false, false);
    }

    public ExpectedConsumerRecord(ConsumerRecord<K, V> record, boolean ignorePartition, boolean ignoreTimestamp) {
        // Without the flags, the record's int partition and long timestamp are boxed as they are.
        // With ignorePartition only, a record at partition 2 keeps its own timestamp, so it still
        // differs from a record built from topic, key and value.
        this(record.topic(), ignorePartition ? null : record.partition(), ignoreTimestamp ? null : record.timestamp(),
                record.key(), record.value());
    }

    public ExpectedConsumerRecord(ExpectedConsumerRecord<K, V> record, boolean ignorePartition, boolean ignoreTimestamp) {
        this(record.topic, ignorePartition ? null : record.partition, ignoreTimestamp ? null : record.timestamp,
                record.key, record.value);
    }

    private ExpectedConsumerRecord(String topic, Integer partition, Long timestamp, K key, V value) {
        this.topic = topic;
        this.partition = partition;
        this.timestamp = timestamp;
        this.key = key;
        this.value = value;
    }

    public String getTopic() {
        return topic;
    }

    /**
     * Empty when the partition was left out, so callers never see the null.
     */
    public Optional<Integer> getPartition() {
        return Optional.ofNullable(partition);
    }

    public V getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because of erasure the check cannot see K and V, so records of different type arguments
        // are compared by their field values alone.
        if (!(o instanceof ExpectedConsumerRecord)) {
            return false;
        }
        ExpectedConsumerRecord<?, ?> that = (ExpectedConsumerRecord<?, ?>) o;
        // Objects.equals treats two nulls as equal, so a null key matches only another null key.
        return Objects.equals(topic, that.topic) && Objects.equals(partition, that.partition)
                && Objects.equals(timestamp, that.timestamp) && Objects.equals(key, that.key)
                && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(topic, partition, timestamp, key, value);
    }

    @Override
    public String toString() {
        return "ExpectedConsumerRecord{topic=" + topic + ", partition=" + partition + ", timestamp=" + timestamp
                + ", key=" + key + ", value=" + value + "}";
    }
}
