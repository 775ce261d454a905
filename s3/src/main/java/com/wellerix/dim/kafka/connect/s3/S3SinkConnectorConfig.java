/*
 * Builds the Kafka ConfigDef shared by the S3 sink and parses connector settings against it. A
 * static block runs once, before either constructor can use the definition. It first copies in
 * every key and group from the partition-writer and storage definitions, then adds the S3-specific
 * keys. Storage and client-factory code each construct this class from their own settings map.
 * They then read the typed values it exposes under the public and package-private key constants.
 */
package com.wellerix.dim.kafka.connect.s3;

import com.amazonaws.regions.Regions;
import com.wellerix.dim.kafka.connect.partition.writers.PartitionWriterConfigDef;
import com.wellerix.dim.kafka.connect.s3.aws.StandardAmazonS3ClientFactory;
import com.wellerix.dim.kafka.connect.storage.StorageConfigDef;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class S3SinkConnectorConfig extends AbstractConfig {

    public static final String AWS_ACCESS_KEY_ID = "aws.access_key_id";
    public static final String AWS_SECRET_ACCESS_KEY = "aws.secret_access_key";
    public static final String AWS_S3_SERVICE_ENDPOINT = "aws.s3.service_endpoint";
    public static final String AWS_S3_SIGNING_REGION = "aws.s3.signing_region";

    static final String AWS_S3_BUCKET = "aws.s3.bucket";
    static final String AWS_S3_UPLOAD_BUFFER_SIZE = "aws.s3.upload_buffer_size";
    static final String AWS_S3_CLIENT_FACTORY_CONFIG = "aws.s3.client.factory";

    /**
     * 2 << 19 is 1,048,576, and times 5 this gives 5,242,880 bytes, the only upload buffer size
     * the S3 storage accepts.
     */
    static final int FIVE_MEG = (2 << 19) * 5;        // 5MB

    /**
     * One definition is shared by every instance and is fully populated during class
     * initialisation.
     */
    private static final ConfigDef CONFIG_DEF = new ConfigDef();

    static {
        // The keys are copied straight into the map, so ConfigDef's duplicate-name check is
        // bypassed for the merged keys. A later define() of a name already merged here would still
        // throw ConfigException during class initialisation.
        CONFIG_DEF.configKeys().putAll(PartitionWriterConfigDef.CONFIG_DEF.configKeys());
        CONFIG_DEF.groups().addAll(PartitionWriterConfigDef.CONFIG_DEF.groups());
        CONFIG_DEF.configKeys().putAll(StorageConfigDef.CONFIG_DEF.configKeys());
        CONFIG_DEF.groups().addAll(StorageConfigDef.CONFIG_DEF.groups());
        addS3Configurations();
    }

    /**
     * The position argument, 0 through 6, sets the display order of the keys inside the "S3"
     * group.
     */
    private static void addS3Configurations() {
        String group = "S3";
        // Both credentials default to null, so leaving them out yields null rather than an error.
        // The secret is of PASSWORD type, so getPassword returns a Password whose printed form
        // hides the value.
        CONFIG_DEF
                .define(AWS_ACCESS_KEY_ID,
                        ConfigDef.Type.STRING,
                        null,
                        ConfigDef.Importance.HIGH,
                        "the AWS access key ID used to obtain an S3Client.",
                        group,
                        0,
                        ConfigDef.Width.SHORT,
                        "AWS Access Key ID")
                .define(AWS_SECRET_ACCESS_KEY,
                        ConfigDef.Type.PASSWORD,
                        null,
                        ConfigDef.Importance.HIGH,
                        "the AWS secret access key used to obtain an S3Client",
                        group,
                        1,
                        ConfigDef.Width.SHORT,
                        "AWS Secret Access Key")
                .define(AWS_S3_SERVICE_ENDPOINT,
                        ConfigDef.Type.STRING,
                        null,
                        ConfigDef.Importance.MEDIUM,
                        "an alternate service endpoint to use over the default.",
                        group,
                        2,
                        ConfigDef.Width.MEDIUM,
                        "AWS Local S3 Implementation Host")
                .define(AWS_S3_SIGNING_REGION,
                        ConfigDef.Type.STRING,
                        Regions.DEFAULT_REGION.getName(),
                        ConfigDef.Importance.MEDIUM,
                        "the AWS region where we'll write our data. Default is " + Regions.DEFAULT_REGION.getName(),
                        group,
                        3,
                        ConfigDef.Width.SHORT,
                        "AWS S3 Region")
                .define(AWS_S3_BUCKET,
                        ConfigDef.Type.STRING,
                        ConfigDef.Importance.HIGH,
                        "the AWS S3 bucket where we'll write our data. Required.",
                        group,
                        4,
                        ConfigDef.Width.SHORT,
                        "AWS S3 Bucket")
                .define(AWS_S3_UPLOAD_BUFFER_SIZE,
                        ConfigDef.Type.INT,
                        FIVE_MEG,
                        ConfigDef.Importance.MEDIUM,
                        "the size of the upload buffer for each part file. Default is " + FIVE_MEG,
                        group,
                        5,
                        ConfigDef.Width.SHORT,
                        "AWS S3 Upload Buffer Size")
                .define(AWS_S3_CLIENT_FACTORY_CONFIG,
                        ConfigDef.Type.CLASS,
                        StandardAmazonS3ClientFactory.class,
                        ConfigDef.Importance.HIGH,
                        "the factory class used to create the underlying AmazonS3 client",
                        group,
                        6,
                        ConfigDef.Width.SHORT,
                        "AWS S3 Client Factory class");
    }

    /**
     * Configure this class.
     *
     * @param originals  the config
     * @param doLog      If the config is to be logged
     */
    public S3SinkConnectorConfig(Map<?, ?> originals, boolean doLog) {
        // When doLog is true, AbstractConfig logs the resolved values; the PASSWORD-typed secret
        // is masked in that output. Missing required keys, such as the bucket, and values of the
        // wrong type raise ConfigException here.
        super(CONFIG_DEF, originals, doLog);
    }

    /**
     * Configure this class.
     *
     * @param originals the config
     */
    public S3SinkConnectorConfig(Map<?, ?> originals) {
        // This is AbstractConfig's two-argument form, which logs the resolved values just like
        // passing true to the other constructor.
        super(CONFIG_DEF, originals);
    }

    /**
     * @return Version of S3SinkConnector
     */
    public static String getVersion() {
        // This returns the constant from S3SinkConnectorVersion without reading any configuration.
        return S3SinkConnectorVersion.VERSION;
    }

    /**
     * This returns the shared instance itself, not a copy, so the merged writer, storage and S3
     * keys are all visible to callers.
     */
    static ConfigDef getConfigDef() {
        return CONFIG_DEF;
    }

}
