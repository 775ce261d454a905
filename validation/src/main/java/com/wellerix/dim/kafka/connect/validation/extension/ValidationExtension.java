/*
 * Kafka Connect REST extension that reads the allowed nexus.url values from the settings passed to
 * configure and registers a request filter that enforces them on connector config requests.
 * Configure must run before register: the set starts null, and the filter's constructor streams
 * over it, so the reverse order fails with a NullPointerException.
 */
package com.wellerix.dim.kafka.connect.validation.extension;

import com.wellerix.dim.kafka.connect.validation.filter.NexusConfigValidationFilter;
import com.wellerix.dim.kafka.connect.validation.util.ValidationConfig;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.utils.AppInfoParser;
import org.apache.kafka.connect.rest.ConnectRestExtension;
import org.apache.kafka.connect.rest.ConnectRestExtensionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validation extension for the Kafka Connect REST API.
 */
public class ValidationExtension implements ConnectRestExtension {

    private static final Logger LOG = LoggerFactory.getLogger(ValidationExtension.class);
    private Set<String> allowedNexusConfig;

    @Override
    public void register(ConnectRestExtensionContext restPluginContext) {
        LOG.trace("Registering config validation filter");
        // Hands the filter the set built in configure; any entry containing '$' makes the
        // constructor throw, so registration fails.
        restPluginContext.configurable().register(new NexusConfigValidationFilter(allowedNexusConfig));
        LOG.trace("Finished registering config validation filter");
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public String version() {
        return AppInfoParser.getVersion();
    }

    @Override
    public void configure(Map<String, ?> configs) {
        ValidationConfig config = new ValidationConfig(configs);
        // Copies the parsed list into a HashSet for lookups during filtering; duplicate URLs
        // collapse into one entry.
        allowedNexusConfig = new HashSet<>(config.getAllowedNexusRepositoryUrlsConfig());
    }
}
