/* Stand-in for the analytics core SDK's core state: holds the instance config. */
package com.clevertap.android.sdk;

public class CoreState {

    private final CleverTapInstanceConfig config;

    public CoreState(CleverTapInstanceConfig config) {
        this.config = config;
    }

    public CleverTapInstanceConfig getConfig() {
        return config;
    }
}
