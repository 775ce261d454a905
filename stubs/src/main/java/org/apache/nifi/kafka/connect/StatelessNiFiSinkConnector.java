/*
 * Stand-in, not NiFi: a small working replacement for NiFi's stateless sink connector, which no
 * registry here serves. Instead of running a NiFi flow it writes each batch of records into a new
 * file of the folder parameter.Directory, one value a line. flow.snapshot and nexus.url are
 * accepted and not used.
 */
package org.apache.nifi.kafka.connect;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.sink.SinkConnector;

public class StatelessNiFiSinkConnector extends SinkConnector {

    private Map<String, String> props;

    @Override
    public void start(Map<String, String> props) {
        this.props = props;
    }

    @Override
    public Class<? extends Task> taskClass() {
        return StatelessNiFiSinkTask.class;
    }

    @Override
    public List<Map<String, String>> taskConfigs(int maxTasks) {
        return Collections.nCopies(maxTasks, props);
    }

    @Override
    public void stop() {
    }

    @Override
    public ConfigDef config() {
        return StatelessNiFiSourceConnector.flowConfigDef();
    }

    @Override
    public String version() {
        return StatelessNiFiSourceConnector.VERSION;
    }
}
