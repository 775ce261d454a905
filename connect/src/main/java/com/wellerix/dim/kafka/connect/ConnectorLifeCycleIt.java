package com.wellerix.dim.kafka.connect;

import com.wellerix.dim.kafka.connect.apihandler.ConnectApiHandler;
import com.wellerix.dim.kafka.connect.testhook.ConnectorTestHook;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.awaitility.core.ThrowingRunnable;

/**
 * The life cycle of one connector: created, paused, resumed, restarted and deleted through the
 * API handler, with the hook feeding and checking the connector's source or sink after each step.
 */
public class ConnectorLifeCycleIt {

    private final ConnectorTestHook hook;
    private final ConnectApiHandler apiHandler;
    private final String connectorName;
    private final Map<String, Object> connectorConfig;
    private final List<NewTopic> topics;
    private final Map<String, Object> kafkaClientProperties;

    public ConnectorLifeCycleIt(ConnectorTestHook hook,
                                ConnectApiHandler apiHandler,
                                String connectorName,
                                Map<String, Object> connectorConfig,
                                List<NewTopic> topics,
                                Map<String, Object> kafkaClientProperties) {
        this.hook = hook;
        this.apiHandler = apiHandler;
        this.connectorName = connectorName;
        this.connectorConfig = connectorConfig;
        this.topics = topics;
        this.kafkaClientProperties = kafkaClientProperties;
    }

    /**
     * Runs the whole life cycle; the hook and the handler are closed whatever happens.
     */
    public void run() throws Exception {
        try (ConnectApiHandler closedApiHandler = apiHandler; ConnectorTestHook closedHook = hook) {
            apiHandler.setup();
            hook.setup();
            try (Admin admin = Admin.create(kafkaClientProperties)) {
                admin.createTopics(topics).all().get();
            }

            hook.preCreateHook();
            request("create", () -> apiHandler.createConnector(Map.of("name", connectorName, "config", connectorConfig)));
            request("get", () -> apiHandler.verifyConnectorExists(connectorName));
            hook.postStartHook();

            request("pause", () -> apiHandler.pauseConnector(connectorName));
            hook.postPauseHook();

            request("resume", () -> apiHandler.resumeConnector(connectorName));
            hook.postResumeHook();

            request("restart", () -> apiHandler.restartConnector(connectorName));
            hook.postRestartHook();

            request("delete", () -> apiHandler.deleteConnector(connectorName));
            hook.postDeleteHook();
        }
    }

    /**
     * A distributed worker refuses requests for a moment while it rebalances, as it does after
     * each connector is created or deleted; the request is repeated until it is answered as expected.
     */
    private void request(String name, ThrowingRunnable request) {
        TestUtils.awaitAssertSuccess(name + " connector " + connectorName, request, Duration.ofSeconds(1), Duration.ofSeconds(60));
    }
}
