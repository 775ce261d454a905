/*
 * Defines the "partition.writer.class" setting, which picks the AbstractPartitionWriter that
 * PartitionWriterSinkTask builds for each partition. It falls back to TextPartitionWriter when the
 * setting is absent.
 */
package com.wellerix.dim.kafka.connect.partition.writers;

import org.apache.kafka.common.config.ConfigDef;

/**
 * The setting that picks a sink's partition writer.
 */
public final class PartitionWriterConfigDef {

    public static final String PARTITION_WRITER_CLASS_CONFIG = "partition.writer.class";

    public static final ConfigDef CONFIG_DEF = new ConfigDef()
            .define(PARTITION_WRITER_CLASS_CONFIG,
                    ConfigDef.Type.CLASS,
                    TextPartitionWriter.class,
                    ConfigDef.Importance.HIGH,
                    "the AbstractPartitionWriter that turns each partition's records into the content of its files",
                    "Partition writer",
                    0,
                    ConfigDef.Width.LONG,
                    "Partition writer class");

    private PartitionWriterConfigDef() { }
}
