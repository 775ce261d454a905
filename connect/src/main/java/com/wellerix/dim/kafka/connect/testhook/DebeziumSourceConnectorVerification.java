/*
 * Checks that records written by a Debezium-style source connector match the expected values,
 * ignoring change-event metadata. Each consumed value's text is lowercased and parsed as JSON. It
 * is then cut down to its payload object without the fields in JSON_NODES_TO_REMOVE and rewrapped
 * as a new {"payload": ...} object. The resulting set is compared with the set of expected values.
 */
package com.wellerix.dim.kafka.connect.testhook;

import com.wellerix.dim.kafka.connect.ExpectedConsumerRecord;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Assertions;

public class DebeziumSourceConnectorVerification<K, V> implements SourceConnectorVerificationStrategy<K, V> {

    /**
     * Top-level payload fields removed before comparison, so expected values need not contain
     * them.
     */
    private static final List<String> JSON_NODES_TO_REMOVE = Arrays.asList("source", "ts_ms", "transaction", "op");

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public void verifyRecords(List<ExpectedConsumerRecord<K, V>> expectedRecords,
                              List<ConsumerRecord<K, V>> consumerRecords) {

        // Both sides are sets, so order and duplicate records are ignored; the assertion passes
        // only if the expected values are equal to the rebuilt JsonNode objects.
        Set<V> expected = expectedRecords.stream()
                .map(e -> e.getValue())
                .collect(Collectors.toSet());

        //remove the following nodes payload:source, payload:ts_ms, payload:transaction, payload:op
        Set<JsonNode> actual = consumerRecords.stream()
                .map(record -> {
                    try {
                        // Lowercasing the whole text makes keys and string values lowercase, so
                        // expected values must be written in lowercase too.
                        JsonNode fullJsonPayload = MAPPER.readTree(record.value().toString().toLowerCase())
                                .get("payload");
                        ObjectNode fullJsonPayloadMainPart = ((ObjectNode) fullJsonPayload).remove(JSON_NODES_TO_REMOVE);
                        JsonNode mainPayload = ((ObjectNode) MAPPER.readTree("{}")).set("payload", fullJsonPayloadMainPart);
                        return mainPayload;
                    } catch (Exception e) {
                        // Checked parse exceptions are rethrown unchecked because the stream
                        // lambda cannot declare them.
                        throw new RuntimeException(e);
                    }
                })
                .collect(Collectors.toSet());

        Assertions.assertEquals(expected, actual);
    }

}
