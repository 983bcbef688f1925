/*
 * Wraps an OtplessWebView in a FrameLayout, built once from the layout-inflation constructor; if
 * building it throws, a centred black error TextView is added in its place.
 */
package com.prirador.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import webview.OtplessWebView;

public class PriradorWebViewWrapper extends FrameLayout {

    private OtplessWebView webView = null;

    public PriradorWebViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passes 0 as the style, so from this constructor the two-argument constructors below are
        // the ones used.
        setupWebView(context, attrs, 0);
    }

    // Falls back to an error message view if the web view cannot be created.
    private void setupWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (defStyleAttr > 0) {
                webView = new OtplessWebView(context, attrs, defStyleAttr);
            } else {
                webView = new OtplessWebView(context, attrs);
            }
            // Whatever sits behind the wrapper shows through.
            setBackgroundColor(android.graphics.Color.TRANSPARENT);
            addView(webView);
        } catch (Exception e) {
            TextView textView;
            if (defStyleAttr > 0) {
                // The error view is styled from the same XML attributes the web view would have
                // received.
                textView = new TextView(context, attrs, defStyleAttr);
            } else {
                textView = new TextView(context, attrs);
            }
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(24, 24, 24, 24);
            textView.setTextColor(android.graphics.Color.BLACK);
            textView.setText("Error in loading web. Please try again later.");
            addView(textView);
        }
    }

    /**
     * Returns null when the fallback message was shown, so callers must check before use.
     */
    public OtplessWebView getWebView() {
        return webView;
    }
}
