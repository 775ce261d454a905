package com.wellerix.dim.kafka.connect.dbhandler;

import com.wellerix.dim.kafka.connect.ProducerRecordWithMetadata;

import java.util.List;

import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * This interface defines the methods which need to be implemented for
 * all external databases referenced within the sink connector integration
 * tests.
 */
public interface SinkConnectorExternalDbHandler<K, V> {

    /**
     * Generate new records to be dumped to Kafka from which the
     * sink connector will then read and push to the sink external
     * DB.
     */
    public List<ProducerRecord<K, V>> generateRecords() throws Exception;

    /**
     * Verify that the records dumped to Kafka have been pushed to the
     * sink external source and are present.
     */
    public void verifyRecordsAppeared(List<ProducerRecordWithMetadata<K, V>> list) throws Exception;

    /**
     * Allows to update the state based on the successful verification
     * of these records so that further interactions with this interface can be
     * consistent. Does nothing by default.
     */
    public default void updateAfterSuccessfulRecordVerification(List<ProducerRecordWithMetadata<K, V>> list) throws Exception {};

    /**
     * Verify that the records dumped to Kafka have NOT been pushed to the
     * sink external source and are NOT present.
     */
    public void verifyRecordsDidNotAppear(List<ProducerRecordWithMetadata<K, V>> list) throws Exception;
}
