/*
 * Defines the "storage.class" setting, which picks the PartitionStorage that
 * PartitionWriterSinkTask builds for each partition. It has no default, so ConfigDef rejects
 * settings that leave it out.
 */
package com.wellerix.dim.kafka.connect.storage;

import org.apache.kafka.common.config.ConfigDef;

/**
 * The setting that picks a sink's partition storage.
 */
public final class StorageConfigDef {

    public static final String STORAGE_CLASS_CONFIG = "storage.class";

    public static final ConfigDef CONFIG_DEF = new ConfigDef()
            .define(STORAGE_CLASS_CONFIG,
                    ConfigDef.Type.CLASS,
                    ConfigDef.Importance.HIGH,
                    "the PartitionStorage that keeps each partition's files",
                    "Storage",
                    0,
                    ConfigDef.Width.LONG,
                    "Partition storage class");

    private StorageConfigDef() { }
}
