/*
 * Sink-side test helper for a connector that writes lines into files in a directory.
 * generateRecords makes numbered string records for every partition of every topic.
 * verifyRecordsAppeared reads each file not seen before and checks that all sent values are among
 * its lines. updateAfterSuccessfulRecordVerification then marks those files as seen, so the next
 * round looks only at newer files. verifyRecordsDidNotAppear requires that no unseen file exists.
 * The update step relies on the latestNewFiles list left by verifyRecordsAppeared, so verification
 * must come first.
 */
package com.wellerix.dim.kafka.connect.dbhandler;

import com.wellerix.dim.kafka.connect.ProducerRecordWithMetadata;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.ProducerRecord;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class DirectoryReaderSinkConnectorExternalDbHandler implements SinkConnectorExternalDbHandler<String, String> {

    private final List<NewTopic> topics;
    private final int recordsPerPartition;
    private final File directory;
    /**
     * Names of files already verified. Files are matched by name only, so a seen file that grows
     * later is not read again.
     */
    private final Set<String> filesInOutputDir;
    /**
     * Null until readRecordsFromFiles first runs.
     */
    private List<File> latestNewFiles;
    /**
     * Shared across calls, so values never repeat between rounds.
     */
    private int lastMessageIndex;

    public DirectoryReaderSinkConnectorExternalDbHandler(List<NewTopic> topics, int recordsPerPartition, File directory) {
        this.topics = topics;
        this.recordsPerPartition = recordsPerPartition;
        this.directory = directory;
        this.filesInOutputDir = new HashSet<>();
        this.lastMessageIndex = 0;
    }

    @Override
    public List<ProducerRecord<String, String>> generateRecords() {
        List<ProducerRecord<String, String>> result = new ArrayList<>();
        for (NewTopic t : topics) {
            for (int partitionIdx = 0; partitionIdx < t.numPartitions(); partitionIdx++) {
                for (int i = 0; i < recordsPerPartition; i++, lastMessageIndex++) {
                    result.add(new ProducerRecord<>(t.name(), partitionIdx, String.valueOf(lastMessageIndex), String.valueOf(lastMessageIndex)));
                }
            }
        }
        return result;
    }

    @Override
    public void verifyRecordsAppeared(List<ProducerRecordWithMetadata<String, String>> newRecords) throws Exception {
        // Values are matched against whole lines. containsAll ignores duplicates and any extra
        // lines in the files.
        final List<String> newRecordValues = newRecords.stream().map(r -> r.getRecord().value()).collect(Collectors.toList());

        final Set<String> fileRecords = readRecordsFromFiles();

        assertTrue(fileRecords.containsAll(newRecordValues),
                () -> "New records missing from new files. New records: " + newRecordValues + " file content: " + fileRecords);
    }

    @Override
    public void updateAfterSuccessfulRecordVerification(List<ProducerRecordWithMetadata<String, String>> records) {
        // Uses the files found by the latest verifyRecordsAppeared; calling this first throws a
        // NullPointerException.
        filesInOutputDir.addAll(latestNewFiles.stream().map(File::getName).collect(Collectors.toList()));
    }

    @Override
    public void verifyRecordsDidNotAppear(List<ProducerRecordWithMetadata<String, String>> newRecords) {
        // Any unseen file fails, whatever its content.
        assertTrue(listNewFilesInDir().isEmpty(),
                "Connector must not create new files while paused");
    }

    private Set<String> readRecordsFromFiles() throws IOException {
        latestNewFiles = listNewFilesInDir();
        // With no new files, the check fails here before any content is compared.
        assertFalse(latestNewFiles.isEmpty(), "Connector did not create new files with new data");

        Set<String> result = new HashSet<>();
        for (File newFile : latestNewFiles) {
            try (BufferedReader reader = new BufferedReader(new FileReader(newFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    result.add(line);
                }
            }
        }
        return result;
    }

    private List<File> listNewFilesInDir() {
        // listFiles returns null when the path is not a directory or cannot be read.
        File[] dirContent = directory.listFiles();
        if (dirContent == null) {
            throw new IllegalStateException("Expected a directory under path: " + directory.getAbsolutePath());
        }

        // Hidden files are skipped, as are names recorded in filesInOutputDir.
        return Arrays.stream(dirContent)
                .filter(f -> !f.isHidden() && !filesInOutputDir.contains(f.getName()))
                .collect(Collectors.toList());
    }
}
