/* Stand-in for the analytics core SDK's task success callback. */
package com.clevertap.android.sdk.task;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
