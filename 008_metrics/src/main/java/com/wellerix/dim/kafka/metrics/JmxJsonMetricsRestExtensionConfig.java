package com.wellerix.dim.kafka.metrics;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

/**
 * Configuration for the JMX JSON extension.
 */
public class JmxJsonMetricsRestExtensionConfig extends AbstractConfig {

    private static final ConfigDef CONFIG_DEF;

    public static final String METRICS_JETTY_SERVER_PORT_CONFIG = "metrics.jetty.server.port";

    static {
        CONFIG_DEF = new ConfigDef()
                .define(METRICS_JETTY_SERVER_PORT_CONFIG, ConfigDef.Type.INT, 0, ConfigDef.Importance.HIGH,
                        "the port that Jetty HTTP server is listening on",
                        "Jetty", 0, ConfigDef.Width.SHORT, "Jetty server port");
    }

    public JmxJsonMetricsRestExtensionConfig(Map<?, ?> originals) {
        super(CONFIG_DEF, originals);
    }
}
