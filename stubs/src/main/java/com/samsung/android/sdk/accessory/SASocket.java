// Stand-in for the Samsung Accessory SDK (com.samsung.android.sdk.accessory), which is not on
// Maven Central: a service connection to a peer agent, with the callbacks its subclasses receive.
package com.samsung.android.sdk.accessory;

public abstract class SASocket {

    protected SASocket(String name) {
    }

    protected abstract void onServiceConnectionLost(int reason);

    public abstract void onReceive(int channelId, byte[] data);

    public abstract void onError(int channelId, String errorString, int error);
}
