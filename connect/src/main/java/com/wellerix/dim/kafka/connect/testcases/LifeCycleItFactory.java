/*
 * Contract each test-case factory implements: given the test directory as a host file and as an
 * in-container path, a spare port, the Connect API handler, Kafka client settings and a host temp
 * directory, build one ConnectorLifeCycleIt.
 */
package com.wellerix.dim.kafka.connect.testcases;

import com.wellerix.dim.kafka.connect.ConnectorLifeCycleIt;
import com.wellerix.dim.kafka.connect.apihandler.ConnectApiHandler;

import java.io.File;
import java.util.Map;

public interface LifeCycleItFactory {
    ConnectorLifeCycleIt create(File attachedTestDir,
                               String attachedTestDirInContainer,
                               int extraPort,
                               ConnectApiHandler apiHandler,
                               Map<String, Object> kafkaClientProperties,
                               File hostTempDir
    ) throws Exception;
}
