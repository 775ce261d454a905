/*
 * Turns Kafka Connect sink records into Avro values and writes them through an AvroParquetWriter
 * onto the output stream of the current HDFS partition storage. doWrite converts each record's
 * schema; the first record, or a change of schema, makes postFlush build a new writer for that
 * schema. Writing needs a schema first: no writer exists until the first record arrives, and
 * doClose closes whichever writer was built last.
 */
package com.wellerix.dim.kafka.connect.hdfs.parquet;

import com.wellerix.dim.kafka.connect.converts.AvroConnectTranslator;
import com.wellerix.dim.kafka.connect.hdfs.HdfsPartitionStorage;
import com.wellerix.dim.kafka.connect.partition.writers.AbstractPartitionWriter;

import java.io.IOException;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.io.OutputFile;

/**
 * Writes Kafka records to Parquet format.
 */
public class ParquetPartitionWriter extends AbstractPartitionWriter {

    /**
     * Schema of the writer currently open; it stays null until the first record, and postFlush
     * builds nothing while it is null.
     */
    private Schema avroSchema;
    private AvroConnectTranslator avroConnectTranslator;
    private ParquetWriter<Object> parquetWriter;

    @Override
    public void configure(Map<String, ?> props) {
        avroConnectTranslator = new AvroConnectTranslator();
    }

    @Override
    protected void postOpen() {
    }

    @Override
    protected void doWrite(SinkRecord record) throws IOException {
        // Each record's schema is converted and compared by value with the current one, so an
        // equal schema keeps the same writer.
        Schema recordAvroSchema = avroConnectTranslator.fromConnectSchema(record.valueSchema());
        if (avroSchema == null) {
            avroSchema = recordAvroSchema;
            // the write schema has to be set prior to processing the first record
            postFlush();
        } else if (!avroSchema.equals(recordAvroSchema)) {
            // The new schema is stored before flushing so that the writer rebuilt in postFlush
            // uses it and not the old one.
            avroSchema = recordAvroSchema;
            // schema changed => flush the data
            if (currentConsumerPosition == -1) {
                //it's the first record, we are only initializing the file
                postFlush();
            } else {
                flush();
            }
        }

        // When this line is reached, parquetWriter exists, because the first record has already
        // set avroSchema and called postFlush.
        Object avroValue = avroConnectTranslator.fromConnectData(record.valueSchema(), record.value());
        parquetWriter.write(avroValue);
    }

    @Override
    protected void postFlush() throws IOException {
        // we expect avroSchema is set
        if (avroSchema != null) {
            // Any other storage type has no FSDataOutputStream to wrap, so the task fails with a
            // ConnectException.
            if (!(partitionStorage instanceof HdfsPartitionStorage)) {
                throw new ConnectException("Parquet output format only supports HdfsPartitionStorage");
            }

            HdfsPartitionStorage hdfsPartitionStorage = (HdfsPartitionStorage) partitionStorage;
            OutputFile outputFile = new OutputFileWrapper(hdfsPartitionStorage.getFsDataOutputStream());
            // A new writer is built over the storage's current stream each time, with Snappy
            // compression, dictionary encoding and overwrite mode.
            parquetWriter = AvroParquetWriter.builder(outputFile)
                    .withSchema(avroSchema)
                    .withCompressionCodec(CompressionCodecName.SNAPPY)
                    .withDictionaryEncoding(true)
                    .withWriteMode(ParquetFileWriter.Mode.OVERWRITE)
                    .build();
        }
    }

    @Override
    protected void doClose() throws IOException {
        // The writer is null if no record was ever written, so closing is skipped.
        if (parquetWriter != null) {
            parquetWriter.close();
        }
    }

    @Override
    public String extension() {
        return "parquet";
    }
}
