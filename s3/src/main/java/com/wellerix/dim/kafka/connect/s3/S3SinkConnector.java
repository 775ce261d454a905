package com.wellerix.dim.kafka.connect.s3;

import com.wellerix.dim.kafka.connect.partition.writers.PartitionWriterSinkConnector;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;

/**
 * Stores the records of each topic partition in S3, one object a commit, by multipart upload.
 */
public class S3SinkConnector extends PartitionWriterSinkConnector {

    @Override
    public Class<? extends Task> taskClass() {
        return S3SinkTask.class;
    }

    @Override
    public ConfigDef config() {
        return S3SinkConnectorConfig.getConfigDef();
    }

    @Override
    public String version() {
        return S3SinkConnectorConfig.getVersion();
    }
}
