/*
 * Stand-in, not NiFi: the task of the stand-in for NiFi's stateless sink connector. Each batch is
 * written under a hidden name and renamed when complete, so a reader of the folder never sees a
 * partial file.
 */
package org.apache.nifi.kafka.connect;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;

public class StatelessNiFiSinkTask extends SinkTask {

    private Path directory;

    @Override
    public void start(Map<String, String> props) {
        directory = Paths.get(props.get(StatelessNiFiSourceConnector.DIRECTORY_CONFIG));
    }

    @Override
    public void put(Collection<SinkRecord> records) {
        if (records.isEmpty()) {
            return;
        }
        String name = UUID.randomUUID() + ".txt";
        Path hiddenFile = directory.resolve("." + name);
        try {
            Files.write(hiddenFile, records.stream().map(record -> String.valueOf(record.value())).collect(Collectors.toList()),
                    StandardCharsets.UTF_8);
            Files.move(hiddenFile, directory.resolve(name), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new ConnectException("failed to write " + directory.resolve(name), e);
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
