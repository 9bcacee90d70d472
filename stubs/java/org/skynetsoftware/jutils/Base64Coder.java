// Stand-in for the jutils library's Base64Coder: Base64 of UTF-8 text.
package org.skynetsoftware.jutils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Coder {

    public static String encodeString(String text) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decodeString(String encoded) {
        if (encoded == null) {
            return null;
        }
        return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
