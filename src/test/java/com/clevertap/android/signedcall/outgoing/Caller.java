package com.clevertap.android.signedcall.outgoing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.clevertap.android.signedcall.R;
import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.enums.SCCallState;
import com.clevertap.android.signedcall.enums.VoIPCallStatus;
import com.clevertap.android.signedcall.exception.BaseException;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.interfaces.OutgoingCallResponse;
import com.clevertap.android.signedcall.ui.SignedCallActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The calling app of the outgoing-call tests: SignedCallAPI.call, its callback, status listener and screen. */
final class Caller implements OutgoingCallResponse {
    final Application app;
    final List<VoIPCallStatus> statuses = new CopyOnWriteArrayList<>();
    volatile boolean succeeded;
    volatile BaseException failure;

    /** A phone with the given permissions, not initialised. */
    Caller(String... permissions) {
        app = TestServer.device(permissions);
        SignedCallAPI.getInstance().registerVoIPCallStatusListener(d -> statuses.add(d.getCallStatus()));
    }

    /** alice, initialised, with the microphone permission. */
    static Caller alice() throws Exception {
        Caller caller = new Caller(Manifest.permission.RECORD_AUDIO);
        TestServer.initSdk(caller.app, "alice");
        return caller;
    }

    @Override
    public void onSuccess() {
        succeeded = true;
    }

    @Override
    public void onFailure(BaseException exception) {
        failure = exception;
    }

    /** The receiverJson of a call to the cuid. */
    static JSONObject to(String cuid) throws Exception {
        return new JSONObject().put("receiver_cuid", cuid).put("call_context", "Order #42");
    }

    /** Calls the receiver and waits for the callback's answer. */
    Caller call(JSONObject receiverJson) throws Exception {
        succeeded = false;
        failure = null;
        SignedCallAPI.getInstance().call(app, "alice", null, receiverJson, this);
        TestServer.waitFor("the call result", 15000, () -> succeeded || failure != null);
        return this;
    }

    /** Plays the system: launches the call screen the SDK asked for. */
    SignedCallActivity screen() throws InterruptedException {
        return screenController().get();
    }

    ActivityController<SignedCallActivity> screenController() throws InterruptedException {
        Intent[] intent = new Intent[1];
        TestServer.waitFor("the call screen", 5000, () -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(SignedCallActivity.class, intent[0]).setup();
    }

    static Fragment shown(SignedCallActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    void await(VoIPCallStatus status) throws InterruptedException {
        TestServer.waitFor(status.name(), 15000, () -> statuses.contains(status));
    }

    /** The call is over: the state goes back to NO_CALL and a new call may start (500 ms on the clock). */
    static void awaitEnded() throws InterruptedException {
        TestServer.waitFor("NO_CALL", 5000, () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return SignedCallAPI.getInstance().getCallController().getCallState() == SCCallState.NO_CALL
                    && SignedCallAPI.getInstance().canProcessCallRequest();
        });
    }

    /** The props of the last system event, after the count of them reached the back end. */
    static JSONObject lastEvent(String cuid, int count) throws Exception {
        JSONArray events = events(cuid, count);
        return events.getJSONObject(events.length() - 1).getJSONObject("props");
    }

    /** Waits until the back end replacement got the count of system events from the cuid; returns them. */
    static JSONArray events(String cuid, int count) throws Exception {
        URL url = new URL("https://" + TestServer.domain() + "/events?cuid=" + cuid);
        JSONArray[] got = new JSONArray[1];
        TestServer.waitFor(count + " system events", 10000, () -> {
            try (InputStream in = url.openStream()) {
                got[0] = new JSONArray(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return got[0].length() >= count;
        });
        return got[0];
    }
}
