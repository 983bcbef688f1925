package com.clevertap.android.signedcall;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the back end replacement (stubs/server) once per test JVM on a free port of this machine,
 * plays other phones against it (stubs/server/phone.js) and pumps the main looper while a test waits.
 */
public final class TestServer {

    public static final String ACCOUNT = "acc1";
    public static final String API_KEY = "key1";

    private static Process server;
    private static int port;

    private TestServer() {
    }

    /** host:port of the running server, started on first use. */
    public static synchronized String domain() throws Exception {
        if (server == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            ProcessBuilder builder = new ProcessBuilder("node", "server.js")
                    .directory(new File(System.getProperty("sc.server.dir")));
            builder.environment().put("PORT", String.valueOf(port));
            builder.environment().put("ACCOUNTS", ACCOUNT + ":" + API_KEY);
            builder.environment().put("CERT_DIR", System.getProperty("sc.cert.dir"));
            builder.redirectError(ProcessBuilder.Redirect.INHERIT);
            server = builder.start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
            String line = out.readLine();
            if (line == null || !line.startsWith("listening")) {
                throw new IllegalStateException("server did not start: " + line);
            }
        }
        return "127.0.0.1:" + port;
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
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

    /** Another phone, logged in as the cuid. */
    public static Phone phone(String cuid, String... flags) throws Exception {
        return new Phone(cuid, flags);
    }

    public static final class Phone implements Closeable {
        private final Process process;
        private final Writer in;
        private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        Phone(String cuid, String... flags) throws Exception {
            List<String> command = new ArrayList<>(Arrays.asList("node", "phone.js", "--server", "https://" + domain(),
                    "--account", ACCOUNT, "--key", API_KEY, "--cuid", cuid));
            command.addAll(Arrays.asList(flags));
            process = new ProcessBuilder(command).directory(new File(System.getProperty("sc.server.dir")))
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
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
            reader.setDaemon(true);
            reader.start();
            await("authenticated");
        }

        public void send(String command) throws Exception {
            in.write(command + "\n");
            in.flush();
        }

        /** Waits (pumping the main looper) for the named event and returns its JSON; earlier others are dropped. */
        public String await(String name) throws Exception {
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                String event = events.poll(20, TimeUnit.MILLISECONDS);
                if (event != null && event.startsWith(name + " ")) {
                    return event.substring(name.length() + 1);
                }
            }
            throw new AssertionError("phone did not get " + name);
        }

        @Override
        public void close() {
            process.destroy();
        }
    }
}
