/*
 * Source-side helper for a connector that reads files from a directory. Each call writes one file
 * of numbered lines into a temp folder and moves it into the watched folder. It returns one
 * expected record per line, each carrying the topic name.
 */
package com.wellerix.dim.kafka.connect.dbhandler;

import com.wellerix.dim.kafka.connect.ExpectedConsumerRecord;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.kafka.clients.admin.NewTopic;

public class DirectoryWriterSourceConnectorExternalDbHandler implements SourceConnectorExternalDbHandler<String, String> {

    private final File folder;
    private final File tempFolder;
    private final int recordCountPerPartition;

    /**
     * Shared across calls, so every line value is unique over the whole test.
     */
    private int lastMessageIndex;

    public DirectoryWriterSourceConnectorExternalDbHandler(File folder, File tempFolder, int recordCountPerPartition) {
        this.folder = folder;
        this.tempFolder = tempFolder;
        this.recordCountPerPartition = recordCountPerPartition;
        this.lastMessageIndex = 0;
    }

    @Override
    public List<ExpectedConsumerRecord<String, String>> generateRecordsInSource(List<NewTopic> topics) throws Exception {
        List<ExpectedConsumerRecord<String, String>> result = new ArrayList<>();

        // A random UUID name keeps each new file from clashing with earlier ones.
        File dataFile = new File(tempFolder, UUID.randomUUID().toString());
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dataFile), StandardCharsets.UTF_8))) {
            for (NewTopic t : topics) {
                for (int partitionIdx = 0; partitionIdx < t.numPartitions(); partitionIdx++) {
                    for (int i = 0; i < recordCountPerPartition; i++, lastMessageIndex++) {
                        final String s = String.valueOf(lastMessageIndex);
                        result.add(new ExpectedConsumerRecord<>(t.name(), null, s));
                        writer.write(s);
                        writer.newLine();
                    }
                }
            }
            writer.flush();
        }

        // The file is completed in the temp folder and only then moved, so the watched folder
        // receives it whole. Files.move with no options throws if a file of that name already
        // exists there.
        Files.move(dataFile.toPath(), Paths.get(folder.getAbsolutePath(), dataFile.getName()));

        return result;
    }
}
