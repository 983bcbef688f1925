/* Stand-in for the analytics core SDK's callback that hands over the CleverTap id. */
package com.clevertap.android.sdk.interfaces;

public interface CleverTapIdListener {
    void onInitCleverTapID(String cleverTapId);
}
