package com.wellerix.dim.kafka.connect.s3.aws;

import com.amazonaws.services.s3.AmazonS3;

import org.apache.kafka.common.Configurable;

/**
 * Creates the S3 client of a sink, configured from the connector's settings.
 */
public interface AmazonS3ClientFactory extends Configurable {

    AmazonS3 getClient();
}
