// Stand-in for the Samsung Accessory file transfer SDK (com.samsung.android.sdk.accessoryfiletransfer),
// which is not on Maven Central: file transfers from a peer, answered by id. Only the accessory
// framework requests transfers, and no framework is here, so every id is unknown: receiving one
// ends it with an error at once, rejecting or cancelling one has nothing to stop.
package com.samsung.android.sdk.accessoryfiletransfer;

import com.samsung.android.sdk.accessory.SAAgent;

public class SAFileTransfer {

    /** Error code of a transfer that is unknown. */
    private static final int ERROR_TRANSFER_UNKNOWN = 1;

    public interface EventListener {
        void onProgressChanged(int transId, int progress);

        void onTransferCompleted(int transId, String filePath, int errorCode);

        void onTransferRequested(int id, String fileName);

        void onCancelAllCompleted(int errorCode);
    }

    private EventListener mListener;

    public SAFileTransfer(SAAgent agent, EventListener listener) {
        mListener = listener;
    }

    public void receive(int transId, String fileName) {
        if (mListener != null) {
            mListener.onTransferCompleted(transId, fileName, ERROR_TRANSFER_UNKNOWN);
        }
    }

    public void reject(int transId) {
    }

    public void cancel(int transId) {
    }

    public void close() {
        mListener = null;
    }
}
