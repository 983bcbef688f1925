/*
 * Styles a call screen from the session's branding. It first sets the screen label from the screen
 * type. When branding exists, it then applies the background and font colours, tints the control
 * icons for the button theme, shows or hides the powered-by text and loads the logo. Views arrive
 * in a map by key, so each step touches only keys that are present and hold the expected view
 * type.
 */
package com.clevertap.android.signedcall.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.clevertap.android.signedcall.R;
import com.clevertap.android.signedcall.SignedCallSessionConfig;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.models.SignedCallScreenBranding;

import java.util.Map;

/**
 * Applies the session's branding to a call screen's views, given by key: rootViewBackground,
 * ivLogo, tvContext, tvCallScreenLabel, tvPoweredBy, and on the ongoing screen chTimer,
 * tvNetworkLatency, tvHoldState, ivMute, ivSpeaker, ivBluetooth. Missing views are skipped.
 */
public class CallScreenUtil {

    /**
     * Text views that take the branding font colour; keys absent from the map are skipped.
     */
    private static final String[] TEXT_KEYS = {"tvContext", "tvCallScreenLabel", "tvPoweredBy", "chTimer",
            "tvNetworkLatency", "tvHoldState", "tvCallee"};
    /**
     * Call control icons that are tinted by the button theme.
     */
    private static final String[] CONTROL_KEYS = {"ivMute", "ivSpeaker", "ivBluetooth"};

    /**
     * The three call screens.
     */
    public enum SCCallScreenType {
        INCOMING,
        OUTGOING,
        ONGOING
    }

    /**
     * @param userImage image URL of the other party; the screens have no picture of them, so it
     *                  is only logged
     */
    public static void setBranding(Context context, SignedCallSessionConfig config, Map<String, View> views,
            SCCallScreenType screenType, String userImage) {
        if (context == null || views == null) {
            return;
        }
        TextView label = (TextView) views.get("tvCallScreenLabel");
        // The label depends only on the screen type. It is set before the branding check, so it
        // also shows with the default styling.
        if (label != null && screenType != null) {
            label.setText(context.getString(getLabel(screenType)));
        }
        SignedCallScreenBranding branding = config != null ? config.getBranding() : null;
        if (branding == null) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "No branding for the call screen, keeping the defaults");
            return;
        }
        // A missing or unparsable colour leaves the view's own colour unchanged.
        Integer bgColor = parseColor(branding.getBgColor());
        View background = views.get("rootViewBackground");
        if (background != null && bgColor != null) {
            background.setBackgroundColor(bgColor);
        }
        Integer fontColor = parseColor(branding.getFontColor());
        if (fontColor != null) {
            // Views that are not TextViews under these keys are skipped.
            for (String key : TEXT_KEYS) {
                View view = views.get(key);
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(fontColor);
                }
            }
        }
        // SRC_IN keeps each image's alpha, so the opaque "on" and translucent "off" images stay apart
        int controlTint = "dark".equalsIgnoreCase(branding.getButtonTheme()) ? Color.BLACK : Color.WHITE;
        for (String key : CONTROL_KEYS) {
            View view = views.get(key);
            if (view instanceof ImageView) {
                ((ImageView) view).setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
            }
        }
        View poweredBy = views.get("tvPoweredBy");
        if (poweredBy != null) {
            // GONE also removes the text's space from the layout.
            poweredBy.setVisibility(branding.getShowPoweredBy() ? View.VISIBLE : View.GONE);
        }
        View logo = views.get("ivLogo");
        if (logo instanceof ImageView) {
            // Views are styled on the main thread, so here a logo comes only from the memory or
            // disk cache or from a file URL, since downloads need a background thread.
            // preloadBrandLogo fills the cache ahead of time.
            Bitmap bitmap = SignedCallUtils.getNotificationBitmap(branding.getLogoUrl(), false, context);
            if (bitmap != null) {
                ((ImageView) logo).setImageBitmap(bitmap);
                logo.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the logo's space, so the layout does not shift when no logo
                // loads.
                logo.setVisibility(View.INVISIBLE);
            }
        }
        if (userImage != null) {
            SignedCallAPI.getLogger().verbose("[SignedCall]", "Other party's image: " + userImage);
        }
    }

    private static int getLabel(SCCallScreenType screenType) {
        // ONGOING takes the default branch and gets the connecting label.
        switch (screenType) {
            case INCOMING:
                return R.string.sc_incoming_call;
            case OUTGOING:
                return R.string.sc_calling;
            default:
                return R.string.sc_connecting;
        }
    }

    /**
     * Color.parseColor accepts #RRGGBB, #AARRGGBB or a colour name. For example, "#FF0000" gives
     * 0xFFFF0000, while "#F00" throws and gives null.
     */
    private static Integer parseColor(String color) {
        if (color == null || color.isEmpty()) {
            return null;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Invalid branding colour: " + color);
            return null;
        }
    }
}
