/*
 * Runs the HDFS sink task end to end on the local file system with ParquetPartitionWriter, then
 * reads the output files back through parquet-avro. It checks three things: records with the same
 * schema go to one file, a change of schema starts another file, and preCommit reports the offset
 * after the last record.
 */
package com.wellerix.dim.kafka.connect.hdfs.parquet;

import com.wellerix.dim.kafka.connect.hdfs.HdfsPartitionStorage;
import com.wellerix.dim.kafka.connect.hdfs.HdfsSinkTask;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.parquet.avro.AvroParquetReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.io.LocalInputFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Parquet files written by the HDFS sink over the local file system, read back with parquet-avro.
 */
class ParquetPartitionWriterTest {

    /**
     * JUnit supplies a fresh directory, and hdfs.output points at its "out" subdirectory.
     */
    @TempDir
    Path dir;

    /**
     * Returns every record of one file under out/orders in Avro's toString form, so whole rows can
     * be compared as strings.
     */
    private List<String> readParquet(String file) throws Exception {
        List<String> records = new ArrayList<>();
        try (ParquetReader<GenericRecord> reader = AvroParquetReader.<GenericRecord>builder(
                new LocalInputFile(dir.resolve("out/orders").resolve(file))).build()) {
            // read() returns null at the end of the file, which ends the loop.
            for (GenericRecord record = reader.read(); record != null; record = reader.read()) {
                records.add(record.toString());
            }
        }
        return records;
    }

    @Test
    void writesReadableParquetAndStartsANewFileWhenTheSchemaChanges() throws Exception {
        Schema address = SchemaBuilder.struct().name("Address").field("city", Schema.STRING_SCHEMA).build();
        Schema order = SchemaBuilder.struct().name("Order")
                .field("id", Schema.INT32_SCHEMA)
                .field("name", Schema.STRING_SCHEMA)
                .field("note", Schema.OPTIONAL_STRING_SCHEMA)
                .field("address", address)
                .build();
        // Shares the name "Order" with the first schema and differs only in its fields.
        Schema orderWithAmount = SchemaBuilder.struct().name("Order")
                .field("id", Schema.INT32_SCHEMA)
                .field("amount", Schema.INT64_SCHEMA)
                .build();
        TopicPartition partition = new TopicPartition("orders", 2);

        HdfsSinkTask task = new HdfsSinkTask();
        task.start(Map.of("topics", "orders",
                "storage.class", HdfsPartitionStorage.class.getName(),
                "partition.writer.class", ParquetPartitionWriter.class.getName(),
                "hdfs.uri", "file:///",
                "hdfs.output", dir.resolve("out").toString()));
        task.open(List.of(partition));
        // Offsets 10 and 11 use the first schema and offset 12 the second. Offset 10 leaves the
        // optional note unset, so it reads back as null.
        task.put(List.of(
                new SinkRecord("orders", 2, null, null, order, new Struct(order).put("id", 1).put("name", "a")
                        .put("address", new Struct(address).put("city", "Graz")), 10),
                new SinkRecord("orders", 2, null, null, order, new Struct(order).put("id", 2).put("name", "b")
                        .put("note", "fragile").put("address", new Struct(address).put("city", "Linz")), 11),
                new SinkRecord("orders", 2, null, null, orderWithAmount, new Struct(orderWithAmount).put("id", 3).put("amount", 30L), 12)));
        // 13 is one past the last offset, 12.
        assertEquals(Map.of(partition, new OffsetAndMetadata(13)), task.preCommit(Map.of()));
        task.close(List.of(partition));

        // The first file holds offsets 10 and 11 and is named with 11. The second holds only
        // offset 12 and is named with 12.
        assertEquals(List.of("{\"id\": 1, \"name\": \"a\", \"note\": null, \"address\": {\"city\": \"Graz\"}}",
                "{\"id\": 2, \"name\": \"b\", \"note\": \"fragile\", \"address\": {\"city\": \"Linz\"}}"),
                readParquet("orders_2_11.parquet"));
        assertEquals(List.of("{\"id\": 3, \"amount\": 30}"), readParquet("orders_2_12.parquet"));
    }
}
