package com.clevertap.android.signedcall.network;

import com.clevertap.android.signedcall.init.SignedCallAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small JSON-over-HTTPS client for the calling back end. Network errors are retried a few times
 * with exponential backoff. An authorised request whose token keeps being refused (401) counts as
 * an expired session: once the retries are used up the backoff-failed listener of SignedCallAPI is
 * told, which re-initialises the SDK.
 */
public class Http {
    private static final int MAX_ATTEMPTS = 3;
    private static final long BASE_BACKOFF_MS = 500L;
    private static final int TIMEOUT_MS = 10000;

    /** Told when an authorised request still fails after every retry. */
    public interface BackoffCriteriaFailedListener {
        void onBackoffCriteriaFailed(int attempts);
    }

    /** Status code and body of an answered request. */
    public static class Response {
        private final int code;
        private final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }

        public int getCode() {
            return code;
        }

        public String getBody() {
            return body;
        }

        /** The body as a JSON object, or null when it is not one. */
        public JSONObject getJson() {
            try {
                return body != null ? new JSONObject(body) : null;
            } catch (JSONException e) {
                return null;
            }
        }
    }

    /** GET url, with "Authorization: Bearer token" when a token is given. */
    public static Response get(String url, String bearerToken) throws IOException {
        return request("GET", url, null, bearerToken);
    }

    /** POST the JSON body to url, with "Authorization: Bearer token" when a token is given. */
    public static Response post(String url, JSONObject body, String bearerToken) throws IOException {
        return request("POST", url, body != null ? body.toString() : "{}", bearerToken);
    }

    private static Response request(String method, String url, String body, String bearerToken) throws IOException {
        IOException lastError = null;
        Response response = null;
        int attempts = 0;
        while (attempts < MAX_ATTEMPTS) {
            attempts++;
            try {
                response = send(method, url, body, bearerToken);
                lastError = null;
                if (bearerToken == null || response.getCode() != HttpURLConnection.HTTP_UNAUTHORIZED) {
                    return response;
                }
                SignedCallAPI.getLogger().debug("[SignedCall]", method + " " + url + " was refused (401), attempt " + attempts);
            } catch (IOException e) {
                lastError = e;
                response = null;
                SignedCallAPI.getLogger().debug("[SignedCall]", method + " " + url + " failed, attempt " + attempts + ": " + e.getLocalizedMessage());
            }
            if (attempts < MAX_ATTEMPTS && !sleep(BASE_BACKOFF_MS << (attempts - 1))) {
                break;
            }
        }
        if (lastError != null) {
            throw lastError;
        }
        BackoffCriteriaFailedListener listener = SignedCallAPI.getInstance().getBackoffCriteriaFailedListener();
        if (listener != null) {
            listener.onBackoffCriteriaFailed(attempts);
        }
        return response;
    }

    private static Response send(String method, String url, String body, String bearerToken) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (bearerToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Response(code, readFully(in));
        } finally {
            connection.disconnect();
        }
    }

    private static String readFully(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** @return false when interrupted, which stops the retries */
    private static boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
