/*
 * Defines and parses the extension's single setting, kafka.connect.allowed.nexus.urls, a
 * comma-separated list. Its default empty string yields an empty list, which the filter treats as
 * no restriction. Input maps pass through sanitizeConfig before AbstractConfig parses them.
 */
package com.wellerix.dim.kafka.connect.validation.util;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class ValidationConfig extends AbstractConfig {

    public static final String ALLOWED_NEXUS_REPOSITORY_URLS_CONFIG = "kafka.connect.allowed.nexus.urls";
    private static final String ALLOWED_NEXUS_REPOSITORY_URLS_DEFAULT = "";
    private static final String ALLOWED_NEXUS_REPOSITORY_URLS_DOCS =
            "Defines a list of allowed nexus repository urls for Stateless Nifi connectors. " +
                    "The nexus.url set for the connector will be validated against this list.";

    private static final ConfigDef CONFIG;

    public ValidationConfig(Map<String, ?> originals) {
        // sanitizeConfig runs inside the super call's arguments, so AbstractConfig never receives
        // config.providers.
        super(CONFIG, sanitizeConfig(originals));
    }

    public List<String> getAllowedNexusRepositoryUrlsConfig() {
        return getList(ALLOWED_NEXUS_REPOSITORY_URLS_CONFIG);
    }

    private static Map<String, ?> sanitizeConfig(Map<String, ?> originals) {
        // Collectors.toMap throws a NullPointerException on a null value, so a setting mapped to
        // null fails here.
        return originals.entrySet().stream()
                .filter(e -> !"config.providers".equals(e.getKey()))
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue
                ));
    }

    static {
        // Runs once at class load, before any constructor can pass CONFIG to super.
        CONFIG = new ConfigDef()
                .define(ALLOWED_NEXUS_REPOSITORY_URLS_CONFIG, ConfigDef.Type.LIST,
                        ALLOWED_NEXUS_REPOSITORY_URLS_DEFAULT, ConfigDef.Importance.HIGH,
                        ALLOWED_NEXUS_REPOSITORY_URLS_DOCS);
    }

    public static Set<String> configNames() {
        return CONFIG.names();
    }

    public static ConfigDef configDef() {
        // Hands out a new ConfigDef seeded from CONFIG, so callers that add definitions leave the
        // shared static one as it is.
        return new ConfigDef(CONFIG);
    }
}
