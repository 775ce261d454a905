/*
 * Lifecycle operations a test drives against a Kafka Connect deployment, keyed by connector name.
 * setup and close default to no-ops, and AutoCloseable lets a handler sit in try-with-resources.
 */
package com.wellerix.dim.kafka.connect.apihandler;

import java.util.Map;

public interface ConnectApiHandler extends AutoCloseable {

    default void setup() throws Exception { }

    @Override
    default void close() throws Exception { }

    void createConnector(Map<String, Object> config) throws Exception;

    void verifyConnectorExists(String connectorName) throws Exception;

    void pauseConnector(String connectorName) throws Exception;

    void resumeConnector(String connectorName) throws Exception;

    void restartConnector(String connectorName) throws Exception;

    void deleteConnector(String connectorName) throws Exception;

}
