/* Stand-in for the analytics core SDK's instance config: the executors are kept per instance config. */
package com.clevertap.android.sdk;

public class CleverTapInstanceConfig {

    private final String accountId;

    public CleverTapInstanceConfig(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
