/*
 * Stand-in, not NiFi: the task of the stand-in for NiFi's stateless source connector. Each
 * complete file of the folder (one without a hidden name) is read once; its lines are sent in
 * order, and the file is removed once the broker has taken all of them.
 */
package org.apache.nifi.kafka.connect;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;

public class StatelessNiFiSourceTask extends SourceTask {

    private Path directory;
    private String topic;
    /**
     * The files being sent, with the number of their records the broker has not taken yet.
     */
    private final Map<String, Integer> unsentRecords = new ConcurrentHashMap<>();

    @Override
    public void start(Map<String, String> props) {
        directory = Paths.get(props.get(StatelessNiFiSourceConnector.DIRECTORY_CONFIG));
        topic = props.get("topics");
    }

    @Override
    public List<SourceRecord> poll() throws InterruptedException {
        List<SourceRecord> records = new ArrayList<>();
        try (Stream<Path> files = Files.list(directory)) {
            for (Path file : files.sorted().collect(Collectors.toList())) {
                String name = file.getFileName().toString();
                if (name.startsWith(".") || !Files.isRegularFile(file) || unsentRecords.containsKey(name)) {
                    continue;
                }
                List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
                if (lines.isEmpty()) {
                    Files.delete(file);
                    continue;
                }
                unsentRecords.put(name, lines.size());
                for (String line : lines) {
                    records.add(new SourceRecord(Map.of("directory", directory.toString()), Map.of("file", name),
                            topic, null, null, null, Schema.STRING_SCHEMA, line));
                }
            }
        } catch (IOException e) {
            throw new ConnectException("failed to read the files of " + directory, e);
        }
        if (records.isEmpty()) {
            Thread.sleep(1000);
            return null;
        }
        return records;
    }

    @Override
    public void commitRecord(SourceRecord record, RecordMetadata metadata) {
        String name = (String) record.sourceOffset().get("file");
        if (unsentRecords.merge(name, -1, Integer::sum) == 0) {
            unsentRecords.remove(name);
            try {
                Files.deleteIfExists(directory.resolve(name));
            } catch (IOException e) {
                throw new ConnectException("failed to remove " + name, e);
            }
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public String version() {
        return StatelessNiFiSourceConnector.VERSION;
    }
}
