package com.wellerix.dim.kafka.metrics;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.jmx.JMXJsonServlet;
import org.apache.kafka.connect.rest.ConnectRestExtension;
import org.apache.kafka.connect.rest.ConnectRestExtensionContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes the JMX metrics as JSON via REST API.
 */
public class JmxJsonMetricsRestExtension implements ConnectRestExtension {

    private static final Logger LOG = LoggerFactory.getLogger(JmxJsonMetricsRestExtension.class);

    private JmxJsonMetricsRestExtensionConfig jmxJsonMetricsRestExtensionConfig;

    private Server server;

    @Override
    public void configure(Map<String, ?> map) {
        jmxJsonMetricsRestExtensionConfig = new JmxJsonMetricsRestExtensionConfig(map);
    }

    @Override
    public void register(ConnectRestExtensionContext connectRestExtensionContext) {
        ServletContextHandler servletContextHandler = new ServletContextHandler();
        servletContextHandler.setContextPath("/");
        servletContextHandler.setAttribute("hadoop.conf", new Configuration());
        servletContextHandler.addServlet(DefaultServlet.class, "/");
        servletContextHandler.addServlet(JMXJsonServlet.class, "/metrics");

        int port = jmxJsonMetricsRestExtensionConfig.getInt(JmxJsonMetricsRestExtensionConfig.METRICS_JETTY_SERVER_PORT_CONFIG);

        server = new Server(port);
        server.setHandler(servletContextHandler);

        try {
            server.start();
        } catch (Exception e) {
            LOG.error("failed to start Jetty server for metrics reporter", e);
        }
    }

    @Override
    public void close() {
        try {
            server.stop();
        } catch (Exception e) {
            LOG.error("failed to stop Jetty server for metrics reporter", e);
        }
    }

    @Override
    public String version() {
        return "0.0.1-SNAPSHOT";
    }
}
