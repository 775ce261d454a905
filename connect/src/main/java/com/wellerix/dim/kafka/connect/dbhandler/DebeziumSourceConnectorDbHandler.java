/*
 * Creates source data for a Debezium connector test by running SQL over JDBC and returning the
 * change event the connector is expected to emit. DatabaseConnectorConfigs supplies the
 * connection, the one-time init statements, the insert statements and the expected message for
 * each record id. Each call inserts the rows for one id and returns one expected record.
 */
package com.wellerix.dim.kafka.connect.dbhandler;

import com.wellerix.dim.kafka.connect.ExpectedConsumerRecord;
import com.wellerix.dim.kafka.connect.debezium.DatabaseConnectorConfigs;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import org.apache.kafka.clients.admin.NewTopic;

public class DebeziumSourceConnectorDbHandler implements SourceConnectorExternalDbHandler<String, JsonNode> {

    private ObjectMapper mapper = new ObjectMapper();
    /**
     * Starts at 0 and is passed to the insert statements and the expected message, so successive
     * calls use ids 0, 1, 2 and so on.
     */
    private int recordId;
    /**
     * Set only after every init statement has run. If one of them throws, the next call runs the
     * full init list again.
     */
    private boolean init = false;
    private DatabaseConnectorConfigs configs;
    private String databaseHostPort;

    public DebeziumSourceConnectorDbHandler(String databaseHostPort, DatabaseConnectorConfigs configs) {
        this.databaseHostPort = databaseHostPort;
        this.configs = configs;
    }

    @Override
    public List<ExpectedConsumerRecord<String, JsonNode>> generateRecordsInSource(List<NewTopic> topics) {
        try (Connection connection = configs.getJdbcConnection(databaseHostPort)) {
            Statement statement = connection.createStatement();
            if (!init) {
                for (String s : configs.getInitStatement()) {
                    statement.execute(s);
                }
                init = true;
            }

            for (String s : configs.getInsertStatement(recordId)) {
                statement.execute(s);
            }


        } catch (SQLException e) {
            // SQL failures are wrapped unchecked. A failing call returns before recordId++, so the
            // same id is reused on the next call.
            throw new RuntimeException(e);
        }

        String expectedDebeziumMessage = configs.getExpectedDebeziumMessage(recordId);
        recordId++;
        try {
            // The expected message must be valid JSON. A parse failure is also wrapped in a
            // RuntimeException, but recordId has already advanced by then.
            JsonNode jsonNode = mapper.readTree(expectedDebeziumMessage);
            return Collections.singletonList(new ExpectedConsumerRecord<>(null, "", jsonNode));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
