/*
 * Asserts that consumed records match expected ones as an unordered set, without regard to
 * partition or arrival order. When ignoreTimestamps is set, both sides are rebuilt through the
 * same three-argument ExpectedConsumerRecord constructor before comparing. Otherwise expected
 * records are used as given, and consumed ones are wrapped with the one-argument constructor.
 */
package com.wellerix.dim.kafka.connect.testhook;

import com.wellerix.dim.kafka.connect.ExpectedConsumerRecord;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Assertions;

public class PartitionAgnosticSourceConnectorVerificationStrategy<K, V> implements SourceConnectorVerificationStrategy<K, V> {

    private final boolean ignoreTimestamps;

    public PartitionAgnosticSourceConnectorVerificationStrategy(boolean ignoreTimestamps) {
        this.ignoreTimestamps = ignoreTimestamps;
    }

    @Override
    public void verifyRecords(List<ExpectedConsumerRecord<K, V>> generatedRecords,
                              List<ConsumerRecord<K, V>> consumerRecords) {

        // Collecting into sets collapses duplicates, so a record produced twice counts once on
        // each side.
        Set<ExpectedConsumerRecord<K, V>> expectedRecords = ignoreTimestamps ?
                generatedRecords.stream()
                        .map(e -> new ExpectedConsumerRecord<>(e, true, true))
                        .collect(Collectors.toSet())
                :
                new HashSet<>(generatedRecords);

        Set<ExpectedConsumerRecord<K, V>> actualRecords = ignoreTimestamps ?
                consumerRecords.stream()
                        .map(r -> new ExpectedConsumerRecord<>(r, true, true))
                        .collect(Collectors.toSet())
                :
                consumerRecords.stream().map(ExpectedConsumerRecord::new)
                        .collect(Collectors.toSet());

        // Matching depends on ExpectedConsumerRecord equality, so both sides must be built in a
        // form that compares equal for the same logical record.
        Assertions.assertEquals(expectedRecords, actualRecords,
                "expected records and actual records in sink topic do not match");
    }

}
