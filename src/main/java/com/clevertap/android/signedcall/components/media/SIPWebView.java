/*
 * A WebView that loads the SIP page from a string resource with JavaScript on, exposes the
 * SIPInterface to it under the name Android, and grants it audio capture. A load succeeds when
 * onPageFinished runs with no error recorded, and the listener then receives the view. It fails
 * when the client reports a generic, HTTP or SSL error, or when 3000 ms pass with neither; the
 * listener then gets an encoded error and the view is destroyed. The listener must be set before
 * initWebView, since the outcome can arrive at any time after it.
 */
package com.clevertap.android.signedcall.components.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.clevertap.android.signedcall.R;
import com.clevertap.android.signedcall.utils.Base64Utils;
import com.clevertap.android.signedcall.utils.SignedCallUtils;

import java.util.HashMap;
import java.util.Map;

public class SIPWebView extends WebView {

    private final Context context;
    private final SIPInterface sipInterface;
    private WebView webView;
    private OnSIPWebViewLoadedListener sipWebViewLoadedListener;
    /**
     * Set on every onPageFinished, even one after an error; together with webViewErrorOccurred it
     * keeps the timeout from reporting a second outcome.
     */
    private boolean onPageFinishedCalled = false;
    /**
     * Bound to the main looper, so the timeout runs on the thread the WebView is used from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean webViewErrorOccurred = false;

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The timeout is removed before the error check, so a load that has already failed is
            // not reported again as a timeout.
            onPageFinishedCalled = true;
            handler.removeCallbacks(pageLoadTimeoutRunnable);
            super.onPageFinished(view, url);
            if (webViewErrorOccurred) {
                // An error occurred during page load, do nothing
                Log.d("[SignedCall]", "SSL error occurred during page load.");
                return;
            }
            // The page has finished loading successfully
            webView = view;
            if (sipWebViewLoadedListener != null) {
                // Notify the listener that the SIP WebView is loaded
                sipWebViewLoadedListener.onSIPWebViewLoaded(view);
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            recordGenericError(errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // WebView reports HTTP errors for any resource of the page, so a failing subresource
            // fails the whole load as well.
            recordHttpError(request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling makes the WebView reject the certificate and stop the load instead of
            // continuing.
            handler.cancel();
            recordSslError(error);
        }
    };
    private final Runnable pageLoadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // For example, with initWebView at 0 ms and neither a finish nor an error by 3000 ms,
            // the listener receives the Base64 form of "Page load timeout".
            if (!onPageFinishedCalled && !webViewErrorOccurred) {
                Log.d("[SignedCall]", "Page load timeout occurred.");
                if (sipWebViewLoadedListener != null) {
                    sipWebViewLoadedListener.onSIPWebViewLoadedFailed(
                            Base64Utils.encodeBase64("Page load timeout")
                    );
                }
                deallocate();
            }
        }
    };
    private final WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Grants audio capture for every request, whatever resources it lists.
            request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        }
    };


    public SIPWebView(Context context, SIPInterface sipInterface) {
        super(context);
        this.context = context;
        this.sipInterface = sipInterface;
    }

    private void detachCallbacks() {
        // Clearing both clients stops further load and permission callbacks from reaching this
        // class during teardown.
        setWebViewClient(null);
        setWebChromeClient(null);
    }

    private void recordError(String error) {
        // Set first, so a later onPageFinished returns early and the timeout stays silent.
        webViewErrorOccurred = true;
        handler.removeCallbacks(pageLoadTimeoutRunnable);
        if (sipWebViewLoadedListener != null) {
            sipWebViewLoadedListener.onSIPWebViewLoadedFailed(error);
        }
        // The view is destroyed after every recorded error and cannot be reused for another load.
        deallocate();
    }

    private void recordGenericError(int errorCode, String description, String url) {
        Map<String, String> errorMap = new HashMap<>();
        errorMap.put("type", "GenericError");
        // The map goes to SignedCallUtils.getEncodedError, and the listener receives only the
        // encoded string.
        errorMap.put("code", String.valueOf(errorCode));
        errorMap.put("desc", description);
        errorMap.put("url", url);
        String encodedError = SignedCallUtils.getEncodedError(errorMap);
        recordError(encodedError);
    }

    private void recordHttpError(WebResourceRequest request, WebResourceResponse errorResponse) {
        Map<String, String> errorMap = new HashMap<>();
        errorMap.put("type", "HttpError");
        errorMap.put("code", String.valueOf(errorResponse.getStatusCode()));
        errorMap.put("url", request.getUrl()
                .toString());
        String encodedError = SignedCallUtils.getEncodedError(errorMap);
        recordError(encodedError);

    }

    private void recordSslError(SslError error) {
        Map<String, String> errorMap = new HashMap<>();
        errorMap.put("type", "SslError");
        errorMap.put("code", String.valueOf(error.getPrimaryError()));
        errorMap.put("url", error.getUrl());
        String encodedError = SignedCallUtils.getEncodedError(errorMap);
        recordError(encodedError);
    }

    public void deallocate() {
        detachCallbacks();
        // Destroyed only after the callbacks are detached; the view must not be used afterwards.
        destroy();
    }

    /**
     * Returns the WebView instance.
     *
     * @return WebView instance.
     */
    public WebView getWebView() {
        // Null until a load finishes with no error recorded.
        return webView;
    }

    /**
     * Initializes the WebView by setting up WebViewClient, WebChromeClient, and loading the SIP URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView() {
        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        this.setWebViewClient(webViewClient);
        this.setWebChromeClient(webChromeClient);
        this.addJavascriptInterface(sipInterface, "Android");
        this.loadUrl(context.getString(R.string.sc_jsurl));
        // The timeout starts right after loadUrl; onPageFinished or any recorded error removes it.
        handler.postDelayed(pageLoadTimeoutRunnable, 3000);
    }

    /**
     * Sets the listener for SIP WebView loaded events.
     *
     * @param listener Listener for SIP WebView loaded events.
     */
    public void setSipWebViewLoadedListener(OnSIPWebViewLoadedListener listener) {
        // Not cleared by deallocate, so the listener stays referenced after teardown.
        this.sipWebViewLoadedListener = listener;
    }

    // Listener interface for SIP WebView loaded events.
    public interface OnSIPWebViewLoadedListener {
        void onSIPWebViewLoaded(WebView webView);
        void onSIPWebViewLoadedFailed(String encodedError);
    }
}
