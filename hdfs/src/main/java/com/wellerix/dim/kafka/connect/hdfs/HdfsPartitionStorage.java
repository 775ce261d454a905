/*
 * Writes one Kafka topic partition's output to a temporary HDFS file, commits it by renaming that
 * file to a name that carries the offset, and on restart recovers the highest committed offset
 * from those names. configure must run first: it builds the Hadoop configuration, logs in through
 * Kerberos when that is enabled, and creates the output root, which becomes the FileContext
 * working directory for all later relative paths. open then fixes the partition, extension and
 * temp path and opens the stream; bytes go through this object as an OutputStream; commit closes,
 * renames and reopens. Each filesystem action runs inside doAs when a Kerberos login exists, and
 * directly otherwise.
 */
package com.wellerix.dim.kafka.connect.hdfs;

import com.wellerix.dim.kafka.connect.storage.OffsetCommittable;
import com.wellerix.dim.kafka.connect.storage.PartitionStorage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileContext;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The instance is itself the stream handed to callers and forwards each byte to the current HDFS
 * stream, so callers keep one reference while commit swaps the underlying stream.
 */
public class HdfsPartitionStorage extends OutputStream implements PartitionStorage {
    private static final Logger LOG = LoggerFactory.getLogger(HdfsPartitionStorage.class);

    /**
     * Set only when Kerberos authentication is enabled; while null, actions run directly as the
     * process user without doAs.
     */
    private UserGroupInformation userGroupInformation;
    private FSDataOutputStream fsDataOutputStream;
    private TopicPartition topicPartition;
    private FileContext fileContext;
    /**
     * Relative to the working directory set in configure; topic "orders", partition 3 and
     * extension "avro" give orders/orders_3.avro.
     */
    private Path tempFilePath;
    private String fileExtension;

    public void configure(Map<String, ?> configs) {
        HdfsSinkConnectorConfig hdfsSinkConnectorConfig = new HdfsSinkConnectorConfig(configs);

        // load the hadoop configuration
        Configuration conf = new Configuration();
        String hadoopConfPath = hdfsSinkConnectorConfig.getString("hadoop.conf.path");

        // Without this path the Configuration keeps only what it loads by default.
        if (hadoopConfPath != null) {
            // let the library load the default properties if this option is not set
            LOG.info("loading hadoop config from {}", hadoopConfPath);
            conf.addResource(new Path(hadoopConfPath, "core-site.xml"));
            conf.addResource(new Path(hadoopConfPath, "hdfs-site.xml"));
        }

        // put all the extra properties here
        hdfsSinkConnectorConfig
                .originalsWithPrefix("hadoop.extra.config.")
                .forEach((key, value) -> conf.set(key, value.toString()));

        if (hdfsSinkConnectorConfig.getBoolean("hdfs.kerberos.authentication")) {
            // Authenticate via Kerberos
            conf.set("hadoop.security.authentication", "kerberos");
            String nameNodePrincipal = hdfsSinkConnectorConfig.getString("hdfs.kerberos.namenode.principal");

            // The namenode principal is needed for kerberized hadoop.
            conf.set("dfs.namenode.kerberos.principal", nameNodePrincipal);

            // UserGroupInformation has to see the Kerberos settings before the keytab login below,
            // or the login would not use Kerberos.
            UserGroupInformation.setConfiguration(conf);

            String userPrincipal = hdfsSinkConnectorConfig.getString("hdfs.kerberos.user.principal");
            String pathToKeytabFile = hdfsSinkConnectorConfig.getString("hdfs.kerberos.keytab.path");

            try {
                // Resolve the _HOST symbol in the principal
                String qualifiedUserPrincipal = SecurityUtil.getServerPrincipal(userPrincipal, InetAddress.getLocalHost());
                UserGroupInformation.loginUserFromKeytab(qualifiedUserPrincipal, pathToKeytabFile);
                userGroupInformation = UserGroupInformation.getLoginUser();
            } catch (IOException e) {
                LOG.error("failed to authenticate via Kerberos", e);
                throw new ConnectException(e);
            }
        }

        String hdfsUri = hdfsSinkConnectorConfig.getString("hdfs.uri");
        String outputPath = hdfsSinkConnectorConfig.getString("hdfs.output");

        // fileContext is assigned inside the action so it is obtained as the logged-in user when
        // doAs is used.
        PrivilegedExceptionAction<Void> createRootOutputDirAction = () -> {
            // try to create the root output directory as well
            // File context doesn't expose the features as File system
            // We wish to create the root directory with full access
            fileContext = FileContext.getFileContext(URI.create(hdfsUri), conf);
            Path path = new Path(outputPath);
            fileContext.mkdir(path, FileContext.DIR_DEFAULT_PERM, true);
            // also let FileContext set the working path
            fileContext.setWorkingDirectory(path);
            return null;
        };

        try {
            if (userGroupInformation != null) {
                userGroupInformation.doAs(createRootOutputDirAction);
            } else {
                createRootOutputDirAction.run();
            }
        } catch (FileAlreadyExistsException e) {
            LOG.info("{} already exists", outputPath);
        } catch (Exception e) {
            LOG.error("Hadoop file system exception", e);
            throw new ConnectException(e);
        }
    }

    public void open(TopicPartition topicPartition, String fileExtension) throws Exception {
        this.topicPartition = topicPartition;
        this.fileExtension = fileExtension;

        // One temp name per partition, so reopening the same partition reuses and overwrites the
        // same file.
        String fileName = String.format("%s_%d.%s", topicPartition.topic(), topicPartition.partition(), fileExtension);
        this.tempFilePath = new Path(topicPartition.topic(), fileName);

        PrivilegedExceptionAction<Void> createTempFileAction = () -> {
            // first create a temporary file to write into
            // an existing temporary file is overwritten
            fsDataOutputStream = fileContext.create(
                    tempFilePath,
                    EnumSet.of(CreateFlag.CREATE, CreateFlag.OVERWRITE),
                    Options.CreateOpts.CreateParent.createParent());
            return null;
        };

        // Unlike configure, failures here are not wrapped and reach the caller unchanged.
        if (userGroupInformation != null) {
            userGroupInformation.doAs(createTempFileAction);
        } else {
            createTempFileAction.run();
        }
    }

    public OutputStream getOutputStream() {
        return this;
    }

    @Override
    public void write(int b) throws IOException {
        // Only the single-byte write is overridden, so OutputStream's default array writes reach
        // the HDFS stream one byte at a time through here.
        fsDataOutputStream.write(b);
    }

    @Override
    public void flush() throws IOException {
        super.flush();
        fsDataOutputStream.flush();
    }

    @Override
    public void close() throws IOException {
        // Closes the current HDFS stream without renaming, so bytes written since the last commit
        // stay under the temp name and are overwritten on the next open.
        super.close();
        fsDataOutputStream.close();
    }

    /**
     * If open never ran, nothing happens and the callback is not invoked; otherwise the order is
     * close, rename, recreate, then callback.
     */
    public void commit(long offset, OffsetCommittable.CommitCallback commitCallback) throws Exception {
        if (fsDataOutputStream != null) {
            // Closing before the rename pushes all written bytes into the file, so the committed
            // file is complete when it gets its final name.
            fsDataOutputStream.close();

            PrivilegedExceptionAction<Void> commitAction = () -> {
                commitToHdfs(offset);
                // NOTE: must create a new temp file so subsequent writes go to the file
                // if we don't recreate the file here, the next write will fail because the stream
                // has been closed
                fsDataOutputStream = fileContext.create(
                        tempFilePath,
                        EnumSet.of(CreateFlag.CREATE, CreateFlag.OVERWRITE),
                        Options.CreateOpts.CreateParent.createParent());
                // Reached only when both the rename and the new temp file succeeded; any exception
                // before it propagates and the callback never fires.
                commitCallback.commitCompleted();
                return null;
            };

            if (userGroupInformation != null) {
                userGroupInformation.doAs(commitAction);
            } else {
                commitAction.run();
            }
        }
    }

    @Override
    public Long lastCommittedOffset() {
        // The topic, partition and extension set by open define which files count as completed.
        if (topicPartition == null) {
            throw new IllegalStateException("the partition storage hasn't been opened yet");
        }

        PrivilegedAction<Long> recoverLastCommittedOffsetAction = () -> {
            FileStatus[] allCompletedFiles = getAllCompletedFiles(topicPartition);
            LOG.info("found completed files {}", Arrays.toString(allCompletedFiles));
            return recoverLastOffset(allCompletedFiles);
        };

        if (userGroupInformation != null) {
            return userGroupInformation.doAs(recoverLastCommittedOffsetAction);
        } else {
            return recoverLastCommittedOffsetAction.run();
        }
    }

    /**
     * Returns the raw current stream, which commit closes and replaces, so a held reference is no
     * longer usable after a commit.
     */
    public FSDataOutputStream getFsDataOutputStream() {
        return fsDataOutputStream;
    }

    private void commitToHdfs(long offset) throws IOException {
        // rename the temp file to the final name so next time upon restart, we know up until what
        // offset a file exists on HDFS
        // NOTE: underlying hdfs storage of rename operation is atomic, so the rename is an atomic call
        String finalFileName = String.format("%s_%d_%d.%s", topicPartition.topic(), topicPartition.partition(), offset, fileExtension);
        Path finalNamePath = new Path(topicPartition.topic(), finalFileName);

        fileContext.rename(tempFilePath, finalNamePath, Options.Rename.OVERWRITE);
        LOG.info("committed {} to {}", tempFilePath.getName(), finalFileName);
    }

    /**
     * Expects a name with the extension already removed: "orders_3_1500" gives 1500, while a name
     * with no underscore or a non-numeric suffix gives null.
     */
    private Long extractOffsetSuffix(String file) {
        if (file == null || file.isEmpty()) {
            return null;
        }

        int indexOfLastUnderscore = file.lastIndexOf('_');
        if (indexOfLastUnderscore != -1) {
            try {
                return Long.parseLong(file.substring(indexOfLastUnderscore + 1));
            } catch (NumberFormatException e) {
                LOG.error("offset suffix of file {} not in number format", file);
            }
        }

        return null;
    }

    private FileStatus[] getAllCompletedFiles(TopicPartition topicPartition) {
        Path topicDir = new Path(topicPartition.topic());

        // match all the completed files, topic_partition_offset.extension
        // the offset is unknown
        String regex = String.format("%s_%d_\\d+\\.%s", topicPartition.topic(), topicPartition.partition(), fileExtension);
        Pattern pattern = Pattern.compile(regex);

        try {
            // Lists only the direct entries of the topic directory and keeps those whose name
            // matches the whole pattern.
            return this.fileContext.util().listStatus(topicDir, (Path p) ->
                    pattern.matcher(p.getName()).matches()
            );
        } catch (FileNotFoundException e) {
            // probably directory doesn't exist
            // which most likely means it's the first launch
            // ignore the error
            LOG.warn("failed to find any completed file, {}", e.getLocalizedMessage());
            // A missing topic directory yields an empty array, which recoverLastOffset turns into
            // -1.
            return new FileStatus[]{};
        } catch (IOException e) {
            throw new ConnectException("failed to list the completed files of " + topicPartition, e);
        }
    }

    /**
     * The name filter guarantees a numeric suffix, so each file yields an offset;
     * orders_3_900.avro and orders_3_1500.avro give 1500, and no files give -1.
     */
    private Long recoverLastOffset(FileStatus[] completedFiles) {
        return Arrays.stream(completedFiles)
                .map(fileStatus -> fileStatus.getPath().getName())
                .map(this::trimExtension)
                .mapToLong(this::extractOffsetSuffix)
                .max()
                .orElse(-1);
    }

    private String trimExtension(String filename) {
        if (filename != null) {
            // Cuts at the last ".avro"-style occurrence, so "orders_3_1500.avro" becomes
            // "orders_3_1500"; names without the extension come back unchanged.
            int startIndexOfExtension = filename.lastIndexOf("." + fileExtension);
            if (startIndexOfExtension != -1) {
                return filename.substring(0, startIndexOfExtension);
            }
        }

        return filename;
    }
}
