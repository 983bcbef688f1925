/*
 * Performs the network part of Signed Call initialisation on one daemon worker thread. It asks the
 * hello endpoint for the auth endpoint, posts the init options there to get a session, stores the
 * session data in preferences, rebuilds the signalling objects and asks the VoIP call lifecycle
 * handler to connect. Each failure path in initialize, and an exception thrown from it, reports
 * through fail. fail clears the pending flag and sends the init annotations with the exception. On
 * success nothing is reported here; the pending flag is set so the later socket result can be
 * claimed once through consumePendingInitResponse.
 */
package com.clevertap.android.signedcall.init;

import android.content.Context;

import com.clevertap.android.signedcall.SCCoreHandlers;
import com.clevertap.android.signedcall.SCCoreState;
import com.clevertap.android.signedcall.SCStorageHelper;
import com.clevertap.android.signedcall.SignedCallFactory;
import com.clevertap.android.signedcall.SignedCallSessionConfig;
import com.clevertap.android.signedcall.exception.InitException;
import com.clevertap.android.signedcall.interfaces.SignedCallInitResponse;
import com.clevertap.android.signedcall.network.Http;
import com.clevertap.android.signedcall.utils.SCAnnotationsHandler;
import com.clevertap.android.signedcall.utils.SignedCallInitConfigConverter;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Runs the back-end part of init on a background thread: hello endpoint, session request, then
 * the signalling connection. Failures are reported here; success is reported by
 * SigSockEventsObserver once the signalling socket is authenticated.
 */
public class SCInitHandler {
    /**
     * With a single thread, init requests run one at a time in the order submitted. The daemon
     * flag keeps the thread from holding the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SCInitHandler");
        thread.setDaemon(true);
        return thread;
    });
    /** Set while an init waits for the socket's authentication result. */
    private static final AtomicBoolean pendingInitResponse = new AtomicBoolean(false);

    public static void handleInitialization(Context context, SignedCallInitConfiguration initConfig,
                                            SignedCallInitResponse callback, SCAnnotationsHandler annotationsHandler) {
        EXECUTOR.execute(() -> {
            try {
                // An exception from the network calls or from parsing becomes
                // SessionRequestFailedException, so the callback still hears of the failure.
                initialize(context, initConfig, callback, annotationsHandler);
            } catch (Exception e) {
                SignedCallAPI.getLogger().debug("[SignedCall]", "Init request failed: " + e.getLocalizedMessage());
                fail(callback, annotationsHandler, InitException.SessionRequestFailedException);
            }
        });
    }

    /**
     * True once per init that is waiting for its result; the caller then reports that result.
     */
    public static boolean consumePendingInitResponse() {
        // getAndSet makes the claim atomic. If two observers ask, only the first gets true, so one
        // result is reported per waiting init.
        return pendingInitResponse.getAndSet(false);
    }

    private static void initialize(Context context, SignedCallInitConfiguration initConfig,
                                   SignedCallInitResponse callback, SCAnnotationsHandler annotationsHandler) throws Exception {
        // Clears a flag left by an earlier init whose socket result never came, so that result
        // cannot be claimed while this run is still in progress.
        pendingInitResponse.set(false);
        SignedCallAPI sdk = SignedCallAPI.getInstance();
        String helloEndpoint = sdk.getCachedHelloEndpoint(context);
        if (helloEndpoint == null || initConfig == null) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "No hello endpoint or init config to initialise with");
            fail(callback, annotationsHandler, InitException.SessionRequestFailedException);
            return;
        }

        Http.Response hello = Http.get(helloEndpoint, null);
        JSONObject helloJson = hello.getJson();
        String authEndpoint = helloJson != null ? helloJson.optString("authEndpoint", null) : null;
        // Any code other than 200, or a 200 without a non-empty authEndpoint, ends init as a
        // session failure.
        if (hello.getCode() != HttpURLConnection.HTTP_OK || authEndpoint == null || authEndpoint.isEmpty()) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Hello request failed with " + hello.getCode());
            fail(callback, annotationsHandler, InitException.SessionRequestFailedException);
            return;
        }
        // The auth endpoint is stored before the session request, so it stays cached even if that
        // request then fails.
        SCStorageHelper.putString(context, "authEndpoint", authEndpoint);

        Http.Response sessionResponse = Http.post(authEndpoint, initConfig.getInitJson(), null);
        int code = sessionResponse.getCode();
        // 401 and 403 mean the credentials were refused, and they get their own error. Any other
        // code that is not 200 falls to the generic failure below.
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
            fail(callback, annotationsHandler, InitException.AuthenticationFailedException);
            return;
        }
        JSONObject session = sessionResponse.getJson();
        // The body is parsed only for a 200. A 200 for which fromJson returns null also ends as a
        // failure.
        SignedCallSessionConfig sessionConfig = code == HttpURLConnection.HTTP_OK
                ? SignedCallSessionConfig.fromJson(session, initConfig) : null;
        if (sessionConfig == null) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Session request failed with " + code);
            fail(callback, annotationsHandler, InitException.SessionRequestFailedException);
            return;
        }
        // Written only after a session config was built, so a rejected session is not cached by
        // this method.
        SCStorageHelper.putString(context, "activeSession", session.toString());
        SCStorageHelper.putString(context, "signallingJwt", sessionConfig.getSignallingJwt());
        // Kept for a later process, whose reinit reads it back through DataStore.getInitConfiguration.
        SCStorageHelper.putString(context, "signedCallInitConfig", SignedCallInitConfigConverter.toJson(initConfig).toString());
        // A domain reset deferred during a call (SignedCallAPI) is done by this session.
        SCStorageHelper.remove(context, "needSdkResetForDomain");

        SCCoreState coreState = sdk.getCoreState(context);
        // The factory objects are rebuilt for each accepted session, from sessionConfig and from
        // the persist-socket choice of initConfig.
        SignedCallFactory.initSignedCallSessionConfig(sessionConfig);
        SignedCallFactory.initSigSockHandler();
        SignedCallFactory.initSignallingConnectionStrategy(context, initConfig.isAllowPersistSocketConnection());
        SCCoreHandlers coreHandlers = coreState != null ? coreState.getCoreHandlers() : null;
        // Without the lifecycle handler nothing here opens the socket, so no success could follow.
        // Init fails at once instead.
        if (coreHandlers == null || coreHandlers.getVoIPCallLifecycleHandler() == null) {
            fail(callback, annotationsHandler, InitException.SessionRequestFailedException);
            return;
        }
        // Set before the connect call, so a socket result that arrives quickly on another thread
        // already finds the flag.
        pendingInitResponse.set(true);
        SignedCallAPI.getLogger().debug("[SignedCall]", "Session is ready, connecting to the signalling channel");
        coreHandlers.getVoIPCallLifecycleHandler().onSignallingChannelSetup(coreHandlers.getSignallingSocketHandler(), sessionConfig);
    }

    private static void fail(SignedCallInitResponse callback, SCAnnotationsHandler annotationsHandler, InitException exception) {
        // Clearing the flag first means a socket result arriving after a failure cannot claim a
        // second outcome for this init.
        pendingInitResponse.set(false);
        // Falls back to the shared handler when the caller passed none.
        SCAnnotationsHandler handler = annotationsHandler != null ? annotationsHandler : SCAnnotationsHandler.getInstance();
        handler.sendInitAnnotations(callback, 2, exception);
    }
}
