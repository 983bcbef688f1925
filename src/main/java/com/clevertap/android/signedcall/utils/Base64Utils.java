/*
 * Converts strings to and from Base64 text with no line breaks, reading and writing the plain text
 * as UTF-8 in both directions.
 */
package com.clevertap.android.signedcall.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Utils {

    public static String decodeBase64(String encodedData) {
        byte[] decoded = Base64.decode(encodedData, Base64.NO_WRAP);
        return new String(decoded, StandardCharsets.UTF_8);
    }

    public static String encodeBase64(String decodedData) {
        byte[] encodeData = Base64.encode(decodedData.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return new String(encodeData, StandardCharsets.UTF_8);
    }
}
