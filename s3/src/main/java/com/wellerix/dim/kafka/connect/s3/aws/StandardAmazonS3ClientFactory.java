/*
 * Produces AmazonS3 clients from connector settings, which must first be parsed by configure()
 * into credentials, an optional endpoint and a signing region. getClient() then builds a new
 * client on each call. It uses static credentials only when both the key ID and the secret were
 * supplied, and otherwise leaves the builder's default credential lookup in place. A configured
 * endpoint switches the builder to that endpoint with path-style access, while without one only
 * the region is set.
 */
package com.wellerix.dim.kafka.connect.s3.aws;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.profile.internal.BasicProfile;
import com.amazonaws.auth.profile.internal.ProfileStaticCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.wellerix.dim.kafka.connect.s3.S3SinkConnectorConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

import org.apache.kafka.common.config.types.Password;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates regular Amazon S3 clients. When a service endpoint is configured, the clients are set up for that
 * alternate endpoint with path style access.
 */
@NotThreadSafe
public class StandardAmazonS3ClientFactory implements AmazonS3ClientFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(StandardAmazonS3ClientFactory.class);
    /**
     * These fields are null until configure() runs; only signingRegion is guaranteed non-null
     * afterwards.
     */
    private String awsAccessKeyId;
    private String awsSecretAccessKey;
    private String serviceEndpoint;
    private Regions signingRegion;

    /**
     * {@inheritDoc}
     */
    @Override
    public void configure(Map<String, ?> settings) {
        // These settings are parsed with the full connector definition, so they must also satisfy
        // its required keys, such as the bucket.
        S3SinkConnectorConfig config = new S3SinkConnectorConfig(settings);
        awsAccessKeyId = config.getString(S3SinkConnectorConfig.AWS_ACCESS_KEY_ID);
        Password secretAccessKey = config.getPassword(S3SinkConnectorConfig.AWS_SECRET_ACCESS_KEY);
        // Unwraps the Password, keeping null when no secret was configured.
        awsSecretAccessKey = secretAccessKey == null ? null : secretAccessKey.value();
        serviceEndpoint = config.getString(S3SinkConnectorConfig.AWS_S3_SERVICE_ENDPOINT);
        if (serviceEndpoint != null) {
            LOGGER.info("Using serviceEndpoint {}", serviceEndpoint);
        }

        // The region key has a default, so this is null only if null is set explicitly. An
        // unrecognised name makes Regions.fromName throw IllegalArgumentException.
        String regionName = config.getString(S3SinkConnectorConfig.AWS_S3_SIGNING_REGION);
        if (regionName != null) {
            signingRegion = Regions.fromName(regionName);
        } else {
            signingRegion = Regions.DEFAULT_REGION;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AmazonS3 getClient() {
        // configure() always sets signingRegion, so null here means configure() was never called.
        Objects.requireNonNull(signingRegion, "region is null because of a coding error. No code called configure().");
        AWSCredentialsProvider credProvider;

        // If only one of the two credentials is set, this falls through to a null provider, and
        // the builder uses its default credential lookup.
        if (awsAccessKeyId != null && awsSecretAccessKey != null) {
            Map<String, String> props = new HashMap<>();
            props.put("aws_access_key_id", awsAccessKeyId);
            props.put("aws_secret_access_key", awsSecretAccessKey);
            // The profile property names are the ones ProfileStaticCredentialsProvider reads the
            // key pair from.
            BasicProfile basicProfile = new BasicProfile("KafkaConnectorProfile", props);
            credProvider = new ProfileStaticCredentialsProvider(basicProfile);
        } else {
            credProvider = null;
        }
        return getAmazonS3Client(credProvider);
    }

    private AmazonS3 getAmazonS3Client(@Nullable AWSCredentialsProvider cp) {
        // A new builder, and therefore a new client, is made on every call; clients are not
        // cached.
        AmazonS3ClientBuilder builder = getAmazonS3ClientBuilder();
        if (cp != null) {
            builder.withCredentials(cp);
        }
        return builder.build();
    }

    private AmazonS3ClientBuilder getAmazonS3ClientBuilder() {
        // The endpoint is paired with the signing region for request signing. Path-style access
        // puts the bucket name in the URL path instead of the host name.
        if (serviceEndpoint != null) {
            return AmazonS3ClientBuilder.standard()
                    .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(serviceEndpoint, signingRegion.getName()))
                    .enablePathStyleAccess();
        }
        // With no custom endpoint, only the region is set and the SDK resolves the standard S3
        // endpoint for it.
        return AmazonS3ClientBuilder.standard()
                .withRegion(signingRegion);
    }
}
