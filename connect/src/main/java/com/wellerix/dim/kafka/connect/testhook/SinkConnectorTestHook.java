/*
 * Drives a sink connector test by producing records to Kafka and asking the external database
 * handler whether they reached the sink. setup must run before any hook, because it creates the
 * producer that close later closes. Each produce step replaces latestRecords with the sent records
 * and their metadata. A successful positive check hands that batch to the handler and then clears
 * it, so every check must follow a produce. Records produced while paused must stay absent and
 * then appear after resume; a fresh batch is checked after restart.
 */
package com.wellerix.dim.kafka.connect.testhook;

import com.wellerix.dim.kafka.connect.ProducerRecordWithMetadata;
import com.wellerix.dim.kafka.connect.TestUtils;
import com.wellerix.dim.kafka.connect.dbhandler.SinkConnectorExternalDbHandler;

import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

public class SinkConnectorTestHook<K, V> implements ConnectorTestHook {

    private final SinkConnectorExternalDbHandler<K, V> externalDbHandler;
    private final Map<String, Object> producerProperties;
    private final Duration pollIntervalForVerification;
    private final Duration timeoutForVerification;

    /**
     * Last produced batch with its broker metadata, or null once it has been verified as present.
     */
    private List<ProducerRecordWithMetadata<K, V>> latestRecords;
    private Producer<K, V> producer;

    public SinkConnectorTestHook(SinkConnectorExternalDbHandler<K, V> externalDbHandler,
                                 Map<String, Object> producerProperties,
                                 Duration pollIntervalForVerification,
                                 Duration timeoutForVerification) {
        this.externalDbHandler = externalDbHandler;
        this.producerProperties = producerProperties;
        this.pollIntervalForVerification = pollIntervalForVerification;
        this.timeoutForVerification = timeoutForVerification;
    }

    @Override
    public void setup() {
        producer = new KafkaProducer<>(producerProperties);
    }

    @Override
    public void preCreateHook() throws Exception {
        generateAndProduceMessages();
    }

    @Override
    public void postStartHook() throws Exception {
        waitAndVerifyMessagesInOutput("post start message verification");
    }

    @Override
    public void postPauseHook() throws Exception {
        Thread.sleep(pollIntervalForVerification.toMillis());
        generateAndProduceMessages();
        // The batch produced here is the one postResumeHook later expects to appear.
        waitAndVerifyMessagesNotInOutput();
    }

    @Override
    public void postResumeHook() throws Exception {
        waitAndVerifyMessagesInOutput("post resume message verification");
        // This batch is what postRestartHook checks first after the restart.
        generateAndProduceMessages();
    }

    @Override
    public void postRestartHook() throws Exception {
        waitAndVerifyMessagesInOutput("post restart message verification");
        generateAndProduceMessages();
        // A second batch is produced and checked so the restarted connector is shown to process
        // new records, not only ones sent before the restart.
        waitAndVerifyMessagesInOutput("post restart #2 message verification");
    }

    @Override
    public void postDeleteHook() {
    }

    @Override
    public void close() {
        producer.close();
    }

    private void generateAndProduceMessages() throws Exception {
        List<ProducerRecord<K, V>> messages = externalDbHandler.generateRecords();
        // send all records first, then wait for each send to complete
        List<Map.Entry<ProducerRecord<K, V>, Future<RecordMetadata>>> sendFutures = messages.stream()
                .map(message -> new AbstractMap.SimpleImmutableEntry<>(message, producer.send(message)))
                .collect(Collectors.toList());

        latestRecords = new ArrayList<>(messages.size());
        for (Map.Entry<ProducerRecord<K, V>, Future<RecordMetadata>> entry : sendFutures) {
            RecordMetadata metadata = entry.getValue().get(5, TimeUnit.SECONDS);
            latestRecords.add(new ProducerRecordWithMetadata<>(entry.getKey(), metadata));
        }
    }

    private void waitAndVerifyMessagesInOutput(String label) throws Exception {
        // Retries verifyRecordsAppeared every poll interval until it passes or the timeout
        // elapses; only after it passes is the handler told which records succeeded.
        TestUtils.awaitAssertSuccess(label, () -> externalDbHandler.verifyRecordsAppeared(latestRecords),
                pollIntervalForVerification, timeoutForVerification);
        externalDbHandler.updateAfterSuccessfulRecordVerification(latestRecords);
        // Clearing the batch keeps a later check from reusing records that were already verified.
        latestRecords = null;
    }

    private void waitAndVerifyMessagesNotInOutput() throws Exception {
        // we wait 1 poll interval to check if records appear
        Thread.sleep(pollIntervalForVerification.toMillis());
        // Unlike the positive check, this is a single check made after one poll interval, with no
        // retry.
        externalDbHandler.verifyRecordsDidNotAppear(latestRecords);
    }

}
