package com.clevertap.android.signedcall.incoming;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.enums.VoIPCallStatus;
import com.clevertap.android.signedcall.fcm.FcmPushService;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.ui.SignedCallActivity;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The called phone's side for the incoming-call tests: statuses, started screens, notifications. */
final class Callee {

    private Callee() {
    }

    /** Statuses reported to the app's listener, in order. */
    static List<VoIPCallStatus> listen() {
        List<VoIPCallStatus> statuses = new CopyOnWriteArrayList<>();
        SignedCallAPI.getInstance().registerVoIPCallStatusListener(d -> statuses.add(d.getCallStatus()));
        return statuses;
    }

    static void awaitStatus(List<VoIPCallStatus> statuses, VoIPCallStatus status) throws Exception {
        TestServer.waitFor(status.name(), 10000, () -> statuses.contains(status));
    }

    /** Waits for the call screen start the SDK asked for and takes it. */
    static Intent startedScreen(Application app) throws Exception {
        Intent[] screen = new Intent[1];
        TestServer.waitFor("the call screen start", 10000, () -> (screen[0] = nextScreen(app)) != null);
        return screen[0];
    }

    /** The next call screen start since the last one taken, or null. */
    static Intent nextScreen(Application app) {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().endsWith(".SignedCallActivity")) {
                return next;
            }
        }
        return null;
    }

    /** The system shows the call screen. */
    static SignedCallActivity show(Intent intent) throws Exception {
        SignedCallActivity activity = Robolectric.buildActivity(SignedCallActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Notification notification(Application app, String tag, int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(tag, id);
    }

    /** Waits for the incoming call notification (posted by the worker on API 31+). */
    static Notification incomingNotification(Application app) throws Exception {
        TestServer.waitFor("the notification", 10000, () -> notification(app, "incoming", 103) != null);
        return notification(app, "incoming", 103);
    }

    /** The notification action whose intent has the given action. */
    static PendingIntent action(Notification notification, String intentAction) {
        for (Notification.Action action : notification.actions) {
            if (intentAction.equals(shadowOf(action.actionIntent).getSavedIntent().getAction())) {
                return action.actionIntent;
            }
        }
        throw new AssertionError("no " + intentAction + " action");
    }

    /** The system answers the screen's last permission request. */
    static String[] answerPermission(Activity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
        return request.requestedPermissions;
    }

    /** Delivers an FCM message to the SDK as the app's messaging service does. */
    static void push(Application app, String action, String payload) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("payload", payload);
        SignedCallAPI.getInstance().handleFcmMessage(app, bundle);
    }

    /** The system runs the next push service start; false when there is none. */
    static boolean runPushService(Application app) {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (FcmPushService.class.getName().equals(next.getComponent().getClassName())) {
                Robolectric.buildService(FcmPushService.class, next).create().startCommand(0, 1);
                return true;
            }
        }
        return false;
    }

    /** Puts the app's process in the background or back in the foreground. */
    static void background(Application app, boolean background) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = android.os.Process.myPid();
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(
                background ? Collections.singletonList(info) : Collections.emptyList());
    }

    /** Lets the main looper's clock run. */
    static void elapse(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
