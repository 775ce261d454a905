/*
 * Stand-in, not NiFi: a small working replacement for NiFi's stateless source connector, which no
 * registry here serves. Instead of running a NiFi flow it reads the files that appear in the
 * folder parameter.Directory and sends each line as one record, without a key, to the topic named
 * by topics. flow.snapshot and nexus.url are accepted and not used.
 */
package org.apache.nifi.kafka.connect;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.source.SourceConnector;

public class StatelessNiFiSourceConnector extends SourceConnector {

    static final String DIRECTORY_CONFIG = "parameter.Directory";
    static final String VERSION = "stand-in";

    private Map<String, String> props;

    /**
     * The settings that both stand-ins accept.
     */
    static ConfigDef flowConfigDef() {
        return new ConfigDef()
                .define(DIRECTORY_CONFIG, ConfigDef.Type.STRING, ConfigDef.Importance.HIGH, "the folder of the files")
                .define("flow.snapshot", ConfigDef.Type.STRING, null, ConfigDef.Importance.LOW, "accepted, not used")
                .define("nexus.url", ConfigDef.Type.STRING, null, ConfigDef.Importance.LOW, "accepted, not used");
    }

    @Override
    public void start(Map<String, String> props) {
        this.props = props;
    }

    @Override
    public Class<? extends Task> taskClass() {
        return StatelessNiFiSourceTask.class;
    }

    /**
     * One task, the only reader of the folder.
     */
    @Override
    public List<Map<String, String>> taskConfigs(int maxTasks) {
        return List.of(props);
    }

    @Override
    public void stop() {
    }

    @Override
    public ConfigDef config() {
        return flowConfigDef().define("topics", ConfigDef.Type.STRING, ConfigDef.Importance.HIGH, "the topic of the records");
    }

    @Override
    public String version() {
        return VERSION;
    }
}
