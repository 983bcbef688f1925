package com.clevertap.android.signedcall.interfaces;

/**
 * Receives clicks on the call notification's actions ("Answer" / "Decline").
 */
public interface CallNotificationAction {

    void onActionClick(String action);
}
