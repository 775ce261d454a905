/*
 * Makes one parameterized case per factory, drawing first on the registry's map and then on four
 * factories pointed at fixed local ports. For each case it has the factory build a life cycle from
 * two fresh temporary folders, a REST handler and the broker address, and then runs it, so any
 * failed step becomes the test's exception.
 */
package com.wellerix.dim.kafka.connect;

import com.wellerix.dim.kafka.connect.apihandler.ConnectRestApiHandler;
import com.wellerix.dim.kafka.connect.debezium.Databases;
import com.wellerix.dim.kafka.connect.testcases.DebeziumSourceFactory;
import com.wellerix.dim.kafka.connect.testcases.HdfsSinkItFactory;
import com.wellerix.dim.kafka.connect.testcases.LifeCycleItFactory;
import com.wellerix.dim.kafka.connect.testcases.LifeCycleItFactoryRegistry;
import com.wellerix.dim.kafka.connect.testcases.S3SinkItFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Runs the life cycle of every factory against the stack that bin/start runs on this machine.
 */
class ConnectorLifeCycleItTest {

    /**
     * Each Arguments is a display name and a factory, and the name fills the "{0}" pattern.
     * Registry entries come first. Nothing removes a name that appears in both lists, so such a
     * name would run twice.
     */
    static Stream<Arguments> factories() {
        return Stream.concat(
                LifeCycleItFactoryRegistry.LIFE_CYCLE_TEST_FACTORIES.entrySet().stream()
                        .map(entry -> Arguments.of(entry.getKey(), entry.getValue())),
                Stream.of(
                        Arguments.of("hdfs_sink", new HdfsSinkItFactory("localhost:9870", "localhost:9864")),
                        Arguments.of("s3_sink", new S3SinkItFactory("localhost:9090")),
                        debezium(Databases.POSTGRES),
                        debezium(Databases.MYSQL)));
    }

    /**
     * Reads the database's connector config from resources and points the factory at its port on
     * localhost. factories() declares no checked exceptions, so an unreadable resource is rethrown
     * unchecked and fails the parameter source before any case runs.
     */
    private static Arguments debezium(Databases database) {
        try {
            return Arguments.of(database.getTestName(), new DebeziumSourceFactory(database,
                    TestUtils.getJsonObjectFromResource(database.getConnectorConfigFile()), "localhost:" + database.getPort()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * SEPARATE_THREAD runs the body on its own thread, so a step blocked in a call still fails the
     * case after eight minutes instead of holding up the whole run.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("factories")
    @Timeout(value = 8, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void lifeCyclePasses(String name, LifeCycleItFactory factory, @TempDir Path attachedTestDir, @TempDir Path hostTempDir)
            throws Exception {
        // the worker runs on this machine, so it sees the attached folder under the same path
        factory.create(attachedTestDir.toFile(), attachedTestDir.toString(), 0, new ConnectRestApiHandler("localhost:8083"),
                Map.of("bootstrap.servers", "localhost:9092"), hostTempDir.toFile()).run();
    }
}
