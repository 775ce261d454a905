/*
 * Describes one database setup for container-based change-capture tests: image, port, network
 * alias, environment, extra container settings, connector config resource, data topic, JDBC
 * connection, and the SQL plus the expected JSON message for each inserted row. The defaults
 * assume one table with an integer key.
 */
package com.wellerix.dim.kafka.connect.debezium;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;

import org.testcontainers.containers.GenericContainer;

public interface DatabaseConnectorConfigs {
    default Map<String, String> getEnvSettings() {
        return Collections.EMPTY_MAP;
    }
    int getPort();
    String getDockerImageName();
    String getNetworkAlias();
    String getTestName();
    default String[] getInitStatement() {
        return new String[] {"CREATE TABLE IF NOT EXISTS test_table (id INT not null, PRIMARY KEY(id))"};
    }
    default String[] getInsertStatement(int recordId) {
        return new String[] {"INSERT INTO test_table values (" + recordId + " )"};
    }
    String getDataTopic();
    default GenericContainer<?> extraConfigurationsForDockerImage(GenericContainer<?> container) {
        return container;
    }
    String getConnectorConfigFile();
    Connection getJdbcConnection(String hostAndPort) throws SQLException;

    default String getExpectedDebeziumMessage(int recordId) {
        // The id is inserted as a bare JSON number, e.g. recordId 7 gives "\"id\": 7".
        return "{  \"payload\": {    \"before\": null,    \"after\": {      \"id\": " + recordId +"    }  }}";
    }
}
