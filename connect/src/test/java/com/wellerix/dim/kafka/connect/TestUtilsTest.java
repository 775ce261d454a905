/*
 * Checks how a NiFi connector config is built from a JSON resource. Each override becomes a key
 * with the "parameter." prefix, the resource's plain keys keep their values, and the flow object
 * under flow.snapshot.object is taken out and replaced by its JSON text under flow.snapshot.
 */
package com.wellerix.dim.kafka.connect;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class TestUtilsTest {

    @Test
    void nifiConfigGetsPrefixedParametersAndTheFlowAsAString() throws Exception {
        Map<String, Object> resource = TestUtils.getJsonObjectFromResource("/connector_configs/stateless_nifi_source_connector_file_config.json");
        Map<String, Object> config = TestUtils.getNifiConnectorConfigFromResource(
                "/connector_configs/stateless_nifi_source_connector_file_config.json", Map.of("Directory", "/data", "topics", "x"));

        assertEquals("/data", config.get("parameter.Directory"));
        assertEquals("x", config.get("parameter.topics"));
        // The override named topics goes only to parameter.topics, and the plain topics key keeps
        // the resource's value.
        assertEquals(resource.get("topics"), config.get("topics"));
        assertFalse(config.containsKey("flow.snapshot.object"));
        // The text is parsed back into a Map, so the check does not depend on key order or
        // whitespace in the written JSON.
        assertEquals(resource.get("flow.snapshot.object"), new ObjectMapper().readValue((String) config.get("flow.snapshot"), Map.class));
    }
}
