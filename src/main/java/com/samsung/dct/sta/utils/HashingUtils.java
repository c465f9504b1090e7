package com.samsung.dct.sta.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA digests, hex and Base64 conversion. Failures come back as null rather than as exceptions.
 */
public class HashingUtils {

    private static final String LOG_TAG = HashingUtils.class.getSimpleName();
    
    private static final String ENCODING = "UTF-8";
    
    /**
     * Computes SHA1 160 bits long hash of the given input byte array.
     * 
     * @param input
     * @return null if hash can not be computed. Should not occur unless there is no SHA1 implementation or the input was null
     */
    public static byte[] stringSHA1_160(final byte[] input) {
        // Returns null for null input or when SHA-1 is unavailable.
        byte[] result = null;
        if ( input != null ) {
            try {
                final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                if ( sha1 != null ) {
                    result = sha1.digest(input);
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Computes SHA1 160 bits long hash of the given input string.
     * 
     * @param input
     * @return null if hash can not be computed. Should not occur unless there is no SHA1 implementation or the input was null
     */
    public static byte[] stringSHA1_160(final String input) {
        byte[] result = null;
        if ( input != null ) {
            try {
                // The string is encoded as UTF-8, so its hash does not depend on the platform
                // default charset.
                result = stringSHA1_160(input.getBytes(HashingUtils.ENCODING));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * Computes SHA2 256 bits long hash (byte array) of the given input byte array.
     * 
     * @param input
     * @return null if hash can not be computed. Should not occur unless there is no SHA-256 implementation or the input was null
     */
    public static byte[] stringSHA2_256(final byte[] input) {
        // Returns null for null input or when SHA-256 is unavailable.
        byte[] result = null;
        if ( input != null ) {
            try {
                final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                if ( sha256 != null ) {
                    result = sha256.digest(input);
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Computes SHA2 256 bits long hash (byte array) of the given input string.
     * @param input
     * @return null if hash can not be computed. Should not occur unless there is no SHA-256 implementation or the input was null
     */
    public static byte[] stringSHA2_256(final String input) {
        byte[] result = null;
        if ( input != null ) {
            try {
                result = stringSHA2_256(input.getBytes(HashingUtils.ENCODING));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    
    /**
     * Encodes a raw data byte array in a hex string.
     * @param rawData
     * @return an empty string if input is null, or the hex string of input bytes.
     */
    public static String encodeHexString(byte[] rawData) {
        final StringBuilder hashStr = new StringBuilder();
        if ( rawData != null ) {
            //encoding hash in a string
            for ( byte b : rawData ) {
                // b is sign-extended to int before the shift, so the mask keeps only the high
                // nibble. Example: 0xAF is -81, and (-81 >>> 4) & 0x0F is 10, printed as 'a'.
                int halfbyte = (b >>> 4) & 0x0F;
                int halfIndex = 0;
                do {
                    hashStr.append( (char) ((0 <= halfbyte && halfbyte <= 9) ? ('0' + halfbyte) : ('a' + (halfbyte - 10)) ) );
                    halfbyte = b & 0x0F;
                } while (halfIndex++ < 1);
            }
        }
        return hashStr.toString();
    }
    
    /**
     * Decodes a hex string in a byte array.
     * @param hexData
     * @return null if input is invalid or the binary data of input string
     */
    public static byte[] decodeHexString(String hexData) {
        byte[] result = null;
        if ( hexData != null && !hexData.isEmpty() && hexData.length() % 2 == 0 ) {
            hexData = hexData.trim().toLowerCase();
            if ( hexData.length() % 2 != 0 ) {
                return result;
            }
            final byte[] data = new byte[hexData.length() / 2];
            for ( int i=0; i<data.length; i++ ) {
                int value = 0;
                int halfIndex = 0;
                do {
                    final char crtChar = hexData.charAt(i * 2 + halfIndex);
                    byte halfbyte = -1;
                    if ('0' <= crtChar && crtChar <= '9') {
                        halfbyte = (byte) (crtChar - '0');
                    }
                    if ('a' <= crtChar && crtChar <= 'f') {
                        halfbyte = (byte) ((crtChar - 'a') + 10);
                    }
                    if ( halfbyte < 0 ) {
                        return result;
                    }
                    // Two nibbles build a value from 0 to 255. The cast to byte wraps values above
                    // 127, so "ff" becomes -1.
                    value = (value << 4) + halfbyte;
                } while (halfIndex++ < 1);
                data[i] = (byte) value;
            }
            result = data;
        }
        return result;
    }
    
    public static String encodeBase64(byte[] rawData) {
        // NO_WRAP keeps the output on one line, with no line breaks.
        return Base64.encodeToString(rawData, Base64.NO_WRAP);
    }
    
    public static byte[] decodeBase64(final String encData) {
        byte[] data = null;
        try {
            // Malformed input makes decode throw; that is caught here and null is returned.
            data = Base64.decode(encData, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
    
    /**
     * Compute the 160-bit long hash (SHA-1) of the given input String and return it in form of a hex string
     * @param inputStr The input string to compute hash of.
     * @return the hashed input into 160-bit long digest
     */
    public static String generate160Hash(String inputStr) {
        String outStr = null;
        Log.d(LOG_TAG, "generate160Hash:");
        if ( inputStr == null || inputStr.isEmpty() ) {
            Log.d(LOG_TAG, "inputStr invalid");
        } else {
            final byte[] rawHash = stringSHA1_160(inputStr);
            if ( rawHash != null && rawHash.length > 0 ) {
                outStr = encodeHexString(rawHash);
            }
        }
        return outStr;
    }

    /**
     * Compute the 256-bit long hash (SHA-2) of the given input String and return it in form of a hex string
     * @param inputStr The input string to compute hash of.
     * @return the hashed input into 256-bit long digest
     */
    public static String generate256Hash(String inputStr) {
        String outStr = null;
        Log.d(LOG_TAG, "generate256Hash:");
        if ( inputStr == null || inputStr.isEmpty() ) {
            Log.d(LOG_TAG, "inputStr invalid");
        } else {
            final byte[] rawHash = stringSHA2_256(inputStr);
            if ( rawHash != null && rawHash.length > 0 ) {
                outStr = encodeHexString(rawHash);
            }
        }
        return outStr;
    }
    
}
