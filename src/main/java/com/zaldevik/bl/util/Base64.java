package com.zaldevik.bl.util;

/**
 * Standard Base64 text of binary data.
 */
public class Base64 {
    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
