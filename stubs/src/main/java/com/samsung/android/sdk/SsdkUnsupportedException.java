// Stand-in for the Samsung Accessory SDK (com.samsung.android.sdk), which is not on Maven Central:
// thrown when the device or the accessory framework cannot serve the SDK.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    public static final int LIBRARY_NOT_INSTALLED = 2;

    private final int mType;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
