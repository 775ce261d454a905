package com.wellerix.dim.kafka.connect.s3;

/**
 * Holds the version of the S3 sink connector.
 */
public class S3SinkConnectorVersion {

    /**
     * This value is returned by S3SinkConnectorConfig.getVersion().
     */
    public static final String VERSION = "0.0.1.7.1.8.0-801";

}
