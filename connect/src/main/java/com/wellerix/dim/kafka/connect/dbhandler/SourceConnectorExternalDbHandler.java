package com.wellerix.dim.kafka.connect.dbhandler;

import com.wellerix.dim.kafka.connect.ExpectedConsumerRecord;

import java.util.List;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * This interface defines all the methods that need to be
 * implemented for the source connector deployment integration
 * tests.
 */
public interface SourceConnectorExternalDbHandler<K, V> {

    /**
     * Generate records which reside in a source that the source connector
     * will poll. The records generated should reside in {@code topics}.
     *
     * @param topics - Records will be fetched from Kafka eventually. This
     *                 list contains the topics to generate records for.
     */
    public List<ExpectedConsumerRecord<K, V>> generateRecordsInSource(List<NewTopic> topics) throws Exception;

    /**
     * Allows to update the internal state of these handlers based on
     * the successful verification of these records so that further interactions
     * with this object can be consistent. Does nothing by default.
     */
    public default void updateAfterSuccessfulRecordVerification(List<ConsumerRecord<K, V>> list) {};
}
