package com.wellerix.dim.kafka.connect.storage;

/**
 * Something that stores what was written up to a Kafka offset.
 */
public interface OffsetCommittable {

    /**
     * Stores what was written, up to and including offset, and calls commitCallback once it is stored.
     */
    void commit(long offset, CommitCallback commitCallback) throws Exception;

    /**
     * The highest offset stored by an earlier commit, -1 when there is none.
     */
    Long lastCommittedOffset();

    interface CommitCallback {
        void commitCompleted();
    }
}
