/*
 * Keeps the settings given at start and hands that same map to every task, so all tasks run with
 * identical settings.
 */
package com.wellerix.dim.kafka.connect.partition.writers;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.sink.SinkConnector;

/**
 * A sink connector whose tasks all run with the connector's own settings.
 */
public abstract class PartitionWriterSinkConnector extends SinkConnector {

    private Map<String, String> props;

    @Override
    public void start(Map<String, String> props) {
        this.props = props;
    }

    @Override
    public List<Map<String, String>> taskConfigs(int maxTasks) {
        // nCopies gives an immutable list of maxTasks references to one map. start must therefore
        // have run before this.
        return Collections.nCopies(maxTasks, props);
    }

    @Override
    public void stop() {
    }
}
