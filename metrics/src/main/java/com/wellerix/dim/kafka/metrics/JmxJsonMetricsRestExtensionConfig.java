/*
 * Declares and parses the settings that JmxJsonMetricsRestExtension reads, using Kafka's ConfigDef
 * so that each value is type-checked and gets a default. Both security switches default to false
 * and both ports to 0. withClientSslSupport adds Kafka's standard ssl.* client settings, and these
 * supply the keystore location, type and password for the HTTPS connector.
 */
package com.wellerix.dim.kafka.metrics;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;

public class JmxJsonMetricsRestExtensionConfig extends AbstractConfig {

    /**
     * These strings are the property names looked up in the map passed to configure, so renaming
     * one changes the key users must set.
     */
    public static final String METRICS_JETTY_SERVER_SSL_CONFIG = "metrics.jetty.server.ssl.enabled";
    public static final String METRICS_JETTY_SERVER_AUTH_CONFIG = "metrics.jetty.server.authentication.enabled";
    public static final String METRICS_JETTY_SERVER_PORT_CONFIG = "metrics.jetty.server.port";
    public static final String METRICS_JETTY_SERVER_SECUREPORT_CONFIG = "metrics.jetty.server.secureport";
    public static final String METRICS_JETTY_SERVER_AUTHUSER_CONFIG = "metrics.jetty.server.auth.username";
    public static final String METRICS_JETTY_SERVER_AUTHPASSWORD_CONFIG = "metrics.jetty.server.auth.password";

    /**
     * Each define takes the name, type, default, importance, documentation, group, order within
     * the group, width and display name, and the group, order and width only shape the generated
     * documentation.
     */
    private static final ConfigDef CONFIG_DEF = new ConfigDef()
            .define(METRICS_JETTY_SERVER_SSL_CONFIG,
                    Type.BOOLEAN,
                    Boolean.FALSE,
                    Importance.HIGH,
                    "SSL is enabled for Jetty server",
                    "Security",
                    0,
                    Width.SHORT,
                    "SSL enabled")
            .define(METRICS_JETTY_SERVER_AUTH_CONFIG,
                    Type.BOOLEAN,
                    Boolean.FALSE,
                    Importance.HIGH,
                    "Basic authentication is enabled for Jetty server",
                    "Security",
                    1,
                    Width.SHORT,
                    "BASIC authentication enabled")
            .define(METRICS_JETTY_SERVER_PORT_CONFIG,
                    Type.INT,
                    0,
                    Importance.HIGH,
                    "the port that Jetty HTTP server is listening on",
                    "Jetty",
                    0,
                    Width.SHORT,
                    "Jetty server port")
            .define(METRICS_JETTY_SERVER_SECUREPORT_CONFIG,
                    Type.INT,
                    0,
                    Importance.HIGH,
                    "the port that Jetty HTTPS server is listening on",
                    "Jetty",
                    1,
                    Width.SHORT,
                    "Jetty server secure port")
            .define(METRICS_JETTY_SERVER_AUTHUSER_CONFIG,
                    Type.STRING,
                    "",
                    Importance.HIGH,
                    "User name for BASIC auth",
                    "Jetty",
                    2,
                    Width.MEDIUM,
                    "User name for BASIC auth")
            .define(METRICS_JETTY_SERVER_AUTHPASSWORD_CONFIG,
                    Type.PASSWORD,
                    "",
                    Importance.HIGH,
                    "Password for BASIC auth",
                    "Jetty",
                    3,
                    Width.MEDIUM,
                    "Password for BASIC auth")
            .withClientSslSupport();

    /**
     * AbstractConfig checks the originals against CONFIG_DEF here and throws ConfigException when
     * a value cannot be parsed to its declared type, so bad settings fail inside configure.
     */
    public JmxJsonMetricsRestExtensionConfig(Map<?, ?> originals) {
        super(CONFIG_DEF, originals);
    }
}
