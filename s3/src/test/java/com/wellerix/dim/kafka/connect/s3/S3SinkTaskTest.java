/*
 * Integration tests that drive S3SinkTask through start, open, put, preCommit, close and stop, and
 * also call S3PartitionStorage.configure directly. They then read the bucket back with a client
 * from StandardAmazonS3ClientFactory built from the same settings map. One test checks object
 * names and contents across two partitions and two commits. The others check that configure
 * rejects any upload buffer size but 5242880, and that it creates a missing bucket.
 */
package com.wellerix.dim.kafka.connect.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.wellerix.dim.kafka.connect.partition.writers.TextPartitionWriter;
import com.wellerix.dim.kafka.connect.s3.aws.StandardAmazonS3ClientFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.sink.SinkRecord;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs against the S3 server of the stack (bin/start), on localhost:9090.
 */
class S3SinkTaskTest {

    /**
     * The same map serves the task, the storage and the client factory; storage and writer classes
     * are given by name, and the buffer size as a decimal string.
     */
    private static Map<String, String> settings(String bucket, int uploadBufferSize) {
        Map<String, String> settings = new HashMap<>();
        settings.put("topics", "orders");
        settings.put("storage.class", S3PartitionStorage.class.getName());
        settings.put("partition.writer.class", TextPartitionWriter.class.getName());
        settings.put("aws.s3.bucket", bucket);
        settings.put("aws.s3.service_endpoint", "http://localhost:9090");
        settings.put("aws.access_key_id", "key");
        settings.put("aws.secret_access_key", "secret");
        settings.put("aws.s3.upload_buffer_size", String.valueOf(uploadBufferSize));
        return settings;
    }

    /**
     * Offsets rise by one per value from firstOffset; records(0, 3, "three", "four") gives offsets
     * 3 and 4 of partition 0, with no key.
     */
    private static List<SinkRecord> records(int partition, long firstOffset, String... values) {
        List<SinkRecord> records = new ArrayList<>();
        for (String value : values) {
            records.add(new SinkRecord("orders", partition, null, null, Schema.STRING_SCHEMA, value, firstOffset++));
        }
        return records;
    }

    /**
     * Maps each key in the bucket's listing to that object's content read as one string.
     */
    private static Map<String, String> objects(AmazonS3 s3, String bucket) {
        return s3.listObjects(bucket).getObjectSummaries().stream()
                .map(S3ObjectSummary::getKey)
                .collect(Collectors.toMap(key -> key, key -> s3.getObjectAsString(bucket, key)));
    }

    @Test
    void storesEachCommitOfAPartitionInAnObjectNamedAfterItsFirstOffset() {
        // a 5 MiB value makes the first object two parts, of 5 MiB and of the rest
        String large = "x".repeat(5242880);
        Map<String, String> settings = settings("task-test", 5242880);
        TopicPartition partition0 = new TopicPartition("orders", 0);
        TopicPartition partition1 = new TopicPartition("orders", 1);
        S3SinkTask task = new S3SinkTask();
        task.start(settings);
        task.open(List.of(partition0, partition1));

        task.put(records(0, 0, "zero", large, "two"));
        task.put(records(1, 5, "five"));
        // preCommit reports the offset after the last record stored in each partition: 2 + 1 = 3
        // for partition 0 and 5 + 1 = 6 for partition 1, even though the map passed in is empty.
        assertEquals(Map.of(partition0, new OffsetAndMetadata(3), partition1, new OffsetAndMetadata(6)), task.preCommit(Map.of()));

        // The second batch of partition 0 starts at offset 3, so it ends up in a separate object,
        // orders_0_3.txt, while partition 1 gets nothing new and stays at 6.
        task.put(records(0, 3, "three", "four"));
        assertEquals(Map.of(partition0, new OffsetAndMetadata(5), partition1, new OffsetAndMetadata(6)), task.preCommit(Map.of()));
        task.close(List.of(partition0, partition1));
        task.stop();

        StandardAmazonS3ClientFactory clientFactory = new StandardAmazonS3ClientFactory();
        clientFactory.configure(settings);
        // Keys follow topic_partition_firstOffset.txt, and TextPartitionWriter ends each value
        // with a newline; the 5 MiB value reads back whole from the first object.
        assertEquals(Map.of("orders_0_0.txt", "zero\n" + large + "\ntwo\n", "orders_1_5.txt", "five\n", "orders_0_3.txt", "three\nfour\n"),
                objects(clientFactory.getClient(), "task-test"));
    }

    @Test
    void uploadBufferSizeOtherThan5MiBFailsTheStorage() {
        // One byte under and one byte over 5 MiB both throw from configure with the same message,
        // while 5242880 itself is accepted.
        for (int size : new int[] {5242879, 5242881}) {
            IllegalStateException error = assertThrows(IllegalStateException.class,
                    () -> new S3PartitionStorage().configure(settings("bounds-test", size)));
            assertEquals("aws.s3.upload_buffer_size must be 5242880, not " + size, error.getMessage());
        }
        new S3PartitionStorage().configure(settings("bounds-test", 5242880));
    }

    @Test
    void bucketBeforeTheFirstSlashIsCreatedWhenMissing() {
        // The bucket that configure creates is named by the text before the first slash,
        // created-test.
        Map<String, String> settings = settings("created-test/x", 5242880);
        new S3PartitionStorage().configure(settings);

        StandardAmazonS3ClientFactory clientFactory = new StandardAmazonS3ClientFactory();
        clientFactory.configure(settings);
        assertTrue(clientFactory.getClient().doesBucketExistV2("created-test"));
    }
}
