/*
 * Four ready-made database setups, one per enum constant, each overriding the interface methods it
 * needs. POSTGRES and MYSQL keep the default table creation, insert and expected message.
 * SQLSERVER and ORACLE supply their own SQL and a log-based startup wait with a 650-second
 * timeout. ORACLE stores ids as text, so its expected message quotes the id.
 */
package com.wellerix.dim.kafka.connect.debezium;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.testcontainers.containers.GenericContainer;
import org.testcontainers.containers.wait.strategy.Wait;

public enum Databases implements DatabaseConnectorConfigs {
    /**
     * Uses the interface's default statements and expected message unchanged.
     */
    POSTGRES {
        @Override
        public String getDataTopic() {
            return "dbserver1.public.test_table";
        }

        @Override
        public Map<String, String> getEnvSettings() {
            // Double-brace initialization builds a new anonymous HashMap subclass on each call, so
            // each caller gets its own mutable map.
            return new HashMap<String, String>() {{
                put("POSTGRES_USER", "postgres");
                put("POSTGRES_PASSWORD", "postgres");
                put("POSTGRES_DB", "postgres");
                put("POSTGRES_INITDB_ARGS", "-E UTF8");
                put("LANG", "en_US.utf8");
            }};
        }

        @Override
        public int getPort() {
            return 5432;
        }

        @Override
        public String getDockerImageName() {
            return "debezium/example-postgres:1.8.0.Final";
        }

        @Override
        public String getNetworkAlias() {
            return "postgres";
        }

        @Override
        public String getTestName() {
            return "postgres_debezium";
        }

        @Override
        public Connection getJdbcConnection(String hostAndPort) throws SQLException {
            // MessageFormat replaces {0} with hostAndPort, and it treats single quotes as escapes,
            // so the pattern must stay free of apostrophes.
            return DriverManager.getConnection(
                    MessageFormat.format("jdbc:postgresql://{0}/postgres?user=postgres&password=postgres", hostAndPort));
        }

        @Override
        public String getConnectorConfigFile() {
            return "/connector_configs/debezium_postgres_connector_file_config.json";
        }
    },
    /**
     * Like POSTGRES, relies on the default CREATE TABLE IF NOT EXISTS, run against the database
     * named in its JDBC URL.
     */
    MYSQL {
        @Override
        public Map<String, String> getEnvSettings() {
            return new HashMap<String, String>() {{
                put("MYSQL_ROOT_PASSWORD", "debezium");
                put("MYSQL_USER", "mysqluser");
                put("MYSQL_PASSWORD", "mysqlpw");
            }};
        }

        @Override
        public int getPort() {
            return 3306;
        }

        @Override
        public String getDockerImageName() {
            return "debezium/example-mysql:1.8.0.Final";
        }

        @Override
        public String getNetworkAlias() {
            return "mysql";
        }

        @Override
        public String getTestName() {
            return "mysql_debezium";
        }

        @Override
        public Connection getJdbcConnection(String hostAndPort) throws SQLException {
            return DriverManager.getConnection(
                    MessageFormat.format("jdbc:mysql://{0}/inventory?user=mysqluser&password=mysqlpw", hostAndPort));
        }

        @Override
        public String getConnectorConfigFile() {
            return "/connector_configs/debezium_mysql_connector_file_config.json";
        }

        @Override
        public String getDataTopic() {
            return "dbserver1.inventory.test_table";
        }
    },
    SQLSERVER {
        @Override
        public Map<String, String> getEnvSettings() {
            return new HashMap<String, String>() {{
                put("ACCEPT_EULA", "Y");
                put("SA_PASSWORD", "Password!");
                put("MSSQL_PID", "Developer");
                put("MSSQL_AGENT_ENABLED", "true");
            }};
        }

        @Override
        public int getPort() {
            return 1433;
        }

        @Override
        public String getDockerImageName() {
            return "mssql/server:2019-CU15-ubuntu-20.04";
        }

        @Override
        public String getNetworkAlias() {
            return "sqlserver";
        }

        @Override
        public String getTestName() {
            return "debezium_sqlserver";
        }

        @Override
        public String getDataTopic() {
            return "dbserver1.dbo.test_table";
        }

        @Override
        public String getConnectorConfigFile() {
            return "/connector_configs/debezium_sqlserver_connector_file_config.json";
        }

        @Override
        public Connection getJdbcConnection(String hostAndPort) throws SQLException {
            // The URL names no database, so each new connection starts outside testdb. That is why
            // both the init and insert statements begin with "USE testdb".
            return DriverManager.getConnection("jdbc:sqlserver://" + hostAndPort, "sa", "Password!");
        }

        @Override
        public String[] getInitStatement() {
            // Order matters: the database must exist and be selected before change capture is
            // enabled on it, and the table must exist before it is enabled for capture. The IF
            // EXISTS guards skip each enable step once capture is already on.
            return new String[] {
                    "CREATE DATABASE testdb",
                    "USE testdb",
                    "ALTER DATABASE testdb SET ALLOW_SNAPSHOT_ISOLATION ON",
                    "IF EXISTS(select 1 from sys.databases where name='testdb' AND is_cdc_enabled=0)\n" +
                            "EXEC sys.sp_cdc_enable_db",
                    "CREATE TABLE test_table (id int not null)",
                    "IF EXISTS(select 1 from sys.tables where name = 'test_table' AND is_tracked_by_cdc=0)\n" +
                            "EXEC sys.sp_cdc_enable_table @source_schema = N'dbo', @source_name = N'test_table', @role_name = NULL, @supports_net_changes = 0"
            };
        }

        @Override
        public GenericContainer<?> extraConfigurationsForDockerImage(GenericContainer<?> container) {
            // Startup counts as done only after the log line has appeared twice, with up to 650
            // seconds allowed.
            return container.waitingFor(
                    Wait.forLogMessage(".*The tempdb database has.*", 2)
                            .withStartupTimeout(Duration.ofSeconds(650))
            );
        }

        @Override
        public String[] getInsertStatement(int recordId) {
            return new String[] {"USE testdb", "INSERT INTO test_table values (" + recordId + " )"};
        }
    },
    /**
     * Ids live in a VARCHAR(15) column, so inserts quote the number as text and each statement
     * list ends with an explicit COMMIT.
     */
    ORACLE {
        @Override
        public String[] getInitStatement() {
            return new String[] {
                "create table test_table(id VARCHAR(15), PRIMARY KEY (id))",
                "grant all on test_table to c##dbzuser",
                "ALTER TABLE test_table ADD SUPPLEMENTAL LOG DATA (ALL) COLUMNS",
                "COMMIT"
            };
        }

        @Override
        public String[] getInsertStatement(int recordId) {
            return new String[] {"INSERT INTO test_table values ('" + recordId + "' )", "COMMIT"};
        }

        @Override
        public String getExpectedDebeziumMessage(int recordId) {
            // The id is a JSON string here, e.g. recordId 7 gives "\"id\": \"7\"" rather than the
            // default bare 7.
            return "{  \"payload\": {    \"before\": null,    \"after\": {      \"id\": \"" + recordId +"\"    }  }}";
        }

        @Override
        public int getPort() {
            return 1521;
        }

        @Override
        public String getDockerImageName() {
            return "csa/database/oracle-xe/db-prebuilt:21.3.0-xe";
        }

        @Override
        public String getNetworkAlias() {
            return "oracle";
        }

        @Override
        public String getTestName() {
            return "oracle_debezium";
        }

        @Override
        public String getDataTopic() {
            return "dbserver1.C__TEST_USER.TEST_TABLE";
        }

        @Override
        public String getConnectorConfigFile() {
            return "/connector_configs/debezium_oracle_connector_file_config.json";
        }

        @Override
        public Connection getJdbcConnection(String hostAndPort) throws SQLException {
            // The service name XE is added after hostAndPort, and out-of-band breaks are turned
            // off through a URL property.
            return DriverManager.getConnection(
                    "jdbc:oracle:thin:@" + hostAndPort + ":XE?oracle.net.disableOob=true",
                    "c##test_user",
                    "test_user"
            );
        }

        @Override
        public GenericContainer<?> extraConfigurationsForDockerImage(GenericContainer<?> container) {
            // Unlike SQLSERVER, one occurrence of the ready message is enough, with the same
            // 650-second limit.
            return container.waitingFor(
                    Wait.forLogMessage(".*DATABASE IS READY TO USE.*", 1)
                            .withStartupTimeout(Duration.ofSeconds(650))
            );
        }
    },
    ;
}
