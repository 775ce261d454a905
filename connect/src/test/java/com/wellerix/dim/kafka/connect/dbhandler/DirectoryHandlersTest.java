/*
 * Drives the directory-backed source writer and sink reader against temporary folders, using one
 * topic of two partitions and the count 2 for each handler. With these settings each batch holds
 * four records, and the values go on counting from one batch to the next. The writer must leave
 * one file per batch and nothing in its temp folder. The reader must match values found as lines
 * in files, skipping names that begin with a dot, and after a successful verification it must look
 * only at files that are new.
 */
package com.wellerix.dim.kafka.connect.dbhandler;

import com.wellerix.dim.kafka.connect.ExpectedConsumerRecord;
import com.wellerix.dim.kafka.connect.ProducerRecordWithMetadata;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opentest4j.AssertionFailedError;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DirectoryHandlersTest {

    /**
     * One topic "t" with two partitions; the empty replication factor leaves it to the broker
     * default.
     */
    private static final List<NewTopic> TOPICS = List.of(new NewTopic("t", Optional.of(2), Optional.empty()));

    /**
     * Separate folders keep a listing of one from ever seeing the other's files.
     */
    @TempDir
    Path folder;
    @TempDir
    Path tempFolder;

    @Test
    void writerDropsOneCompleteFileOfLinesPerBatch() throws Exception {
        DirectoryWriterSourceConnectorExternalDbHandler writer = new DirectoryWriterSourceConnectorExternalDbHandler(
                folder.toFile(), tempFolder.toFile(), 2);

        writer.generateRecordsInSource(TOPICS);
        List<ExpectedConsumerRecord<String, String>> second = writer.generateRecordsInSource(TOPICS);

        assertEquals(List.of("4", "5", "6", "7"), second.stream().map(ExpectedConsumerRecord::getValue).collect(Collectors.toList()));
        // The writer's expected records have no key, partition or timestamp.
        assertEquals(new ExpectedConsumerRecord<>("t", null, "4"), second.get(0));
        try (Stream<Path> files = Files.list(folder)) {
            List<String> contents = files.map(file -> {
                try {
                    return Files.readString(file);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).sorted().collect(Collectors.toList());
            // One newline-terminated file per batch, with the second file going on from 4.
            assertEquals(List.of("0\n1\n2\n3\n", "4\n5\n6\n7\n"), contents);
        }
        try (Stream<Path> files = Files.list(tempFolder)) {
            // Nothing is left behind in the temp folder once a batch is written.
            assertEquals(0, files.count());
        }
    }

    @Test
    void readerChecksOnlyTheFilesThatAppearedSinceTheLastVerification() throws Exception {
        DirectoryReaderSinkConnectorExternalDbHandler reader = new DirectoryReaderSinkConnectorExternalDbHandler(TOPICS, 2, folder.toFile());
        List<ProducerRecordWithMetadata<String, String>> first = reader.generateRecords().stream()
                .map(record -> new ProducerRecordWithMetadata<>(record, null)).collect(Collectors.toList());
        // Keys equal values; 0 and 1 go to partition 0, and 2 and 3 go to partition 1.
        assertEquals(List.of(new ProducerRecord<>("t", 0, "0", "0"), new ProducerRecord<>("t", 0, "1", "1"),
                new ProducerRecord<>("t", 1, "2", "2"), new ProducerRecord<>("t", 1, "3", "3")),
                first.stream().map(ProducerRecordWithMetadata::getRecord).collect(Collectors.toList()));

        // No file exists yet, so the check fails with the AssertionFailedError that JUnit
        // assertions throw.
        assertThrows(AssertionFailedError.class, () -> reader.verifyRecordsAppeared(first));
        Files.writeString(folder.resolve("a.txt"), "0\n1\n2\n");
        Files.writeString(folder.resolve(".b.txt"), "3\n");
        assertThrows(AssertionFailedError.class, () -> reader.verifyRecordsAppeared(first));
        Files.writeString(folder.resolve("b.txt"), "3\n");
        // Values may be spread over several files; here 0 to 2 are in a.txt and 3 is in b.txt.
        reader.verifyRecordsAppeared(first);
        // After this, a.txt and b.txt count as seen and take no part in later checks.
        reader.updateAfterSuccessfulRecordVerification(first);

        List<ProducerRecordWithMetadata<String, String>> second = reader.generateRecords().stream()
                .map(record -> new ProducerRecordWithMetadata<>(record, null)).collect(Collectors.toList());
        // The next batch is 4 to 7, and only the already-seen files exist, so none of it has
        // appeared.
        reader.verifyRecordsDidNotAppear(second);
        assertThrows(AssertionFailedError.class, () -> reader.verifyRecordsAppeared(second));
        Files.writeString(folder.resolve("c.txt"), "4\n");
        // A single new file holding just 4, one of the four values, is enough to fail this check,
        // while verifyRecordsAppeared would still fail too.
        assertThrows(AssertionFailedError.class, () -> reader.verifyRecordsDidNotAppear(second));
    }
}
