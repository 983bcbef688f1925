/* Stand-in for the analytics core SDK's executor factory: one set of executors per instance config. */
package com.clevertap.android.sdk.task;

import com.clevertap.android.sdk.CleverTapInstanceConfig;

import java.util.HashMap;
import java.util.Map;

public class CTExecutorFactory {

    private static final Map<CleverTapInstanceConfig, CTExecutors> EXECUTORS = new HashMap<>();

    public static synchronized CTExecutors executors(CleverTapInstanceConfig config) {
        CTExecutors executors = EXECUTORS.get(config);
        if (executors == null) {
            executors = new CTExecutors();
            EXECUTORS.put(config, executors);
        }
        return executors;
    }
}
