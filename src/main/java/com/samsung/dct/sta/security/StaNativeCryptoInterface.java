/*
 * Exposes two native methods that encrypt or decrypt for a package, a path and a key argument. The
 * static block loads the native-crypto library when the class is first initialized.
 */
package com.samsung.dct.sta.security;

public class StaNativeCryptoInterface {
    private static final String TAG = "NativeInterface";

    static {
        // link our code with native library
        System.loadLibrary("native-crypto");
    }

    public native boolean C_Encrypt(String packageName, String path, String pushPublicKey);
    public native boolean C_Decrypt(String packageName, String path, String keyPack);
}
