/*
 * Maps test names to the two NiFi stateless file factories, built with no-arg constructors in a
 * static block that rethrows any failure unchecked; each key equals the topic name its factory
 * creates.
 */
package com.wellerix.dim.kafka.connect.testcases;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class LifeCycleItFactoryRegistry {
    public static final Map<String, LifeCycleItFactory> LIFE_CYCLE_TEST_FACTORIES;

    static {
        try {
            LIFE_CYCLE_TEST_FACTORIES = ImmutableMap.of(
                    "stateless_nifi_source_file", new NifiStatelessSourceFileItFactory(),
                    "stateless_nifi_sink_file", new NifiStatelessSinkFileItFactory()
            );
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
