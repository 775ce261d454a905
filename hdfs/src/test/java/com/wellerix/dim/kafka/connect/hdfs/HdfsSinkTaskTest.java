package com.wellerix.dim.kafka.connect.hdfs;

import com.wellerix.dim.kafka.connect.partition.writers.TextPartitionWriter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.DelegateToFileSystem;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTaskContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

/**
 * The HDFS sink over the local file system (file://).
 */
class HdfsSinkTaskTest {

    private static final TopicPartition PARTITION = new TopicPartition("hdfs_topic", 0);

    @TempDir
    Path dir;

    /**
     * The caller's Hadoop settings are copied first, so the fixed keys put on top win over any key
     * with the same name. Zero connect retries makes an unreachable address fail at once instead
     * of being retried.
     */
    private HdfsSinkTask startTask(SinkTaskContext context, String hdfsUri, Map<String, String> hadoopSettings) {
        HdfsSinkTask task = new HdfsSinkTask();
        task.initialize(context);
        Map<String, String> settings = new HashMap<>(hadoopSettings);
        settings.putAll(Map.of("topics", "hdfs_topic",
                "storage.class", HdfsPartitionStorage.class.getName(),
                "partition.writer.class", TextPartitionWriter.class.getName(),
                "hdfs.uri", hdfsUri,
                "hdfs.output", dir.resolve("out").toString(),
                "hadoop.extra.config.ipc.client.connect.max.retries", "0"));
        task.start(settings);
        return task;
    }

    /**
     * Value "value-N" at offset N with a null key, all on partition 0.
     */
    private static SinkRecord record(long offset) {
        return new SinkRecord("hdfs_topic", 0, null, null, Schema.STRING_SCHEMA, "value-" + offset, offset);
    }

    /**
     * Sorted names of the topic folder, skipping any that begin with a dot.
     */
    private List<String> files() throws Exception {
        try (Stream<Path> files = Files.list(dir.resolve("out/hdfs_topic"))) {
            return files.map(file -> file.getFileName().toString()).filter(name -> !name.startsWith(".")).sorted()
                    .collect(Collectors.toList());
        }
    }

    @Test
    void commitsEachFlushAsAFileNamedAfterItsLastOffsetAndResumesAfterTheHighest() throws Exception {
        SinkTaskContext context = mock(SinkTaskContext.class);
        HdfsSinkTask task = startTask(context, "file:///", Map.of());
        task.open(List.of(PARTITION));
        // The output folder is empty, so no offset is set on open.
        verify(context, never()).offset(any(TopicPartition.class), anyLong());

        task.put(List.of(record(0), record(1), record(2)));
        // The returned offset is the next one to read: the last record put was 2, so the answer is
        // 3.
        assertEquals(Map.of(PARTITION, new OffsetAndMetadata(3)), task.preCommit(Map.of()));
        task.put(List.of(record(3)));
        assertEquals(Map.of(PARTITION, new OffsetAndMetadata(4)), task.preCommit(Map.of()));
        // Record 4 is put but no preCommit follows before the partition closes.
        task.put(List.of(record(4)));
        task.close(List.of(PARTITION));
        task.stop();

        // The names ending in 2 and 3 are the two flushes, named after their last offsets; the
        // list must also contain the name without an offset.
        assertEquals(List.of("hdfs_topic_0.txt", "hdfs_topic_0_2.txt", "hdfs_topic_0_3.txt"), files());
        assertEquals("value-0\nvalue-1\nvalue-2\n", Files.readString(dir.resolve("out/hdfs_topic/hdfs_topic_0_2.txt")));
        assertEquals("value-3\n", Files.readString(dir.resolve("out/hdfs_topic/hdfs_topic_0_3.txt")));

        SinkTaskContext nextContext = mock(SinkTaskContext.class);
        startTask(nextContext, "file:///", Map.of()).open(List.of(PARTITION));
        // The highest committed name ends in 3, so the new task seeks to 4.
        verify(nextContext).offset(PARTITION, 4);
    }

    @Test
    void unreachableFileSystemFailsTheTask() throws Exception {
        // Nothing listens on port 1, so opening the partition fails.
        HdfsSinkTask task = startTask(mock(SinkTaskContext.class), "hdfs://localhost:1", Map.of());
        assertThrows(ConnectException.class, () -> task.open(List.of(PARTITION)));
    }

    @Test
    void failedListingOfTheCommittedFilesFailsTheTaskInsteadOfStartingOver() {
        // fs.AbstractFileSystem.file.impl chooses Hadoop's implementation for the file scheme,
        // which swaps in the failing file system below.
        HdfsSinkTask task = startTask(mock(SinkTaskContext.class), "file:///",
                Map.of("hadoop.extra.config.fs.AbstractFileSystem.file.impl", ListingFailsFs.class.getName()));
        ConnectException error = assertThrows(ConnectException.class, () -> task.open(List.of(PARTITION)));
        // The IOException from the listing is kept as the cause, so the task fails rather than
        // treating the partition as empty.
        assertEquals("listing failed", error.getCause().getMessage());
    }

    /**
     * The local file system, whose listings fail.
     */
    public static class ListingFailsFs extends DelegateToFileSystem {
        /**
         * Hadoop creates AbstractFileSystem classes by reflection through a public (URI,
         * Configuration) constructor. This one wraps the raw local file system for the file
         * scheme, with no authority needed.
         */
        public ListingFailsFs(URI uri, Configuration conf) throws IOException, URISyntaxException {
            super(uri, new RawLocalFileSystem(), conf, "file", false);
        }

        @Override
        public FileStatus[] listStatus(org.apache.hadoop.fs.Path path) throws IOException {
            // Every listing fails, whatever the path.
            throw new IOException("listing failed");
        }
    }
}
