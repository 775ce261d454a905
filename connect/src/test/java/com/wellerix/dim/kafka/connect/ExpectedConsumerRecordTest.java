/*
 * Checks which fields take part in equality. A consumed record at partition 2 and offset 7 equals
 * the topic, key and value form only once both its partition and its timestamp are dropped, and
 * the hash codes then match too.
 */
package com.wellerix.dim.kafka.connect;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class ExpectedConsumerRecordTest {

    @Test
    void equalityLeavesOutOnlyWhatTheFlagsName() {
        ConsumerRecord<String, String> consumed = new ConsumerRecord<>("t", 2, 7L, "k", "v");
        ExpectedConsumerRecord<String, String> expected = new ExpectedConsumerRecord<>("t", "k", "v");

        // A full copy keeps partition 2 and the record's own timestamp, which differ from the
        // nulls of the short form.
        assertNotEquals(expected, new ExpectedConsumerRecord<>(consumed));
        // Dropping the partition alone still leaves the timestamp in the comparison.
        assertNotEquals(expected, new ExpectedConsumerRecord<>(consumed, true, false));
        assertEquals(expected, new ExpectedConsumerRecord<>(consumed, true, true));
        assertEquals(expected.hashCode(), new ExpectedConsumerRecord<>(consumed, true, true).hashCode());
        // Stripping an already-null record again changes nothing.
        assertEquals(new ExpectedConsumerRecord<>(expected, true, true), new ExpectedConsumerRecord<>(consumed, true, true));

        ExpectedConsumerRecord<String, String> withPartition = new ExpectedConsumerRecord<>(consumed, false, true);
        assertEquals(2, withPartition.getPartition().orElseThrow());
        assertNotEquals(withPartition, new ExpectedConsumerRecord<>(new ConsumerRecord<>("t", 1, 7L, "k", "v"), false, true));
        assertNotEquals(expected, new ExpectedConsumerRecord<>("t", "k", "other"));
        // A null key differs from "k", so a missing key does not count as "ignore".
        assertNotEquals(expected, new ExpectedConsumerRecord<>("t", null, "v"));
    }
}
