package com.wellerix.dim.kafka.connect.partition.writers;

import com.wellerix.dim.kafka.connect.storage.PartitionStorage;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.sink.SinkRecord;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Checks that TextPartitionWriter commits nothing before any write, and commits once per flush at
 * the last written offset. A repeated flush with no new writes adds no commit. MemoryStorage saves
 * its buffer and swaps in a new one on each commit, so each committed file can be checked on its
 * own.
 */
class TextPartitionWriterTest {

    /**
     * Keeps each committed file in memory, named by the offset it was committed at.
     */
    private static class MemoryStorage implements PartitionStorage {
        /**
         * Kept in step with committedOffsets: entry i of each list belongs to the same commit.
         */
        private final List<String> committedFiles = new ArrayList<>();
        private final List<Long> committedOffsets = new ArrayList<>();
        private ByteArrayOutputStream file = new ByteArrayOutputStream();

        @Override
        public void configure(Map<String, ?> configs) {
        }

        @Override
        public void open(TopicPartition topicPartition, String fileExtension) {
        }

        @Override
        public OutputStream getOutputStream() {
            return file;
        }

        @Override
        public void commit(long offset, CommitCallback commitCallback) {
            // The buffer is saved before it is replaced. The writer fetches the stream on every
            // write, so later records go to the new buffer.
            committedFiles.add(file.toString(StandardCharsets.UTF_8));
            committedOffsets.add(offset);
            file = new ByteArrayOutputStream();
            // The callback runs last, so the writer's committedOffset changes only after the file
            // is recorded.
            commitCallback.commitCompleted();
        }

        @Override
        public Long lastCommittedOffset() {
            // Returns -1 before any commit, as OffsetCommittable specifies.
            return committedOffsets.isEmpty() ? -1L : committedOffsets.get(committedOffsets.size() - 1);
        }
    }

    private static SinkRecord record(long offset, String value) {
        return new SinkRecord("t", 1, null, null, Schema.STRING_SCHEMA, value, offset);
    }

    @Test
    void flushCommitsWhatWasWrittenOnceAtTheLastOffset() throws Exception {
        MemoryStorage storage = new MemoryStorage();
        TextPartitionWriter writer = new TextPartitionWriter();
        writer.open(new TopicPartition("t", 1), storage);

        // The position is still -1 here, so flush returns before reaching the storage.
        writer.flush();
        assertEquals(List.of(), storage.committedOffsets, "nothing written: no commit");
        assertEquals(-1, writer.committedOffset());

        writer.write(record(7, "a"));
        writer.write(record(8, "b"));
        // Commits "a\nb\n" at offset 8, the last record written.
        writer.flush();
        // The position was reset by the first flush, so this one adds no commit, and only offsets
        // 8 and 9 end up committed.
        writer.flush();
        writer.write(record(9, "c"));
        writer.flush();

        assertEquals(List.of(8L, 9L), storage.committedOffsets);
        assertEquals(List.of("a\nb\n", "c\n"), storage.committedFiles);
        assertEquals(9, writer.committedOffset());
    }
}
