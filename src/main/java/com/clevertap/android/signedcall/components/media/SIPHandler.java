package com.clevertap.android.signedcall.components.media;

import android.webkit.WebView;

import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.utils.SignedCallUtils;

/**
 * Sends the call's media commands to the loaded SIP page by running its JavaScript functions
 * (mute(), unMute(), disconnect()). One handler per call, bound to that call's WebView.
 */
public class SIPHandler implements SIPCommands {

    private final WebView webView;

    public SIPHandler(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void mute() {
        evaluate("mute()", false);
    }

    @Override
    public void unMute() {
        evaluate("unMute()", false);
    }

    /**
     * Ends the SIP session. The WebView is destroyed once the page has run the script.
     */
    public void disconnect() {
        evaluate("disconnect()", true);
    }

    /**
     * WebView calls must happen on the main thread, so the script is run there.
     */
    private void evaluate(final String script, final boolean destroyAfter) {
        if (webView == null) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "SIP page is not loaded, can't run " + script);
            return;
        }
        SignedCallUtils.runOnMainThread(() -> {
            try {
                SignedCallAPI.getLogger().verbose("[SignedCall]", "Running " + script + " on the SIP page");
                webView.evaluateJavascript(script, value -> {
                    if (destroyAfter) {
                        webView.destroy();
                    }
                });
            } catch (Exception e) {
                SignedCallAPI.getLogger().debug("[SignedCall]",
                        "Failed to run " + script + " on the SIP page: " + e.getLocalizedMessage());
            }
        });
    }
}
