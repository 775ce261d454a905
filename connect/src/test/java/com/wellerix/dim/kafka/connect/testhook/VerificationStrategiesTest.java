/*
 * Exercises three ways of checking consumed records against expected ones. One ignores partitions,
 * but only when told to. One compares order only within each partition. One compares a Debezium
 * event's before and after payload while leaving out its other fields. Each failure must surface
 * as an AssertionFailedError.
 */
package com.wellerix.dim.kafka.connect.testhook;

import com.wellerix.dim.kafka.connect.ExpectedConsumerRecord;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.opentest4j.AssertionFailedError;

import static org.junit.jupiter.api.Assertions.assertThrows;

class VerificationStrategiesTest {

    /**
     * A consumed record on topic "t" with a null key; the five-argument ConsumerRecord also
     * carries no real timestamp.
     */
    private static ConsumerRecord<String, String> consumed(int partition, long offset, String value) {
        return new ConsumerRecord<>("t", partition, offset, null, value);
    }

    @Test
    void partitionAgnosticIgnoresPartitionsAndTimestampsOnlyWhenAsked() {
        List<ExpectedConsumerRecord<String, String>> expected =
                List.of(new ExpectedConsumerRecord<>("t", null, "a"), new ExpectedConsumerRecord<>("t", null, "b"));
        // The order and partitions differ from the expected list, and "a" appears twice.
        List<ConsumerRecord<String, String>> actual = List.of(consumed(2, 0, "b"), consumed(0, 0, "a"), consumed(0, 1, "a"));

        // Passes in spite of the order, the partitions and the repeated "a". With false the check
        // fails, because the expected records' null partitions no longer match.
        new PartitionAgnosticSourceConnectorVerificationStrategy<String, String>(true).verifyRecords(expected, actual);
        assertThrows(AssertionFailedError.class,
                () -> new PartitionAgnosticSourceConnectorVerificationStrategy<String, String>(false).verifyRecords(expected, actual));
        // Fails with "b" missing.
        assertThrows(AssertionFailedError.class, () -> new PartitionAgnosticSourceConnectorVerificationStrategy<String, String>(true)
                .verifyRecords(expected, List.of(consumed(0, 0, "a"))));
        // Fails on the extra value "c" even though both "a" and "b" are present.
        assertThrows(AssertionFailedError.class, () -> new PartitionAgnosticSourceConnectorVerificationStrategy<String, String>(true)
                .verifyRecords(expected, List.of(consumed(0, 0, "a"), consumed(0, 1, "b"), consumed(1, 0, "c"))));
    }

    @Test
    void partitionAwareComparesTheOrderWithinEachPartition() {
        List<ConsumerRecord<String, String>> consumed = List.of(consumed(0, 0, "a"), consumed(1, 0, "x"), consumed(0, 1, "b"));
        // The expected list puts the partition 1 record first; the check below still passes, so
        // order across partitions does not count.
        List<ExpectedConsumerRecord<String, String>> expected =
                List.of(new ExpectedConsumerRecord<>(consumed.get(1)), new ExpectedConsumerRecord<>(consumed.get(0)),
                        new ExpectedConsumerRecord<>(consumed.get(2)));
        PartitionAwareSourceConnectorVerificationStrategy<String, String> strategy = new PartitionAwareSourceConnectorVerificationStrategy<>();

        strategy.verifyRecords(expected, consumed);
        // Here "b" comes before "a" within partition 0, which fails.
        assertThrows(AssertionFailedError.class,
                () -> strategy.verifyRecords(expected, List.of(consumed.get(2), consumed.get(1), consumed.get(0))));
    }

    @Test
    void debeziumComparesThePayloadWithoutItsEventMetadata() throws Exception {
        // Expected payload has before null and after holding id 4.
        JsonNode expected = new ObjectMapper().readTree("{\"payload\": {\"before\": null, \"after\": {\"id\": 4}}}");
        // The event spells the column ID and carries schema, source, op, ts_ms and transaction. A
        // match with value 4 still passes, so neither the spelling nor these extra fields are
        // compared.
        String event = "{\"schema\": {}, \"payload\": {\"before\": null, \"after\": {\"ID\": %d}, \"source\": {\"db\": \"x\"},"
                + " \"op\": \"c\", \"ts_ms\": 1, \"transaction\": null}}";
        DebeziumSourceConnectorVerification<String, Object> strategy = new DebeziumSourceConnectorVerification<>();
        // The null topic and empty key are not compared, since the consumed record has "t" and "k"
        // and the check passes.
        List<ExpectedConsumerRecord<String, Object>> expectedRecords = List.of(new ExpectedConsumerRecord<>(null, "", expected));

        strategy.verifyRecords(expectedRecords, List.of(new ConsumerRecord<>("t", 0, 0L, "k", String.format(event, 4))));
        // Only the column's value differs, and that fails.
        assertThrows(AssertionFailedError.class,
                () -> strategy.verifyRecords(expectedRecords, List.of(new ConsumerRecord<>("t", 0, 0L, "k", String.format(event, 5)))));
    }
}
