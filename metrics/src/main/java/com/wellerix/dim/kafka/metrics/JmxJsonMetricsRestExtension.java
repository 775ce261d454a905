/*
 * Runs a separate embedded Jetty server inside a Kafka Connect worker and serves JMX data as JSON
 * at /metrics through Hadoop's JMXJsonServlet. configure must run before register, because
 * register reads the config object built there. register uses two switches to choose between a
 * plain HTTP or an SSL connector, and between a bare servlet context or one wrapped in a
 * BASIC-auth security handler. The server field is created in register and shared with the
 * connector and login-service builders, which attach to it. close stops that same server.
 */
package com.wellerix.dim.kafka.metrics;

import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.jmx.JMXJsonServlet;
import org.apache.kafka.connect.rest.ConnectRestExtension;
import org.apache.kafka.connect.rest.ConnectRestExtensionContext;
import org.eclipse.jetty.http.HttpScheme;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This extension starts a separate Jetty server that exposes JMX metrics as JSON on /metrics,
 * optionally over SSL and behind BASIC authentication.
 */
public class JmxJsonMetricsRestExtension implements ConnectRestExtension {
    private final static Logger LOG = LoggerFactory.getLogger(JmxJsonMetricsRestExtension.class);
    private static final String AUTHENTICATED_ROLE = "authenticated";
    private JmxJsonMetricsRestExtensionConfig config;
    /**
     * Set only in register, and close dereferences it, so close relies on register having run
     * first.
     */
    private Server server;

    @Override
    public void configure(Map<String, ?> configs) {
        config = new JmxJsonMetricsRestExtensionConfig(configs);
    }

    @Override
    public void register(ConnectRestExtensionContext restPluginContext) {
        // The server has to exist before the helpers below run, because the connectors are built
        // against this instance and the login service is added to it as a bean.
        server = new Server();
        if (config.getBoolean(JmxJsonMetricsRestExtensionConfig.METRICS_JETTY_SERVER_SSL_CONFIG)) {
            server.addConnector(createSecuredConnector());
        } else {
            server.addConnector(createUnsecuredConnector());
        }

        if (config.getBoolean(JmxJsonMetricsRestExtensionConfig.METRICS_JETTY_SERVER_AUTH_CONFIG)) {
            server.setHandler(createAuthenticatedServletContextHandler());
        } else {
            server.setHandler(createServletContextHandler());
        }

        // If start fails, the error is only logged and not rethrown, so register returns normally
        // and the worker carries on without the metrics endpoint.
        try {
            server.start();
        } catch (Exception e) {
            LOG.error("failed to start Jetty server for metrics reporter", e);
        }
    }

    private Connector createUnsecuredConnector() {
        HttpConfiguration httpConfig = new HttpConfiguration();
        ServerConnector http = new ServerConnector(server, new HttpConnectionFactory(httpConfig));
        // The port defaults to 0 in the config definition, and Jetty binds a port of 0 to any free
        // port the OS picks.
        http.setPort(config.getInt(JmxJsonMetricsRestExtensionConfig.METRICS_JETTY_SERVER_PORT_CONFIG));
        return http;
    }

    private Connector createSecuredConnector() {
        // The same value serves as the listening port and as the secure port advertised in the
        // HTTPS configuration.
        final int securePort = config.getInt(JmxJsonMetricsRestExtensionConfig.METRICS_JETTY_SERVER_SECUREPORT_CONFIG);

        // HTTPS Configuration
        HttpConfiguration httpsConfig = new HttpConfiguration();
        httpsConfig.setSecureScheme(HttpScheme.HTTPS.asString());
        httpsConfig.setSecurePort(securePort);

        // SecureRequestCustomizer marks requests on this connector as secure and, once an STS max
        // age is set, adds a Strict-Transport-Security header of 2000 seconds that covers
        // subdomains.
        SecureRequestCustomizer src = new SecureRequestCustomizer();
        src.setStsMaxAge(2000);
        src.setStsIncludeSubDomains(true);
        httpsConfig.addCustomizer(src);

        // Build the connector
        SslContextFactory sslContextFactory = new SslContextFactory.Server();
        // These standard ssl.* keys can be read only because the config definition adds Kafka's
        // client SSL settings.
        sslContextFactory.setKeyStorePath(config.getString("ssl.keystore.location"));
        sslContextFactory.setKeyStoreType(config.getString("ssl.keystore.type"));
        sslContextFactory.setKeyStorePassword(config.getPassword("ssl.keystore.password").value());

        // The factory order matters: SSL comes first, decrypts the traffic and hands it to the
        // factory named by the protocol argument, which here is the HTTP/1.1 factory that follows.
        ServerConnector https = new ServerConnector(server,
                new ConnectionFactory[]{new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
                new HttpConnectionFactory(httpsConfig)});
        https.setPort(securePort);

        return https;
    }

    // Configure the Authentication proxy handler
    private Handler createAuthenticatedServletContextHandler() {
        ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
        securityHandler.setConstraintMappings(createConstraintMappingsForRole(AUTHENTICATED_ROLE));
        securityHandler.setLoginService(createLoginServiceForRole(AUTHENTICATED_ROLE));
        securityHandler.setAuthenticator(new BasicAuthenticator());

        // The security handler wraps the same servlet context used when authentication is off, so
        // both modes serve the same paths.
        securityHandler.setHandler(createServletContextHandler());
        return securityHandler;
    }

    private List<ConstraintMapping> createConstraintMappingsForRole(String role) {
        Constraint constraint = new Constraint();
        constraint.setName("authentication");
        constraint.setAuthenticate(true);
        constraint.setRoles(new String[]{role});

        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setPathSpec("/*");
        mapping.setConstraint(constraint);

        return Collections.singletonList(mapping);
    }

    /**
     * The login service knows exactly one user, the configured user name with its password, and
     * gives that user the role.
     */
    private LoginService createLoginServiceForRole(String role) {
        LoginService loginService = new SimpleLoginService("Simple",
                role,
                ImmutableMap.of(config.getString(JmxJsonMetricsRestExtensionConfig.METRICS_JETTY_SERVER_AUTHUSER_CONFIG),
                        config.getPassword(JmxJsonMetricsRestExtensionConfig.METRICS_JETTY_SERVER_AUTHPASSWORD_CONFIG).value()));
        // As a bean of the server, the login service is started and stopped together with the
        // server.
        server.addBean(loginService);

        return loginService;
    }

    private Handler createServletContextHandler() {
        ServletContextHandler servletContextHandler = new ServletContextHandler();
        servletContextHandler.setContextPath("/");

        // hadoop.conf is the context attribute under which Hadoop's HTTP servlets look up their
        // Configuration, and a default instance is supplied here.
        servletContextHandler.setAttribute("hadoop.conf", new Configuration());

        // DefaultServlet handles every path except /metrics, because the exact /metrics mapping
        // takes precedence over the default "/" mapping.
        servletContextHandler.addServlet(DefaultServlet.class, "/");
        servletContextHandler.addServlet(JMXJsonServlet.class, "/metrics");

        return servletContextHandler;
    }

    @Override
    public void close() {
        // Any failure while stopping is logged, and close does not throw.
        try {
            server.stop();
        } catch (Exception e) {
            LOG.error("failed to stop Jetty server for metrics reporter", e);
        }
    }

    @Override
    public String version() {
        return JmxJsonMetricsRestExtensionVersion.VERSION;
    }
}
