package com.clevertap.android.signedcall.ongoing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.clevertap.android.signedcall.R;
import com.clevertap.android.signedcall.SipPage;
import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.enums.VoIPCallStatus;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.ui.SignedCallActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

/** Brings this user (alice) into a call the other phone (bob) placed and alice answered on the incoming screen. */
final class Ongoing {

    SignedCallActivity screen;
    WebView page;
    /** The call statuses the app's listener got. */
    final List<VoIPCallStatus> statuses = new CopyOnWriteArrayList<>();

    /** After init: bob calls, the SIP page loads, alice accepts and the page reports the voice exchange. */
    static Ongoing answer(Application app, TestServer.Phone bob) throws Exception {
        Ongoing call = accept(app, bob);
        call.connect(call.screen);
        return call;
    }

    /** After init: bob calls, the SIP page loads and alice accepts; not connected yet. */
    static Ongoing accept(Application app, TestServer.Phone bob) throws Exception {
        shadowOf(app.getSystemService(AudioManager.class)).setAvailableCommunicationDevices(Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        Ongoing call = new Ongoing();
        SignedCallAPI.getInstance().registerVoIPCallStatusListener(d -> call.statuses.add(d.getCallStatus()));
        bob.send("call alice Order 42");
        bob.await("ack:make-call");
        TestServer.waitFor("the incoming call", 10000, () -> SCPubSubState.callConfig != null);
        SignedCallActivity screen = call.screen = Robolectric.buildActivity(SignedCallActivity.class,
                SignedCallActivity.getStartIntent(app, SCPubSubState.callConfig)).setup().get();
        WebView page = call.page = SipPage.load(); // the SIP page loads while it rings
        screen.findViewById(R.id.iv_accept).performClick();
        bob.await("answer");
        bob.await("call:rtc-session-request"); // alice's call socket has joined
        return call;
    }

    /** The page reports the voice exchange and the screen shows the call connected. */
    void connect(Activity shown) throws Exception {
        SipPage.bridge(page).setVoiceExchangeStarted(true);
        TestServer.waitFor("connected", 5000, () -> "Ongoing call".equals(text(shown, R.id.tv_callScreen_label)));
    }

    /** Waits for the next command the SIP page runs (earlier ones are forgotten first). */
    String nextScript(Action action) throws Exception {
        page.evaluateJavascript("", null);
        action.run();
        TestServer.waitFor("a SIP page command", 5000, () -> !shadowOf(page).getLastEvaluatedJavascript().isEmpty());
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    interface Action {
        void run() throws Exception;
    }

    /** The last command the SIP page ran. */
    String lastScript() {
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    void awaitStatus(VoIPCallStatus status) throws Exception {
        TestServer.waitFor(status.name(), 10000, () -> statuses.contains(status));
    }

    static String text(Activity screen, int id) {
        View view = screen.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    static int icon(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static boolean ongoingNotification(Application app) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification("ongoing", 102) != null;
    }

    /** Draws the screen (native graphics mode) and returns the pixels of the view's rectangle. */
    static int[] drawn(Activity screen, int id) {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        View view = screen.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int[] pixels = new int[view.getWidth() * view.getHeight()];
        bitmap.getPixels(pixels, 0, view.getWidth(), at[0], at[1], view.getWidth(), view.getHeight());
        return pixels;
    }

    /** Lets the clock run (the call timer, the delayed resets after a call). */
    static void elapse(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
