// Stand-in for the Google Play licensing library (com.google.android.vending.licensing), which is
// not on Maven Central. Its licence server is out of reach: the stand-in server refuses every
// request, so nothing is ever licensed through it.
package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class LicenseChecker {
    public static final int LICENSED = 0;
    public static final int NOT_LICENSED = 1;
    public static final int ERROR_INVALID_PUBLIC_KEY = 2;

    private final Context mContext;
    private final String mEncodedPublicKey;

    public LicenseChecker(Context context, String encodedPublicKey) {
        mContext = context;
        mEncodedPublicKey = encodedPublicKey;
    }

    /**
     * The public key must decode as an X.509 RSA key (it would verify the server's signed reply);
     * the request then goes to the licence server, which here always answers NOT_LICENSED.
     */
    public int checkAccess() {
        PublicKey key;
        try {
            key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mEncodedPublicKey, Base64.DEFAULT)));
        } catch (Exception e) {
            return ERROR_INVALID_PUBLIC_KEY;
        }
        return askServer(mContext.getPackageName(), key);
    }

    private int askServer(String packageName, PublicKey key) {
        return NOT_LICENSED;
    }
}
