/*
 * Contract for checking that records read from Kafka match the expected records; implementations
 * fail with an assertion error on mismatch.
 */
package com.wellerix.dim.kafka.connect.testhook;

import com.wellerix.dim.kafka.connect.ExpectedConsumerRecord;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public interface SourceConnectorVerificationStrategy<K, V> {

    void verifyRecords(List<ExpectedConsumerRecord<K, V>> expectedRecords, List<ConsumerRecord<K, V>> consumerRecords);

}
