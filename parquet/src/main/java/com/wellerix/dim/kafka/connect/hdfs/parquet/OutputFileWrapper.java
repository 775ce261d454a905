/*
 * Adapts an already-open Hadoop output stream to Parquet's OutputFile interface, so a Parquet
 * writer appends to that stream instead of opening a file itself. Both create methods wrap the
 * same stream and ignore the block size hint.
 */
package com.wellerix.dim.kafka.connect.hdfs.parquet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.parquet.hadoop.util.HadoopStreams;
import org.apache.parquet.io.OutputFile;
import org.apache.parquet.io.PositionOutputStream;

/**
 * Exposes the underlying {@link FSDataOutputStream} data through the {@link OutputFile} interface.
 */
public class OutputFileWrapper implements OutputFile {

    private FSDataOutputStream fsDataOutputStream;

    public OutputFileWrapper(FSDataOutputStream fsDataOutputStream) {
        this.fsDataOutputStream = fsDataOutputStream;
    }

    @Override
    public PositionOutputStream create(long blockSizeHint) {
        // Each call wraps the stream given at construction, so the caller decides which file is
        // written and when it is opened.
        return HadoopStreams.wrap(fsDataOutputStream);
    }

    @Override
    public PositionOutputStream createOrOverwrite(long blockSizeHint) {
        return HadoopStreams.wrap(fsDataOutputStream);
    }

    @Override
    public boolean supportsBlockSize() {
        return true;
    }

    @Override
    public long defaultBlockSize() {
        Configuration hdfsConf = new Configuration();
        // A fresh Configuration reads the local block size key and falls back to the literal
        // default when the key is not set.
        return hdfsConf.getLong("fs.local.block.size", 0x2000000L);
    }
}
