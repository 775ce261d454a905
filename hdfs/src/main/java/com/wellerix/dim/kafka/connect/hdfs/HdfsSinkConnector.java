package com.wellerix.dim.kafka.connect.hdfs;

import com.wellerix.dim.kafka.connect.partition.writers.PartitionWriterSinkConnector;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.utils.AppInfoParser;
import org.apache.kafka.connect.connector.Task;

/**
 * Stores the records of each topic partition in HDFS, one file a commit, named after its last offset.
 */
public class HdfsSinkConnector extends PartitionWriterSinkConnector {

    @Override
    public Class<? extends Task> taskClass() {
        return HdfsSinkTask.class;
    }

    @Override
    public ConfigDef config() {
        return HdfsSinkConnectorConfig.getConfigDef();
    }

    @Override
    public String version() {
        return AppInfoParser.getVersion();
    }
}
