/*
 * Lifecycle callbacks a connector test calls around create, start, pause, resume, restart and
 * delete; setup and close do nothing unless overridden.
 */
package com.wellerix.dim.kafka.connect.testhook;

public interface ConnectorTestHook extends AutoCloseable {

    default void setup() throws Exception {
    }

    @Override
    default void close() throws Exception {
    }

    void preCreateHook() throws Exception;

    void postStartHook() throws Exception;

    void postPauseHook() throws Exception;

    void postResumeHook() throws Exception;

    void postRestartHook() throws Exception;

    void postDeleteHook() throws Exception;

}
