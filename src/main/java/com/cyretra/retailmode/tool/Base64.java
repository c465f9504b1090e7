package com.cyretra.retailmode.tool;

/**
 * Base64 text in the form of android.util.Base64 with flags DEFAULT (0): lines of 76 characters,
 * each ended by '\n', so the digests the tool writes equal those the app computes.
 */
public class Base64 {

    public static String encodeToString(byte[] input, int flags) {
        String text = java.util.Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(input);
        return text.isEmpty() ? text : text + "\n";
    }
}
