/*
 * Asserts that consumed records match expected ones partition by partition. Both lists are grouped
 * into maps keyed by topic and partition. A record must therefore land in the partition it was
 * expected in. Order is kept within each partition's list, while the partitions themselves are
 * unordered.
 */
package com.wellerix.dim.kafka.connect.testhook;

import com.wellerix.dim.kafka.connect.ExpectedConsumerRecord;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Assertions;

public class PartitionAwareSourceConnectorVerificationStrategy<K, V> implements SourceConnectorVerificationStrategy<K, V> {

    @Override
    public void verifyRecords(List<ExpectedConsumerRecord<K, V>> expectedRecords,
                              List<ConsumerRecord<K, V>> consumerRecords) {

        // Every expected record must carry a partition, since getPartition().get() is called on
        // each one.
        Map<TopicPartition, List<ExpectedConsumerRecord<K, V>>> expectedRecordsPerTopicPartition =
                expectedRecords.stream()
                        .collect(Collectors.groupingBy(e -> new TopicPartition(e.getTopic(), e.getPartition().get()),
                                Collectors.toList()));

        // group the actual records the same way so both sides are compared per topic partition
        Map<TopicPartition, List<ExpectedConsumerRecord<K, V>>> actualRecords = consumerRecords.stream()
                .map(ExpectedConsumerRecord::new)
                .collect(Collectors.groupingBy(e -> new TopicPartition(e.getTopic(), e.getPartition().get()),
                        Collectors.toList()));

        // The message supplier runs only on failure, so both maps are rendered only when they
        // differ.
        Assertions.assertEquals(expectedRecordsPerTopicPartition, actualRecords,
                () -> "expected records and actual records in sink topic do not match."
                        + " expected: " + expectedRecordsPerTopicPartition
                        + " actual: " + actualRecords);
    }

}
