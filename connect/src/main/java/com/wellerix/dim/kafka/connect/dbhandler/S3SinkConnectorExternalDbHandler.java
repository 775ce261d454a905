/*
 * Checks what a sink connector wrote into an S3-compatible bucket, using string records it
 * generates itself. generateRecords fills every partition of each configured topic with records
 * whose key and value are the same counter value, and the counter carries over between calls so
 * each batch has fresh values. Both verify methods read every object in one fixed bucket, split
 * each object into lines, and compare that set of lines with the values sent.
 * verifyRecordsAppeared needs all sent values to be present, and verifyRecordsDidNotAppear needs
 * none of them to be present. A missing bucket counts as empty.
 */
package com.wellerix.dim.kafka.connect.dbhandler;

import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.wellerix.dim.kafka.connect.ProducerRecordWithMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.Assertions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sink handler that verifies the records written by the connector into an S3 mock bucket.
 */
public class S3SinkConnectorExternalDbHandler implements SinkConnectorExternalDbHandler<String, String> {
    private static final Logger LOGGER = LoggerFactory.getLogger(S3SinkConnectorExternalDbHandler.class);
    private final List<NewTopic> topics;
    private final int recordsPerPartition;
    /**
     * Counter that numbers records across all generateRecords calls and is never reset, e.g. two
     * topics of 3 partitions with recordsPerPartition 2 give values "0" to "11", and the next call
     * starts at "12".
     */
    private int lastMessageIndex;

    private static AmazonS3 s3Client;
    private static final String S3_BUCKET = "bucket-test";

    public S3SinkConnectorExternalDbHandler(List<NewTopic> topics, int recordsPerPartition, String s3MockHostPort) {
        // Sets a JVM-wide SDK system property that turns off the EC2 instance metadata lookup,
        // before the client is built.
        System.setProperty("com.amazonaws.sdk.disableEc2Metadata", "true");
        this.topics = topics;
        this.recordsPerPartition = recordsPerPartition;
        this.lastMessageIndex = 0;
        this.s3Client = createS3Client(s3MockHostPort);
    }

    /**
     * Path-style access keeps the bucket name in the URL path instead of prefixing it to the host,
     * so requests go to the plain host:port endpoint over http.
     */
    private AmazonS3 createS3Client(String s3MockHostPort) {
        return AmazonS3ClientBuilder.standard()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("http://" + s3MockHostPort, Regions.DEFAULT_REGION.getName()))
                .enablePathStyleAccess()
                .build();
    }

    @Override
    public List<ProducerRecord<String, String>> generateRecords() {
        List<ProducerRecord<String, String>> records = new ArrayList<>();
        for (NewTopic topic : topics) {
            // Records go out topic by topic, then by ascending partition, and each record is
            // pinned to an explicit partition.
            for (int partition = 0; partition < topic.numPartitions(); partition++) {
                for (int i = 0; i < recordsPerPartition; i++) {
                    records.add(new ProducerRecord<>(topic.name(), partition, String.valueOf(lastMessageIndex), String.valueOf(lastMessageIndex)));
                    lastMessageIndex++;
                }
            }
        }
        return records;
    }

    @Override
    public void verifyRecordsAppeared(List<ProducerRecordWithMetadata<String, String>> list) throws Exception {
        // Only values are compared, as a set, so duplicate values collapse and keys and metadata
        // are ignored.
        Set<String> newRecordValues = list.stream()
                .map(r -> r.getRecord().value())
                .collect(Collectors.toSet());

        Set<String> bucketRecords = getRecordsFromBucket();

        // This is a subset check: extra lines in the bucket, such as records from earlier batches,
        // do not fail it. The message supplier only runs on failure.
        Assertions.assertTrue(
                bucketRecords.containsAll(newRecordValues),
                () -> "New records missing from S3. New records: " + newRecordValues + " S3 content: " + bucketRecords);
    }

    @Override
    public void verifyRecordsDidNotAppear(List<ProducerRecordWithMetadata<String, String>> list) throws Exception {
        Set<String> newRecordValues = list.stream()
                .map(r -> r.getRecord().value())
                .collect(Collectors.toSet());

        Set<String> bucketRecords = getRecordsFromBucket();
        // Passes trivially when the bucket is missing or empty, because getRecordsFromBucket then
        // returns an empty set.
        Assertions.assertTrue(Collections.disjoint(newRecordValues, bucketRecords), "Connector must not create new files while paused");
    }

    private Set<String> getRecordsFromBucket() throws IOException {

        // Checks that the bucket exists first, so a missing bucket yields an empty set instead of
        // an error from listObjects.
        List<Bucket> buckets = s3Client.listBuckets();
        Optional<Bucket> maybeBucket = buckets.stream().filter(bucket -> bucket.getName().equals(S3_BUCKET)).findFirst();
        if (!maybeBucket.isPresent()) return Collections.emptySet();

        LOGGER.info("Reading records from {} S3 bucket...", S3_BUCKET);
        ObjectListing listing = s3Client.listObjects(S3_BUCKET);
        Set<String> records = new HashSet<>();
        if (listing != null && listing.getObjectSummaries() != null) {
            for (S3ObjectSummary objectSummary : listing.getObjectSummaries()) {
                String key = objectSummary.getKey();
                List<String> recordsForKey = getRecordsForKey(key);
                LOGGER.info("Found {} records in {}", recordsForKey.size(), key);
                records.addAll(recordsForKey);
            }
        }
        return records;
    }

    // Reads the whole object content and returns its lines.
    private List<String> getRecordsForKey(String key) throws IOException {
        try (InputStream is = s3Client.getObject(S3_BUCKET, key).getObjectContent();) {
            try (Scanner scanner = new Scanner(is)) {
                // The delimiter "\A" matches only at the start of input, so next() returns the
                // whole stream as one token in the platform default charset. split drops trailing
                // empty strings, e.g. "5\n6\n" gives ["5", "6"], while an empty object gives [""].
                String objectString = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
                return Arrays.asList(objectString.split("\n"));
            }
        }
    }
}
