/*
 * Stand-in for the analytics core SDK's CleverTapAPI (the maker's SDK, not fetched here): only the members
 * that the calling library calls. The account id, push token, analytics (CleverTap) id and the Signed Call
 * domain come from the settings that the app passes in; they point at this machine.
 */
package com.clevertap.android.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.clevertap.android.sdk.interfaces.CleverTapIdListener;
import com.clevertap.android.sdk.interfaces.SCDomainListener;
import com.clevertap.android.sdk.pushnotification.PushConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CleverTapAPI {

    /** Receives the device push token once the SDK has it. */
    public interface RequestDevicePushTokenListener {
        void onDevicePushToken(String token, PushConstants.PushType pushType);
    }

    private final Context context;
    private final Bundle settings;
    private final CoreState coreState;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<PushPermissionResponseListener> permissionListeners = new ArrayList<>();
    private final Map<String, Integer> customSdkVersions = new HashMap<>();
    private SCDomainListener scDomainListener;

    /**
     * @param settings keys "accountId", "pushToken", "cleverTapId" and "scDomain" (host:port of the
     *                 Signed Call back end); a missing "scDomain" reports the domain as unavailable.
     */
    public CleverTapAPI(Context context, Bundle settings) {
        this.context = context.getApplicationContext();
        this.settings = new Bundle(settings);
        this.coreState = new CoreState(new CleverTapInstanceConfig(settings.getString("accountId")));
    }

    public String getAccountId() {
        return settings.getString("accountId");
    }

    public CoreState getCoreState() {
        return coreState;
    }

    public void setCustomSdkVersion(String name, int version) {
        customSdkVersions.put(name, version);
    }

    public void setRequestDevicePushTokenListener(RequestDevicePushTokenListener listener) {
        mainHandler.post(() -> listener.onDevicePushToken(settings.getString("pushToken"), PushConstants.PushType.FCM));
    }

    public void getCleverTapID(CleverTapIdListener listener) {
        mainHandler.post(() -> listener.onInitCleverTapID(settings.getString("cleverTapId")));
    }

    public void setSCDomainListener(SCDomainListener listener) {
        scDomainListener = listener;
        notifySCDomain();
    }

    /** A new Signed Call domain has reached the SDK (null: the domain is no longer available). */
    public void updateSCDomain(String domain) {
        settings.putString("scDomain", domain);
        notifySCDomain();
    }

    private void notifySCDomain() {
        final SCDomainListener listener = scDomainListener;
        final String domain = settings.getString("scDomain");
        if (listener == null) {
            return;
        }
        mainHandler.post(() -> {
            if (domain != null && !domain.isEmpty()) {
                listener.onSCDomainAvailable(domain);
            } else {
                listener.onSCDomainUnavailable();
            }
        });
    }

    public void registerPushPermissionNotificationResponseListener(PushPermissionResponseListener listener) {
        permissionListeners.add(listener);
    }

    public void unregisterPushPermissionNotificationResponseListener(PushPermissionResponseListener listener) {
        permissionListeners.remove(listener);
    }

    /**
     * Asks for the notification permission. This stand-in shows no dialog: the answer is the permission
     * state that the system holds for the app.
     */
    public void promptPushPrimer(JSONObject pushPrimerPayload) {
        final boolean granted = context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        for (PushPermissionResponseListener listener : new ArrayList<>(permissionListeners)) {
            mainHandler.post(() -> listener.onPushPermissionResponse(granted));
        }
    }
}
