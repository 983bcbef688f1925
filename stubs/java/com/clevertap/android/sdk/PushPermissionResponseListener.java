/* Stand-in for the analytics core SDK's push-permission callback. */
package com.clevertap.android.sdk;

public interface PushPermissionResponseListener {
    void onPushPermissionResponse(boolean accepted);
}
