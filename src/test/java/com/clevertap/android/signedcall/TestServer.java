/*
 * Runs the local server and simulated phones that the Robolectric tests talk to, and builds the
 * simulated device and SDK setup. domain() starts one shared server process and caches its
 * address, and every later helper (cleverTap, initSdk, serverEvents, Phone) builds its URLs from
 * it. Each Phone is a child node process driven by lines written to its stdin, while a reader
 * thread collects the EVENT lines it prints. Both waitFor and Phone.await loop until something
 * holds: each round drains the main looper so that SDK callbacks posted there run, then sleeps 20
 * ms.
 */
package com.clevertap.android.signedcall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.signedcall.exception.BaseException;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.init.SignedCallInitConfiguration;
import com.clevertap.android.signedcall.interfaces.SignedCallInitResponse;


import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import androidx.startup.InitializationProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Starts the back end replacement (stubs/server) once per test JVM on a free port of this machine,
 * plays other phones against it (stubs/server/phone.js) and pumps the main looper while a test waits.
 */
public final class TestServer {

    /**
     * The server gets these as ACCOUNTS "acc1:key1", and config() and Phone pass the same pair, so
     * all three must agree or authentication fails.
     */
    public static final String ACCOUNT = "acc1";
    public static final String API_KEY = "key1";

    /**
     * Stays null until the first domain() call; servers started directly through start(env) never
     * set it.
     */
    private static String domain;

    private TestServer() {
    }

    /** host:port of this JVM's server, started on first use. */
    public static synchronized String domain() throws Exception {
        // The method is synchronized, so two threads calling it first still start only one server
        // for the JVM.
        if (domain == null) {
            domain = start();
        }
        return domain;
    }

    /** Starts another server and returns its host:port; env holds setting names and values. */
    public static String start(String... env) throws Exception {
        // Binding port 0 makes the OS pick a free port, and the socket is closed at once so the
        // node server can bind that port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The system property sc.server.dir must be set; if it is missing, new File(null) throws
        // NullPointerException.
        ProcessBuilder builder = new ProcessBuilder("node", "server.js")
                .directory(new File(System.getProperty("sc.server.dir")));
        builder.environment().put("PORT", String.valueOf(port));
        builder.environment().put("ACCOUNTS", ACCOUNT + ":" + API_KEY);
        builder.environment().put("CERT_DIR", System.getProperty("sc.cert.dir"));
        // env is read in name/value pairs and an odd trailing name is ignored, so start("A", "1",
        // "B") sets only A=1, overriding any earlier value of the same name.
        for (int i = 0; i + 1 < env.length; i += 2) {
            builder.environment().put(env[i], env[i + 1]);
        }
        // stderr goes straight to the test output, while stdout stays piped so the readiness line
        // below can be read from it.
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        Process process = builder.start();
        // The hook kills the server when the JVM exits, because nothing else stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Blocks until the server prints its first line; null means the process closed stdout,
        // usually by exiting, before printing anything.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null || !line.startsWith("listening")) {
            throw new IllegalStateException("server did not start: " + line);
        }
        return "127.0.0.1:" + port;
    }

    /**
     * The phone as the app finds it: WorkManager started by the manifest's startup provider, a network
     * with internet, and the permissions granted.
     */
    public static Application device(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        // Creating the startup provider runs the manifest's initializers, which is how WorkManager
        // gets started before the SDK uses it.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.clevertap.android.signedcall.androidx-startup");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capabilities are attached to the active network, so connectivity checks see a
        // network with internet access.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        shadowOf(app).grantPermissions(permissions);
        return app;
    }

    /** The analytics stand-in with settings pointing at the server on this machine. */
    public static CleverTapAPI cleverTap(Context context, String scDomain) {
        Bundle settings = new Bundle();
        settings.putString("accountId", "ct-account");
        settings.putString("pushToken", "push-token");
        settings.putString("cleverTapId", "guid-1");
        // scDomain is the setting that points the SDK at the local server instead of a real back
        // end.
        settings.putString("scDomain", scDomain);
        return new CleverTapAPI(context, settings);
    }

    /** An init configuration for the cuid on the test account (notification permission not required). */
    public static SignedCallInitConfiguration config(String cuid) throws Exception {
        JSONObject options = new JSONObject().put("accountId", ACCOUNT).put("apiKey", API_KEY).put("cuid", cuid);
        return new SignedCallInitConfiguration.Builder(options, true).setNotificationPermissionRequired(false).build();
    }

    /** Initialises the SDK as the cuid against this JVM's server and waits for success. */
    public static void initSdk(Context context, String cuid) throws Exception {
        // One-element arrays let the anonymous callback write results that the waiting lambda can
        // read.
        BaseException[] failure = new BaseException[1];
        boolean[] success = new boolean[1];
        SignedCallAPI.getInstance().init(context, config(cuid), cleverTap(context, domain()), new SignedCallInitResponse() {
            @Override
            public void onSuccess() {
                success[0] = true;
            }

            @Override
            public void onFailure(BaseException exception) {
                failure[0] = exception;
            }
        });
        // The callbacks run on the main looper, which waitFor drains each round. A timeout after
        // 20 s throws AssertionError from waitFor, while a reported failure throws below with the
        // SDK's message.
        waitFor("init", 20000, () -> success[0] || failure[0] != null);
        if (failure[0] != null) {
            throw new AssertionError("init failed: " + failure[0].getMessage());
        }
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked after each looper drain, so a condition that already holds
        // returns after one drain without sleeping. The deadline is checked only after a false
        // result.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The system events the back end stored for the cuid. */
    public static JSONArray serverEvents(String cuid) {
        // Any failure, including one from domain() or the HTTP request, comes back wrapped in
        // IllegalStateException.
        try (InputStream in = new URL("https://" + domain() + "/events?cuid=" + cuid).openStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the SCEnd event of the call that the cuid's SDK raised; returns its properties. */
    public static JSONObject scEnd(String cuid, String callId) throws InterruptedException {
        JSONObject[] end = new JSONObject[1];
        // Each round fetches the whole event list again. If several SCEnd events match the call,
        // the last one in the list is kept.
        waitFor("SCEnd of " + callId, 5000, () -> {
            JSONArray events = serverEvents(cuid);
            for (int i = 0; i < events.length(); i++) {
                JSONObject props = events.optJSONObject(i).optJSONObject("props");
                if ("SCEnd".equals(events.optJSONObject(i).optString("name")) && callId.equals(props.optString("call_id"))) {
                    end[0] = props;
                }
            }
            return end[0] != null;
        });
        return end[0];
    }

    /** Another phone, logged in as the cuid. */
    public static Phone phone(String cuid, String... flags) throws Exception {
        // The constructor does not return until this phone reports that it is authenticated.
        return new Phone(cuid, flags);
    }

    public static final class Phone implements Closeable {
        private final Process process;
        private final Writer in;
        /**
         * A concurrent queue is needed because the reader thread adds events while await scans and
         * removes them on the test thread.
         */
        private final Queue<String> events = new ConcurrentLinkedQueue<>();

        Phone(String cuid, String... flags) throws Exception {
            List<String> command = new ArrayList<>(Arrays.asList("node", "phone.js", "--server", "https://" + domain(),
                    "--account", ACCOUNT, "--key", API_KEY, "--cuid", cuid));
            command.addAll(Arrays.asList(flags));
            process = new ProcessBuilder(command).directory(new File(System.getProperty("sc.server.dir")))
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            // Only lines starting with "EVENT " are kept, minus that 6-character prefix: "EVENT
            // decline {...}" is stored as "decline {...}". Any read error ends the thread without
            // being reported.
            Thread reader = new Thread(() -> {
                try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = out.readLine()) != null; ) {
                        if (line.startsWith("EVENT ")) {
                            events.add(line.substring(6));
                        }
                    }
                } catch (Exception ignored) {
                }
            });
            // A daemon thread does not keep the JVM alive after the tests finish.
            reader.setDaemon(true);
            reader.start();
            // If the phone never logs in, await throws AssertionError after 15 s and construction
            // fails.
            await("authenticated");
        }

        public void send(String command) throws Exception {
            // The flush is needed so the phone sees each command at once instead of when the
            // buffer fills.
            in.write(command + "\n");
            in.flush();
        }

        /** Waits (pumping the main looper) for the next event of that name and returns its JSON. */
        public String await(String name) throws Exception {
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                for (String event : events) {
                    // An event matches only when the name is followed by a space, so "ack:cancel"
                    // does not match "ack:cancel-all {...}". Removing the event consumes it, so a
                    // second await for the same name returns the next occurrence. The payload
                    // after the name, e.g. {"reasonCode":1002}, is returned.
                    if (event.startsWith(name + " ") && events.remove(event)) {
                        return event.substring(name.length() + 1);
                    }
                }
                Thread.sleep(20);
            }
            throw new AssertionError("phone did not get " + name);
        }

        @Override
        public void close() {
            // Called by try-with-resources in the tests; it kills the phone process, after which
            // its reader thread sees end of stream and stops.
            process.destroy();
        }
    }
}
