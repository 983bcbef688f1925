/* Stand-in for the analytics core SDK's push constants: the push types. */
package com.clevertap.android.sdk.pushnotification;

public class PushConstants {

    public enum PushType {
        FCM
    }
}
