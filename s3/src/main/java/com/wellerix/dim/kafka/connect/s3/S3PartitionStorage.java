package com.wellerix.dim.kafka.connect.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.wellerix.dim.kafka.connect.s3.aws.AmazonS3ClientFactory;
import com.wellerix.dim.kafka.connect.storage.OffsetCommittable;
import com.wellerix.dim.kafka.connect.storage.PartitionStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FileStorage implementation for S3
 */
@SuppressWarnings("UnstableApiUsage")
@NotThreadSafe
public class S3PartitionStorage extends OutputStream implements PartitionStorage, KafkaOffsetListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(S3PartitionStorage.class);
    private static final String AWS_S3_PATH_SEPARATOR = "/";

    private ByteArrayOutputStream byteArrayOutputStream;
    private int maxBufferSize;
    /**
     * Byte offset of the next part within the object, which is the sum of the sizes of all parts
     * uploaded so far.
     */
    private long filePosition;
    /**
     * Incremented before each upload, so the first part is number 1.
     */
    private int partNumber;
    private String bucketName;
    private String keyName;                         // The key in the S3 bucket
    private List<PartETag> partETags;
    private InitiateMultipartUploadResult initResponse;
    private AmazonS3 s3Client;
    private TopicPartition topicPartition;
    private String fileExtension;

    @SuppressWarnings("squid:S2095")
    public S3PartitionStorage() {
        byteArrayOutputStream = new ByteArrayOutputStream();
        partETags = new ArrayList<>();
    }

    /**
     * Configure the FileStorage. Throws an exception if a configuration error is detected.
     *
     * @param props The configuration
     */
    @Override
    public void configure(Map<String, ?> props) {
        S3SinkConnectorConfig config = new S3SinkConnectorConfig(props);
        maxBufferSize = config.getInt(S3SinkConnectorConfig.AWS_S3_UPLOAD_BUFFER_SIZE);
        // Only FIVE_MEG (5,242,880), S3's smallest part size, is accepted, and each full part is exactly
        // this many bytes.
        if (maxBufferSize != S3SinkConnectorConfig.FIVE_MEG) {
            throw new IllegalStateException(S3SinkConnectorConfig.AWS_S3_UPLOAD_BUFFER_SIZE + " must be " +
                    S3SinkConnectorConfig.FIVE_MEG + ", not " + maxBufferSize);
        }

        AmazonS3ClientFactory s3ClientFactory = config.getConfiguredInstance(
                S3SinkConnectorConfig.AWS_S3_CLIENT_FACTORY_CONFIG, AmazonS3ClientFactory.class);
        s3Client = s3ClientFactory.getClient();

        // Create the output bucket if it doesn't exist
        bucketName = config.getString(S3SinkConnectorConfig.AWS_S3_BUCKET);
        // A limit of 2 keeps only the text before the first "/", so "logs/kafka" is checked and
        // created as bucket "logs". Later upload requests still use the full bucketName.
        String bucketNameOnly = bucketName.split(AWS_S3_PATH_SEPARATOR, 2)[0];
        if (!bucketExists(s3Client, bucketNameOnly)) {
            createBucket(s3Client, bucketNameOnly);
        }
    }

    /**
     * We have received notification of the kafka offset we're currently about to store. We
     * can safely create a new S3 name if we haven't already done so, and initialize the multi-part
     * upload.
     *
     * @param kafkaOffset the current kafka offset we are saving to this file
     */
    @Override
    public void notifyKafkaOffset(long kafkaOffset) {
        // Only the first notification after construction or a commit starts an upload, and later
        // offsets are ignored. The key therefore carries the first offset, so topic "t", partition
        // 3, offset 42 and extension "avro" give "t_3_42.avro". open() must come first, because
        // topicPartition is read here.
        if (initResponse == null) {
            // Resets the per-upload state so that part numbers and offsets start again for the new
            // object.
            partETags.clear();
            filePosition = 0;
            partNumber = 0;
            keyName = String.format("%s_%d_%d.%s", topicPartition.topic(), topicPartition.partition(), kafkaOffset, fileExtension);
            InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(bucketName, keyName);
            initResponse = initiateMultipartUpload(s3Client, initRequest);
            LOGGER.debug("Started upload: uploadId {} S3 bucket {}, key {}", initResponse.getUploadId(), bucketName, keyName);
        }
    }

    /**
     * Remembers the topic partition and file extension used to build the S3 key of the next upload.
     *
     * @param topicPartition the topic partition being stored
     * @param fileExtension the extension of the stored files
     */
    @Override
    public void open(TopicPartition topicPartition, String fileExtension) {
        Objects.requireNonNull(topicPartition, "topicPartition is null");
        Objects.requireNonNull(fileExtension, "fileExtension is null");
        LOGGER.debug("Opening topic {}, partition {}, fileExtension {}",
                topicPartition.topic(), topicPartition.partition(), fileExtension);
        this.topicPartition = topicPartition;
        this.fileExtension = fileExtension;
    }

    /**
     * This object is itself the OutputStream; written bytes are buffered and uploaded as parts.
     */
    @Override
    public OutputStream getOutputStream() {
        return this;
    }

    /**
     * OutputStream.write method. Uploads a part once the buffer reaches the configured size.
     *
     * @param b the byte to write
     */
    @Override
    public void write(int b) {
        byteArrayOutputStream.write(b);
        // Equality is enough because the buffer is reset after every upload, so its size never
        // passes maxBufferSize. OutputStream's array writes also pass through here one byte at a
        // time. Writing before notifyKafkaOffset fails, because uploadPart reads initResponse.
        if (byteArrayOutputStream.size() == maxBufferSize) {
            uploadPart();
        }
    }

    /**
     * Uploads the buffered bytes as the next part of the current multipart upload and resets the buffer.
     */
    private void uploadPart() {
        UploadPartRequest uploadRequest = new UploadPartRequest()
                .withBucketName(bucketName)
                .withKey(keyName)
                .withUploadId(initResponse.getUploadId())
                .withPartNumber(++partNumber)
                .withInputStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()))
                .withPartSize(byteArrayOutputStream.size());

        LOGGER.debug("Uploading part: uploadId {} S3 bucket {}, key {}, part length {}",
                initResponse.getUploadId(), bucketName, keyName, byteArrayOutputStream.size());
        UploadPartResult uploadResult = uploadPart(s3Client, uploadRequest);
        // The ETag is recorded and the position advanced before the reset, because both depend on
        // the buffer's current size.
        partETags.add(uploadResult.getPartETag());
        filePosition += byteArrayOutputStream.size();
        byteArrayOutputStream.reset();
    }

    /*
     * wrapped Amazon S3 call
     */
    private UploadPartResult uploadPart(AmazonS3 s3Client, UploadPartRequest req) {
        return s3Client.uploadPart(req);
    }

    /**
     * Uploads any remaining buffered bytes and completes the multipart upload.
     *
     * @param offset The highest offset we've seen for this object so far.
     * @param commitCallback The callback we must call when storage is successfully committed.
     * @throws Exception if there's an error committing the data
     */
    @Override
    public void commit(long offset, OffsetCommittable.CommitCallback commitCallback) throws Exception {
        Objects.requireNonNull(commitCallback, "commitCallback is null");

        // Upload any bytes still in the buffer as the last part.
        if (byteArrayOutputStream.size() > 0) {
            uploadPart();
        }

        LOGGER.debug("Committing: uploadId {} S3 bucket {}, key {}, total message length {} ",
                initResponse.getUploadId(), bucketName, keyName, filePosition);
        CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(bucketName,
                keyName, initResponse.getUploadId(), partETags);
        completeMultipartUpload(s3Client, compRequest);
        // The callback runs only after completion returns. If completion throws, initResponse
        // stays set and the next notification does not start a new upload.
        commitCallback.commitCompleted();
        initResponse = null;  // Forces a new upload to be started on the next offset notification.
    }

    /**
     * Warning: The S3 case does not implement this method. It is not expected to be called, and will result
     * in a RuntimeException if called for S3 implementations.
     *
     * @return Always throws an exception.
     */
    @Override
    public Long lastCommittedOffset() {
        throw new UnsupportedOperationException();
    }

    /**
     * Create a new S3 bucket with the given name.
     *
     * @param s3Client the S3 client to talk to.
     * @param bucket the bucket to create
     */
    private void createBucket(AmazonS3 s3Client, String bucket) {
        LOGGER.info("Creating bucket {}", bucket);
        s3Client.createBucket(bucket);
    }

    /**
     * Checks if the given bucket exists.
     *
     * @param s3Client the S3 client to talk to.
     * @param bucket the bucket name to check for
     * @return true if the bucket exists
     */
    private boolean bucketExists(AmazonS3 s3Client, String bucket) {
        return s3Client.doesBucketExistV2(bucket);
    }

    /**
     * wrapped s3client method
     */
    private InitiateMultipartUploadResult initiateMultipartUpload(AmazonS3 s3Client, InitiateMultipartUploadRequest req) {
        return s3Client.initiateMultipartUpload(req);
    }

    /**
     * wrapped s3client method
     */
    private void completeMultipartUpload(AmazonS3 s3Client, CompleteMultipartUploadRequest req) {
        s3Client.completeMultipartUpload(req);
    }
}
