/*
 * Static helpers the call flow uses from many places: main-thread dispatch and closing the screen,
 * connecting and closing the signalling socket, the notification channel and styled notification
 * text, checks of permissions, network, Bluetooth and phone calls, audio routing and the brand
 * logo. The logo path has a per-URL memory cache backed by a disk cache. getNotificationBitmap
 * reads memory and falls back to loadLogo, which tries the disk file, then a file URL, then a
 * download only when off the main thread. keepSignallingSocketConnectionOpen stores a preference
 * that restoreSignallingSocketConnectionPrefs reads later.
 */
package com.clevertap.android.signedcall.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.clevertap.android.signedcall.ISCVoIPCallLifeCycle;
import com.clevertap.android.signedcall.R;
import com.clevertap.android.signedcall.SCCoreHandlers;
import com.clevertap.android.signedcall.SCCoreState;
import com.clevertap.android.signedcall.SCStorageHelper;
import com.clevertap.android.signedcall.SignedCallSessionConfig;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.services.CallNotificationService;
import com.clevertap.android.signedcall.ui.SignedCallActivity;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static helpers shared by the call flow: threading, permissions, network state, notifications,
 * audio routing and the brand logo.
 */
public class SignedCallUtils {

    /**
     * A single channel shared by every call notification, created once and then reused.
     */
    private static final String CHANNEL_ID = "signed_call_channel";
    /**
     * Preference key written by keepSignallingSocketConnectionOpen and read by
     * restoreSignallingSocketConnectionPrefs.
     */
    private static final String KEEP_SOCKET_OPEN = "keepSignallingSocketOpened";
    /** Downstream bandwidth (kbps) a voice call needs. */
    private static final int MIN_BANDWIDTH_KBPS = 100;
    /**
     * Connect timeout for ping; the host name lookup comes before it and is not covered by it.
     */
    private static final int PING_TIMEOUT_MS = 2000;
    /**
     * Decoded logos by URL for the life of the process. It is concurrent because preloadBrandLogo
     * fills it from a background thread while UI code reads it. Nothing here removes entries.
     */
    private static final Map<String, Bitmap> logoCache = new ConcurrentHashMap<>();

    private SignedCallUtils() {
    }

    /**
     * Finishes the call screen, if shown.
     */
    public static void closeScreen() {
        // Activity calls belong on the main thread. finishAndRemoveTask also removes the screen's
        // task from recents. A screen that is already finishing is left alone.
        runOnMainThread(() -> {
            SignedCallActivity activity = SignedCallActivity.getInstance();
            if (activity != null && !activity.isFinishing()) {
                activity.finishAndRemoveTask();
            }
        });
    }

    /**
     * Opens the signalling socket (through the lifecycle handler) unless it is connected.
     */
    public static void connectToSigSock(Context context, SignedCallSessionConfig sessionConfig) {
        // When the socket is already connected there is nothing to do, so repeated calls cost
        // little.
        if (SocketIOManager.isSocketConnected()) {
            return;
        }
        SCCoreState coreState = SignedCallAPI.getInstance().getCoreState(context);
        SCCoreHandlers handlers = coreState != null ? coreState.getCoreHandlers() : null;
        ISCVoIPCallLifeCycle lifecycle = handlers != null ? handlers.getVoIPCallLifecycleHandler() : null;
        // Any of these links can be missing before setup completes; a gap logs and skips the
        // connect.
        if (lifecycle == null) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Core state is not ready, can't connect to the signalling channel");
            return;
        }
        // The lifecycle handler does the actual connect with the socket handler; this method only
        // finds both.
        lifecycle.onSignallingChannelSetup(handlers.getSignallingSocketHandler(), sessionConfig);
    }

    /**
     * Creates the SDK's notification channel on Android O and later.
     *
     * @param importance a NotificationManager importance; null means IMPORTANCE_HIGH. A channel
     *                   keeps the importance it was created with.
     * @return the channel id, or null below Android O
     */
    public static String createNotificationChannel(Context context, Integer importance) {
        // Channels exist only from Android O; callers then build notifications without a channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context == null) {
            return null;
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return null;
        }
        // Created only when absent. The first call's importance sticks, and later calls just
        // return the id.
        if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Voice calls",
                    importance != null ? importance : NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Incoming, ongoing and missed voice calls");
            // The ringtone is played by SoundPlayerUtils, not by the notification.
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
        return CHANNEL_ID;
    }

    /**
     * Runs the runnable on the main thread after delayMs.
     */
    public static void delayedHandler(int delayMs, Runnable runnable) {
        // A new Handler is made on each call and nothing is returned, so the runnable cannot be
        // removed before it runs.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }

    /**
     * Removes the incoming call notification, including the foreground service's one.
     */
    public static void dismissIncomingCallNotification(Context context) {
        if (context == null) {
            return;
        }
        // Cancels the tagged notification and, for "incoming", the untagged one too.
        CallNotificationHandler.getInstance(context).removeNotification("incoming");
        try {
            // stopService on a service that is not running just returns false; an exception here
            // is only logged.
            context.stopService(new Intent(context, CallNotificationService.class));
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Failed to stop the call notification service: " + e);
        }
    }

    /**
     * @return a blink animation that repeats until cleared
     */
    public static Animation getAlphaAnimator() {
        // Fades from full to 20% opacity over 600 ms. REVERSE and INFINITE make it fade back and
        // repeat as a 1.2 s blink until the view's animation is cleared.
        Animation animation = new AlphaAnimation(1.0f, 0.2f);
        animation.setDuration(600);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }

    /**
     * @return the Base64 of the map's JSON
     */
    public static String getEncodedError(Map<String, String> error) {
        // Every map entry becomes a string field of one JSON object before encoding.
        return Base64Utils.encodeBase64(new JSONObject(error).toString());
    }

    /**
     * @return the string resource coloured with the colour resource
     */
    public static CharSequence getForegroundTintedText(Context context, int stringRes, int colorRes) {
        SpannableString text = new SpannableString(context.getString(stringRes));
        // The span covers the whole string, so the entire text takes the colour and keeps it
        // wherever a CharSequence is shown, such as an action title.
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorRes)), 0, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * The logo at url, from the cache or, off the main thread, from its server.
     *
     * @return the logo, else the app icon when fallbackToAppIcon, else null
     */
    public static Bitmap getNotificationBitmap(String url, boolean fallbackToAppIcon, Context context) {
        Bitmap bitmap = null;
        try {
            // A null or empty URL skips loading and leaves only the fallback.
            if (url != null && !url.isEmpty()) {
                bitmap = logoCache.get(url);
                if (bitmap == null && context != null) {
                    // Runs only on a memory cache miss; loadLogo puts a successful result into
                    // logoCache.
                    bitmap = loadLogo(context, url);
                }
            }
        } catch (Exception e) {
            // Load errors are only logged and end in the fallback or in null.
            SignedCallAPI.getLogger().debug("[SignedCall]", "Unable to load the logo " + url + ": " + e);
        }
        if (bitmap == null && fallbackToAppIcon && context != null) {
            bitmap = getAppIcon(context);
        }
        return bitmap;
    }

    public static long getNow() {
        return System.currentTimeMillis();
    }

    /**
     * @return the app's icon, or the SDK's call icon when the app has none
     */
    public static int getSmallNotificationIcon(Context context) {
        // The icon is 0 when the application declares no icon, so the SDK's own icon is used.
        int icon = context != null ? context.getApplicationInfo().icon : 0;
        return icon != 0 ? icon : R.drawable.sc_ic_call;
    }

    /**
     * Reads the active network's state; no request is sent.
     */
    public static boolean hasInternetAccess(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // From Android M the active network's capabilities are read. With no active network or no
        // capabilities it falls through to NetworkInfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            NetworkCapabilities capabilities = network != null ? cm.getNetworkCapabilities(network) : null;
            if (capabilities != null) {
                // NET_CAPABILITY_INTERNET means the network claims internet access; no request
                // checks it.
                return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        if (context == null || permissions == null) {
            return false;
        }
        // Every permission must be granted; an empty list returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true unless the app's process is foreground or visible
     */
    public static boolean isAppInBackground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills in the info for this process.
        ActivityManager.getMyMemoryState(info);
        // Every other importance counts as background, including IMPORTANCE_FOREGROUND_SERVICE.
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    public static boolean isBluetoothOn() {
        try {
            Context context = DataStore.getInstance().getAppContext();
            BluetoothAdapter adapter;
            // BluetoothManager needs a context, so before one is stored the default adapter is
            // used.
            if (context != null) {
                BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                adapter = manager != null ? manager.getAdapter() : null;
            } else {
                adapter = BluetoothAdapter.getDefaultAdapter();
            }
            return adapter != null && adapter.isEnabled();
        } catch (Exception e) {
            // Any exception, such as a missing permission, reads as Bluetooth off.
            return false;
        }
    }

    /**
     * @return true when a phone (PSTN) call is ringing or active; false without READ_PHONE_STATE
     */
    public static boolean isClientBusyOnPstn(Context context) {
        // Without READ_PHONE_STATE the state cannot be read, so the device counts as not busy.
        if (!hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
            return false;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return false;
            }
            // Android S and later read the state through getCallStateForSubscription; earlier
            // versions use getCallState.
            int state = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? tm.getCallStateForSubscription() : tm.getCallState();
            // RINGING or OFFHOOK counts as busy.
            return state != TelephonyManager.CALL_STATE_IDLE;
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Unable to read the phone call state: " + e);
            return false;
        }
    }

    public static boolean isDeviceAndApplicationTargetsAbove(Context context, int api) {
        // Both values must be strictly above api. With api 30, a device on 31 with target 31 gives
        // true, while a device on 30 gives false.
        return Build.VERSION.SDK_INT > api && context.getApplicationInfo().targetSdkVersion > api;
    }

    /**
     * @return true when the push payload's callId is the current call's
     */
    public static boolean isExistingVoipCallIdSame(JSONObject payload, CallConfig callConfig) {
        if (payload == null || callConfig == null) {
            return false;
        }
        // A missing callId gives null and so false.
        String callId = payload.optString("callId", null);
        return callId != null && callId.equals(callConfig.getCallId());
    }

    /**
     * Reads the active network's downstream bandwidth; an unknown bandwidth counts as good.
     */
    public static boolean isNetworkBandwidthGood() {
        Context context = DataStore.getInstance().getAppContext();
        // Without a context, or below Android M, nothing can be read, so the network counts as
        // good.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm != null ? cm.getActiveNetwork() : null;
        NetworkCapabilities capabilities = network != null ? cm.getNetworkCapabilities(network) : null;
        if (capabilities == null) {
            return true;
        }
        int kbps = capabilities.getLinkDownstreamBandwidthKbps();
        // For example, 50 kbps gives false and 100 or more gives true. A value of 0 or less means
        // the link reports no estimate and counts as good.
        return kbps <= 0 || kbps >= MIN_BANDWIDTH_KBPS;
    }

    public static boolean isPushPermissionGranted(Context context) {
        // From Android 13 posting needs the POST_NOTIFICATIONS runtime permission; on earlier
        // versions the app-level notification setting decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return hasPermissions(context, Manifest.permission.POST_NOTIFICATIONS);
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Stores whether the app wants the signalling socket kept open between calls.
     */
    public static void keepSignallingSocketConnectionOpen(Context context, boolean keepOpen) {
        SCStorageHelper.putBoolean(context, KEEP_SOCKET_OPEN, keepOpen);
    }

    /**
     * Wakes the screen for a few seconds.
     */
    @SuppressWarnings("deprecation")
    public static void lightUpScreen(Context context) {
        if (context == null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Nothing to do when the screen is already on.
        if (pm == null || pm.isInteractive()) {
            return;
        }
        // ACQUIRE_CAUSES_WAKEUP turns the screen on; ON_AFTER_RELEASE keeps it on a little longer
        // after the lock is released.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "SignedCall:lightUpScreen");
        // The timeout releases the lock after 5 s, so no release call is needed.
        wakeLock.acquire(5000);
    }

    /**
     * Opens a TCP connection to host:443.
     *
     * @return the time it took in ms, or null when the host can't be reached
     */
    public static String ping(String host) {
        if (host == null) {
            return null;
        }
        // The start time is taken before the address is built, so the result includes the host
        // lookup.
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, 443), PING_TIMEOUT_MS);
            // Whole milliseconds, truncated, so a 42.7 ms connect gives "42".
            return String.valueOf((System.nanoTime() - start) / 1000000L);
        } catch (Exception e) {
            // A failed lookup, a refused connection and the 2 s timeout all give null.
            return null;
        }
    }

    /**
     * Loads the session's brand logo into the cache on a background thread.
     */
    public static void preloadBrandLogo(Context context, SignedCallSessionConfig sessionConfig) {
        if (context == null || sessionConfig == null || sessionConfig.getBranding() == null) {
            return;
        }
        final String url = sessionConfig.getBranding().getLogoUrl();
        // When the logo is already in memory, no thread is started.
        if (url == null || url.isEmpty() || logoCache.containsKey(url)) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        // A background thread lets loadLogo download, which it will not do on the main thread.
        new Thread(() -> getNotificationBitmap(url, false, appContext), "SignedCall-logo").start();
    }

    /**
     * After a call signalled by push: closes the signalling socket again unless the app keeps it
     * open.
     */
    public static void restoreSignallingSocketConnectionPrefs(Context context) {
        // The default is false, so unless the app stored true the socket is closed.
        if (SCStorageHelper.getBoolean(context, KEEP_SOCKET_OPEN, false)) {
            return;
        }
        SCCoreState coreState = SignedCallAPI.getInstance().getCoreState();
        if (coreState != null && coreState.getCoreHandlers() != null
                && coreState.getCoreHandlers().getSignallingSocketHandler() != null) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Closing the signalling socket opened for the push call");
            coreState.getCoreHandlers().getSignallingSocketHandler().disconnectSocket();
        }
    }

    /**
     * Runs at once on the main thread, else posts to it.
     */
    public static void runOnMainThread(Runnable runnable) {
        // Runs synchronously on the main thread, so callers there see the effect on return.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Android 12 and later: routes the call audio to the first available device of the type (an
     * AudioDeviceInfo.TYPE_*).
     */
    public static void setCommunicationDevice(Context context, int deviceType) {
        // setCommunicationDevice exists only from Android S; earlier versions are left untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        // Falls back to the stored app context when none is given.
        Context ctx = context != null ? context : DataStore.getInstance().getAppContext();
        AudioManager audioManager = ctx != null ? (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE) : null;
        if (audioManager == null) {
            return;
        }
        // Only the first device of the type is used; with no match the routing stays unchanged.
        for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
            if (device.getType() == deviceType) {
                audioManager.setCommunicationDevice(device);
                return;
            }
        }
        SignedCallAPI.getLogger().debug("[SignedCall]", "No communication device of type " + deviceType);
    }

    /**
     * From the disk cache, a file URL, or its http(s) server (off the main thread).
     */
    private static Bitmap loadLogo(Context context, String url) throws Exception {
        // The disk cache file is named from the URL's hash in hex, e.g. hash 255 gives
        // "sc_logo_ff". Unlike logoCache, this file outlives the process.
        File cached = new File(context.getCacheDir(), "sc_logo_" + Integer.toHexString(url.hashCode()));
        Bitmap bitmap = cached.exists() ? BitmapFactory.decodeFile(cached.getAbsolutePath()) : null;
        if (bitmap == null) {
            Uri uri = Uri.parse(url);
            // A file URL is decoded straight from its path and is not copied to the disk cache.
            if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
                bitmap = BitmapFactory.decodeFile(uri.getPath());
            } else if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                    && Looper.myLooper() != Looper.getMainLooper()) {
                // http(s) URLs load only off the main thread. On the main thread the result is
                // null and no request is made.
                bitmap = download(url);
                if (bitmap != null) {
                    try (FileOutputStream out = new FileOutputStream(cached)) {
                        // PNG is lossless and ignores the quality value, so the cached copy
                        // matches the downloaded bitmap.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                }
            }
        }
        if (bitmap != null) {
            logoCache.put(url, bitmap);
        }
        return bitmap;
    }

    private static Bitmap download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Each timeout caps its phase at 3 s, so a slow server fails instead of holding the
        // thread.
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        try {
            // Any status other than 200 gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null for data it cannot decode.
                return BitmapFactory.decodeStream(in);
            }
        } finally {
            // The connection is closed on every path, including early returns and exceptions.
            connection.disconnect();
        }
    }

    private static Bitmap getAppIcon(Context context) {
        try {
            Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
            // A BitmapDrawable's bitmap is returned as it is, with no copy drawn.
            if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
                return ((BitmapDrawable) icon).getBitmap();
            }
            // Drawables without an intrinsic size report -1, so a minimum of 1x1 keeps
            // createBitmap from throwing.
            int w = Math.max(icon.getIntrinsicWidth(), 1);
            int h = Math.max(icon.getIntrinsicHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, w, h);
            icon.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            // Any failure gives null, which getNotificationBitmap returns as is.
            return null;
        }
    }
}
