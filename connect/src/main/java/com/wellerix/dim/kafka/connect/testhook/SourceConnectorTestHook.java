/*
 * Drives a source connector test by writing records into the external source through the handler.
 * It reads the connector's output topics with a fresh Kafka consumer on each fetch. Each generate
 * step stores the expected records. A verification retries a non-committing fetch plus the
 * configured strategy until it passes, then fetches again with commit so later checks see only
 * newer records. All fetches share one consumer group per hook instance, so committed offsets
 * carry over between lifecycle steps, and while paused a non-committing fetch must come back
 * empty.
 */
package com.wellerix.dim.kafka.connect.testhook;

import com.wellerix.dim.kafka.connect.ExpectedConsumerRecord;
import com.wellerix.dim.kafka.connect.TestUtils;
import com.wellerix.dim.kafka.connect.dbhandler.SourceConnectorExternalDbHandler;
import com.google.common.collect.ImmutableMap;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.jupiter.api.Assertions;

public class SourceConnectorTestHook<K, V> implements ConnectorTestHook {

    private final SourceConnectorExternalDbHandler<K, V> sourceConnectorExternalDbHandler;
    private final SourceConnectorVerificationStrategy<K, V> sourceConnectorVerificationStrategy;
    private final Map<String, Object> consumerProperties;
    private final List<NewTopic> topics;
    private final Duration pollIntervalForVerification;
    private final Duration timeoutForVerification;
    /**
     * Expected records from the latest generate step, compared against everything past the group's
     * committed offsets.
     */
    private List<ExpectedConsumerRecord<K, V>> lastBatchOfGeneratedRecords;

    public SourceConnectorTestHook(SourceConnectorExternalDbHandler<K, V> sourceConnectorExternalDbHandler,
                                   SourceConnectorVerificationStrategy<K, V> sourceConnectorVerificationStrategy,
                                   Map<String, Object> consumerProperties,
                                   List<NewTopic> topics,
                                   Duration pollIntervalForVerification,
                                   Duration timeoutForVerification) {
        this.sourceConnectorExternalDbHandler = sourceConnectorExternalDbHandler;
        this.sourceConnectorVerificationStrategy = sourceConnectorVerificationStrategy;
        // A random group id gives each hook instance its own committed offsets, and earliest makes
        // the first fetch start at the beginning of each topic. Guava's builder rejects duplicate
        // keys, so the caller's properties must not already set either key.
        this.consumerProperties = ImmutableMap.<String, Object>builder()
                .putAll(consumerProperties)
                .put(ConsumerConfig.GROUP_ID_CONFIG, UUID.randomUUID().toString())
                .put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest")
                .build();
        this.topics = topics;
        this.pollIntervalForVerification = pollIntervalForVerification;
        this.timeoutForVerification = timeoutForVerification;
    }

    @Override
    public void preCreateHook() throws Exception {
        generateRecords();
    }

    @Override
    public void postStartHook() {
        waitThenFetchAndVerifyRecords("post start message verification");
    }

    @Override
    public void postPauseHook() throws Exception {
        // we wait 1 poll interval to check if records appear
        Thread.sleep(pollIntervalForVerification.toMillis());
        generateRecords();

        // while paused, no new records may show up in the topic
        Thread.sleep(pollIntervalForVerification.toMillis());
        // The last successful verification committed offsets, so an empty result means nothing new
        // reached the topics since then.
        List<ConsumerRecord<K, V>> records = fetchNextBatchOfRecords(false);
        Assertions.assertTrue(records.isEmpty(),
                () -> "records appeared in the sink topic while the connector was paused. records: " + records);
    }

    @Override
    public void postResumeHook() throws Exception {
        waitThenFetchAndVerifyRecords("post resume message verification");
        // This batch, written after resuming, is what postRestartHook checks first.
        generateRecords();
    }

    @Override
    public void postRestartHook() throws Exception {
        waitThenFetchAndVerifyRecords("post restart message verification");
        generateRecords();
        waitThenFetchAndVerifyRecords("post restart #2 message verification");
    }

    @Override
    public void postDeleteHook() {
    }

    private void generateRecords() throws Exception {
        lastBatchOfGeneratedRecords = sourceConnectorExternalDbHandler.generateRecordsInSource(topics);
    }

    private void waitThenFetchAndVerifyRecords(String label) {
        TestUtils.awaitAssertSuccess(label,
                () -> sourceConnectorVerificationStrategy.verifyRecords(
                        lastBatchOfGeneratedRecords, fetchNextBatchOfRecords(false)),
                pollIntervalForVerification, timeoutForVerification);

        // This fetch rereads from the last commit and commits what it read. The handler receives
        // the verified records plus any that arrived meanwhile, and later checks start after them.
        List<ConsumerRecord<K, V>> records = fetchNextBatchOfRecords(true);
        sourceConnectorExternalDbHandler.updateAfterSuccessfulRecordVerification(records);
    }

    private List<ConsumerRecord<K, V>> fetchNextBatchOfRecords(boolean commit) {
        List<ConsumerRecord<K, V>> result = new ArrayList<>();
        // Each call's new consumer joins the same group and resumes from its committed offsets;
        // try-with-resources closes it before the next call.
        try (Consumer<K, V> consumer = new KafkaConsumer<>(consumerProperties)) {
            consumer.subscribe(topics.stream().map(NewTopic::name).collect(Collectors.toList()));
            ConsumerRecords<K, V> records;
            // fetch from Kafka until there is nothing new to process
            while (!(records = consumer.poll(pollIntervalForVerification.minusMillis(100))).isEmpty()) {
                for (ConsumerRecord<K, V> record : records) {
                    result.add(record);
                }
            }
            if (commit) {
                // Committing only after the loop records the offsets of everything read in this
                // call, so the next fetch skips all of it.
                consumer.commitSync();
            }
        }
        return result;
    }

}
