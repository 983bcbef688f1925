package com.clevertap.android.signedcall.utils;

import android.app.job.JobScheduler;
import android.content.Context;

import com.clevertap.android.signedcall.init.SignedCallAPI;

/**
 * Controls the scheduled job that keeps the signalling socket alive in the background.
 */
public class SocketJobServiceUtil {
    /** Id of the socket keep-alive job in the app's JobScheduler. */
    private static final int SOCKET_JOB_ID = 0x5C0C;

    /** Cancels the socket keep-alive job, if one is scheduled. */
    public static void cancelJobService(Context context) {
        if (context == null) {
            return;
        }
        try {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                jobScheduler.cancel(SOCKET_JOB_ID);
                SignedCallAPI.getLogger().verbose("[SignedCall]", "Socket job service is cancelled");
            }
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Unable to cancel the socket job service: " + e.getLocalizedMessage());
        }
    }
}
