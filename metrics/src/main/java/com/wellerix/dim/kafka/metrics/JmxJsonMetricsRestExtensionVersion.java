/*
 * Holds the version string that the extension returns from version().
 */
package com.wellerix.dim.kafka.metrics;

public class JmxJsonMetricsRestExtensionVersion {
    public static final String VERSION = "0.0.1.7.1.8.0-801";
}
