/*
 * Sink-side helper for an HDFS connector. It generates numbered records per partition, then checks
 * through HdfsRestApiHandler whether their values appear among the lines of the files in one fixed
 * HDFS folder. Each check lists and reads the whole folder again and keeps no memory of earlier
 * files.
 */
package com.wellerix.dim.kafka.connect.dbhandler;

import com.wellerix.dim.kafka.connect.ProducerRecordWithMetadata;
import com.wellerix.dim.kafka.connect.apihandler.HdfsRestApiHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertTrue;

public class HdfsSinkConnectorExternalDbHandler implements SinkConnectorExternalDbHandler<String, String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(HdfsSinkConnectorExternalDbHandler.class);

    /**
     * Every topic's output is looked for in this one folder.
     */
    private static final String HDFS_FOLDER = "/topics_output/hdfs_topic/";

    private final List<NewTopic> topics;
    private final int recordsPerPartition;
    private HdfsRestApiHandler hdfsRestApiHandler;

    /**
     * Continues across rounds, so values produced while the connector is paused differ from all
     * earlier values. This keeps the disjointness check from matching older output.
     */
    private int lastMessageIndex;

    public HdfsSinkConnectorExternalDbHandler(List<NewTopic> topics, int recordsPerPartition, String namenodeHostPort, String datanodeHostPort) {
        this.topics = topics;
        this.recordsPerPartition = recordsPerPartition;
        this.lastMessageIndex = 0;
        hdfsRestApiHandler = new HdfsRestApiHandler(namenodeHostPort, datanodeHostPort);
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
    public void verifyRecordsAppeared(List<ProducerRecordWithMetadata<String, String>> list) throws Exception {
        // Compared as sets, so duplicates and extra content in HDFS do not matter.
        final Set<String> newRecordValues = list.stream().map(r -> r.getRecord().value()).collect(Collectors.toSet());

        final Set<String> records = getRecordsFromHdfsFolder();

        assertTrue(records.containsAll(newRecordValues),
                () -> "New records missing from HDFS. New records: " + newRecordValues + " HDFS content: " + records);
    }

    @Override
    public void verifyRecordsDidNotAppear(List<ProducerRecordWithMetadata<String, String>> list) throws Exception {
        // Passes when none of these values occurs in any file. Unlike the directory variant, files
        // from earlier rounds are allowed.
        final Set<String> newRecordValues = list.stream().map(r -> r.getRecord().value()).collect(Collectors.toSet());

        final Set<String> records = getRecordsFromHdfsFolder();

        assertTrue(Collections.disjoint(newRecordValues, records), "Connector must not create new files while paused");
    }

    /**
     * Makes one listing request plus one read per entry.
     */
    private Set<String> getRecordsFromHdfsFolder() throws IOException {
        LOGGER.info("Reading data from {} HDFS folder...", HDFS_FOLDER);

        final Set<String> pathSuffixes = hdfsRestApiHandler.listPathSuffix(HDFS_FOLDER);

        final Set<String> records = new HashSet<>();
        for (String pathSuffix : pathSuffixes) {
            final String response = hdfsRestApiHandler.open(HDFS_FOLDER + pathSuffix);
            if (response != null && !response.isEmpty()) {
                // Content is split on "\n", so "0\n1\n" gives {"0", "1"}; String.split drops
                // trailing empty strings. Empty bodies are skipped, and duplicates across files
                // merge in the set.
                records.addAll(Arrays.asList(response.split("\n")));
            }
        }
        LOGGER.info("Read {} records from HDFS folder {}", records.size(), HDFS_FOLDER);

        return records;
    }

}
