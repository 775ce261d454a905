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
 * Uploads data to S3. Uses multipart upload. Parts are limited to 5MiB in size. The size of data to be uploaded is
 * unknown. So maxBufferSize controls when we issue a S3 part upload. The smaller the maxBufferSize, the more
 * S3 objects will be in the multipart */
@NotThreadSafe
public class S3PartitionStorage extends OutputStream implements PartitionStorage, KafkaOffsetListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(S3PartitionStorage.class);

    private ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    private int maxBufferSize;
    private long filePosition;
    private int partNumber;
    private String bucketName;
    private String keyName;
    private List<PartETag> partETags = new ArrayList<>();
    private InitiateMultipartUploadResult initResponse;
    private AmazonS3 s3Client;
    private TopicPartition topicPartition;
    private String fileExtension;

    @Override
    public void configure(Map<String, ?> props) {
        final S3SinkConnectorConfig config = new S3SinkConnectorConfig(props);
        maxBufferSize = config.getInt("aws.s3.upload_buffer_size");
        // Bound the size at which write() flushes a part; anything outside 1 to FIVE_MEG fails
        // configuration.
        if ((maxBufferSize <= 0) || (maxBufferSize > S3SinkConnectorConfig.FIVE_MEG)) {
            throw new IllegalStateException("aws.s3.upload_buffer_size"
                    + " must be between 1 and " + S3SinkConnectorConfig.FIVE_MEG + ", not " + maxBufferSize);
        }
        AmazonS3ClientFactory clientFactory = config.getConfiguredInstance("aws.s3.client.factory", AmazonS3ClientFactory.class);
        s3Client = clientFactory.getClient();

        this.bucketName = config.getString("aws.s3.bucket");

        // Create the target bucket on first configure if it is missing, so later uploads have
        // somewhere to go.
        if (!bucketExists(s3Client, this.bucketName)) {
            createBucket(s3Client, this.bucketName);
        }
    }

    /**
     * Starts a multipart upload only when none is open, so the object key comes from the first
     * offset after open() or after a completed commit.
     */
    @Override
    public void notifyKafkaOffset(final long kafkaOffset) {
        if (initResponse == null) {
            // Reset per-upload state, because a previous completed upload leaves its part list,
            // position and part counter behind.
            partETags.clear();
            filePosition = 0;
            partNumber = 0;
            // Requires open() to have been called. For example, topic "orders", partition 3,
            // offset 100 and extension "json" give "orders_3_100.json".
            keyName = String.format("%s_%d_%d.%s", topicPartition.topic(), topicPartition.partition(), kafkaOffset, fileExtension);
            InitiateMultipartUploadRequest initRequest =
                    new InitiateMultipartUploadRequest(bucketName, keyName);
            initResponse = initiateMultipartUpload(s3Client, initRequest);
            LOGGER.debug("Started upload: uploadId {} S3 bucket {}, key {}", initResponse.getUploadId(), bucketName, keyName);
        }
    }

    @Override
    public void open(final TopicPartition topicPartition, final String fileExtension) {
        Objects.requireNonNull(topicPartition, "topicPartition is null");
        Objects.requireNonNull(fileExtension, "fileExtension is null");
        LOGGER.debug("Opening topic {}, partition {}, fileExtension {}", topicPartition.topic(), topicPartition.partition(), fileExtension);
        this.topicPartition = topicPartition;
        this.fileExtension = fileExtension;
    }

    @Override
    public OutputStream getOutputStream() {
        return this;
    }

    @Override
    public void write(final int b) {
        byteArrayOutputStream.write(b);
        // Each call adds exactly one byte and the buffer is drained at maxBufferSize, so the size
        // never passes it and an equality test is enough.
        if (byteArrayOutputStream.size() == maxBufferSize) {
            uploadPart();
        }
    }

    private void uploadPart() {
        // Part numbers start at 1 through the pre-increment. filePosition is this part's byte
        // offset within the final object.
        UploadPartRequest uploadRequest = new UploadPartRequest()
                .withBucketName(bucketName)
                .withKey(keyName)
                .withUploadId(initResponse.getUploadId())
                .withPartNumber(++partNumber)
                .withFileOffset(filePosition)
                .withInputStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()))
                .withPartSize(byteArrayOutputStream.size());

        LOGGER.debug("Uploading part: uploadId {} S3 bucket {}, key {}, part length {}", initResponse.getUploadId(), bucketName, keyName, byteArrayOutputStream.size());

        UploadPartResult uploadResult = uploadPart(s3Client, uploadRequest);
        // ETags are kept in part-number order; completion needs every one of them.
        partETags.add(uploadResult.getPartETag());
        // Read the buffer size before reset(), otherwise the position would not advance.
        filePosition += byteArrayOutputStream.size();
        byteArrayOutputStream.reset();
    }

    private UploadPartResult uploadPart(AmazonS3 s3Client, UploadPartRequest req) {
        return s3Client.uploadPart(req);
    }

    @Override
    public void commit(final long offset, final OffsetCommittable.CommitCallback commitCallback) throws Exception {
        Objects.requireNonNull(commitCallback, "commitCallback is null");
        // Flush the remaining bytes as the last part, which may be smaller than maxBufferSize.
        if (byteArrayOutputStream.size() > 0) {
            uploadPart();
        }
        // Requires an upload opened by notifyKafkaOffset; initResponse is null otherwise.
        LOGGER.debug("Committing: uploadId {} S3 bucket {}, key {}, total message length {} ",
                initResponse.getUploadId(), bucketName, keyName, filePosition);
        CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(
                bucketName,
                keyName,
                initResponse.getUploadId(),
                partETags);

        completeMultipartUpload(s3Client, compRequest);
        // The callback runs only after completion returns. If completion throws, the upload stays
        // open.
        commitCallback.commitCompleted();
        // Clearing this makes the next notifyKafkaOffset start a new object.
        initResponse = null;
    }

    @Override
    public Long lastCommittedOffset() {
        throw new UnsupportedOperationException();
    }


    private void createBucket(final AmazonS3 s3Client, final String bucket) {
        LOGGER.info("Creating bucket {}", bucket);
        s3Client.createBucket(bucket);
    }


    private boolean bucketExists(final AmazonS3 s3Client, final String bucket) {
        return s3Client.doesBucketExistV2(bucket);
    }


    private InitiateMultipartUploadResult initiateMultipartUpload(final AmazonS3 s3Client,
                                                         final InitiateMultipartUploadRequest req) {
        return s3Client.initiateMultipartUpload(req);
    }


    private void completeMultipartUpload(AmazonS3 s3Client, CompleteMultipartUploadRequest req) {
        s3Client.completeMultipartUpload(req);
    }

}
