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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public class StandardAmazonS3ClientFactory implements AmazonS3ClientFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(StandardAmazonS3ClientFactory.class);

    private String awsAccessKeyId;
    private String awsSecretAccessKey;
    private String serviceEndpoint;
    private Regions signingRegion;


    @Override
    public void configure(final Map<String, ?> props) {
        S3SinkConnectorConfig config = new S3SinkConnectorConfig(props);
        awsAccessKeyId = config.getString("aws.access_key_id");
        awsSecretAccessKey = config.getString("aws.secret_access_key");
        serviceEndpoint = config.getString("aws.s3.service_endpoint");
        if (serviceEndpoint != null) {
            LOGGER.info("Using serviceEndpoint {}", serviceEndpoint);
        }

        final String regionName = config.getString("aws.s3.signing_region");
        // With no signing region configured, the SDK's default region is used. An unknown name
        // makes Regions.fromName throw.
        if (regionName != null) {
            signingRegion = Regions.fromName(regionName);
        }
        else {
            signingRegion = Regions.DEFAULT_REGION;
        }
    }


    @Override
    public AmazonS3 getClient() {
        // configure() always sets signingRegion, so null here means configure() was never called.
        Objects.requireNonNull(signingRegion, "region is null because of a coding error. No code called configure().");
        AWSCredentialsProvider credProviders= null;

        // Static credentials are used only when both the key id and the secret are set. Otherwise
        // no provider is passed and the builder falls back to its default credentials.
        if (awsAccessKeyId != null && awsSecretAccessKey != null) {
            final Map<String, String> basicProfileDef = new HashMap<>();
            basicProfileDef.put("aws_access_key_id", awsAccessKeyId);
            basicProfileDef.put("aws_secret_access_key", awsSecretAccessKey);

            BasicProfile basicProfile = new BasicProfile("KafkaConnectorProfile", basicProfileDef);
            credProviders = new ProfileStaticCredentialsProvider(basicProfile);
        }
        return getAmazonS3Client(credProviders);
    }

    private AmazonS3 getAmazonS3Client(@Nullable final AWSCredentialsProvider credProvider) {
        final AmazonS3ClientBuilder builder = getAmazonS3ClientBuilder();
        if (credProvider != null) {
            builder.withCredentials(credProvider);
        }

        return builder.build();
    }

    private AmazonS3ClientBuilder getAmazonS3ClientBuilder() {
        // With a custom endpoint, the region is only the signing region. Path-style access puts
        // the bucket in the URL path instead of the host name.
        if (serviceEndpoint != null) {
            return AmazonS3ClientBuilder.standard()
                    .withEndpointConfiguration(
                            new AwsClientBuilder.EndpointConfiguration(serviceEndpoint, signingRegion.getName())
                    )
                    .enablePathStyleAccess();
        }
        else {
            return AmazonS3ClientBuilder.standard()
                    .withRegion(signingRegion);
        }
    }

}
