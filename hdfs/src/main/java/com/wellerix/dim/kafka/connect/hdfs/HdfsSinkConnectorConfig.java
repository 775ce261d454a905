/*
 * Builds one static ConfigDef holding the partition writer's keys and groups, then the storage's,
 * then its own HDFS group, and parses the given settings against it on construction. Parsing goes
 * through AbstractConfig, so a missing required key or a value of the wrong type throws
 * ConfigException there.
 */
package com.wellerix.dim.kafka.connect.hdfs;

import com.wellerix.dim.kafka.connect.partition.writers.PartitionWriterConfigDef;
import com.wellerix.dim.kafka.connect.storage.StorageConfigDef;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

/**
 * The settings of the HDFS sink, with the partition writer's and the storage's. Settings with the
 * prefix hadoop.extra.config. go into Hadoop's Configuration without it.
 */
public class HdfsSinkConnectorConfig extends AbstractConfig {

    /**
     * Shared by the connector and every task, and filled only once by the static block.
     */
    private static final ConfigDef CONFIG_DEF = new ConfigDef();

    static {
        // putAll writes straight into the key map, so a storage key with the same name as a writer
        // key silently replaces it. By contrast, define below throws ConfigException if one of its
        // names is already present.
        CONFIG_DEF.configKeys().putAll(PartitionWriterConfigDef.CONFIG_DEF.configKeys());
        // Group names are appended as they come, so a name that both sources declare ends up
        // listed twice.
        CONFIG_DEF.groups().addAll(PartitionWriterConfigDef.CONFIG_DEF.groups());
        CONFIG_DEF.configKeys().putAll(StorageConfigDef.CONFIG_DEF.configKeys());
        CONFIG_DEF.groups().addAll(StorageConfigDef.CONFIG_DEF.groups());
        String group = "HDFS";
        // The numbers 0 to 6 set the display order within the HDFS group.
        CONFIG_DEF
                .define("hdfs.uri", ConfigDef.Type.STRING, ConfigDef.Importance.HIGH,
                        "the file system's URI, such as hdfs://namenode:9000", group, 0, ConfigDef.Width.LONG, "HDFS URI")
                .define("hdfs.output", ConfigDef.Type.STRING, ConfigDef.Importance.HIGH,
                        "the folder that holds a folder of files for each topic", group, 1, ConfigDef.Width.LONG, "Output folder")
                .define("hadoop.conf.path", ConfigDef.Type.STRING, null, ConfigDef.Importance.MEDIUM,
                        "the folder of core-site.xml and hdfs-site.xml", group, 2, ConfigDef.Width.LONG, "Hadoop configuration folder")
                .define("hdfs.kerberos.authentication", ConfigDef.Type.BOOLEAN, false, ConfigDef.Importance.MEDIUM,
                        "whether to log in to HDFS with Kerberos", group, 3, ConfigDef.Width.SHORT, "Kerberos authentication")
                .define("hdfs.kerberos.namenode.principal", ConfigDef.Type.STRING, null, ConfigDef.Importance.MEDIUM,
                        "the NameNode's Kerberos principal", group, 4, ConfigDef.Width.LONG, "NameNode principal")
                .define("hdfs.kerberos.user.principal", ConfigDef.Type.STRING, null, ConfigDef.Importance.MEDIUM,
                        "the principal to log in as; _HOST stands for this host's name", group, 5, ConfigDef.Width.LONG, "User principal")
                .define("hdfs.kerberos.keytab.path", ConfigDef.Type.STRING, null, ConfigDef.Importance.MEDIUM,
                        "the keytab of the user principal", group, 6, ConfigDef.Width.LONG, "Keytab path");
    }

    /**
     * Accepts a Map<?, ?>, so the task can pass its Map<String, String> directly.
     */
    public HdfsSinkConnectorConfig(Map<?, ?> originals) {
        super(CONFIG_DEF, originals);
    }

    /**
     * Package-private so the connector in this package can return it from config().
     */
    static ConfigDef getConfigDef() {
        return CONFIG_DEF;
    }
}
