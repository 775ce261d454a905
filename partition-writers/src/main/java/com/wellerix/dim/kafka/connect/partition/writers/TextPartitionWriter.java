/*
 * Writes each record value's string form followed by "\n" as UTF-8 to the storage's stream. Files
 * get the extension "txt".
 */
package com.wellerix.dim.kafka.connect.partition.writers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.kafka.connect.sink.SinkRecord;

/**
 * Writes each record's value as one line of UTF-8 text.
 */
public class TextPartitionWriter extends AbstractPartitionWriter {

    @Override
    protected void doWrite(SinkRecord record) throws IOException {
        // The stream is fetched on every write, so a new stream from the storage after a commit is
        // picked up. A null value is written as "null".
        partitionStorage.getOutputStream().write((record.value() + "\n").getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void doClose() throws IOException {
        // Only flushes. The base class close() closes the stream itself.
        partitionStorage.getOutputStream().flush();
    }

    @Override
    public String extension() {
        return "txt";
    }
}
