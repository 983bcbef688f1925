package com.clevertap.android.signedcall;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.clevertap.android.signedcall.components.media.SIPInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the SIP page, which is not rebuilt: a test shadow (@Config(shadows = SipPage.class)) that
 * remembers the WebView loading the page, so a test can report the page loaded through the WebView's
 * client and call the bridge methods as the page would.
 */
@Implements(WebView.class)
public class SipPage extends ShadowWebView {

    private static volatile WebView lastLoaded;

    @RealObject
    private WebView webView;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        lastLoaded = webView;
    }

    /** Waits for the next page request and reports the page loaded; returns its WebView. */
    public static WebView load() throws InterruptedException {
        TestServer.waitFor("the SIP page", 15000, () -> lastLoaded != null);
        WebView view = lastLoaded;
        lastLoaded = null;
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        return view;
    }

    /** The bridge object the page calls ("Android"). */
    public static SIPInterface bridge(WebView view) {
        return (SIPInterface) shadowOf(view).getJavascriptInterface("Android");
    }
}
