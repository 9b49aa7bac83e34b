/*
 * Holds the initial and maximum heap sizes for the launched application, stored as launch.json by
 * GenerateLaunchConfiguration and read back by Launch to build the -Xms and -Xmx flags.
 */
package com.zaldevik.fx.app.launcher.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LaunchConfiguration {

    private static final String INITIAL_HEAP_SIZE = "initialHeapSize";

    /**
     * The initial heap size for the main Java application
     */
    private final BinarySize initialHeapSize;

    private static final String MAX_HEAP_SIZE = "maxHeapSize";

    /**
     * The maximum heap size for the main Java application
     */
    private final BinarySize maxHeapSize;

    /**
     * Jackson builds instances through this constructor from the initialHeapSize and maxHeapSize
     * keys; nothing here checks that the initial size does not exceed the maximum.
     */
    @JsonCreator
    public LaunchConfiguration(
            @JsonProperty(INITIAL_HEAP_SIZE)
                    BinarySize initialHeapSize,
            @JsonProperty(MAX_HEAP_SIZE)
                    BinarySize maxHeapSize) {
        this.initialHeapSize = initialHeapSize;
        this.maxHeapSize = maxHeapSize;
    }

    @JsonProperty(INITIAL_HEAP_SIZE)
    public BinarySize getInitialHeapSize() {
        return initialHeapSize;
    }

    @JsonProperty(MAX_HEAP_SIZE)
    public BinarySize getMaxHeapSize() {
        return maxHeapSize;
    }
}
