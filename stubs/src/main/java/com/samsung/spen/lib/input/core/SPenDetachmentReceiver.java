// Stand-in for the S Pen input library core (com.samsung.spen.lib.input.core), which is not on
// Maven Central: receives the pen slot broadcast com.samsung.pen.INSERT, whose boolean extra
// "penInsert" is true when the pen goes into its slot, and tells the listener.
package com.samsung.spen.lib.input.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.spensdk.applistener.SPenDetachmentListener;

public class SPenDetachmentReceiver extends BroadcastReceiver {

    private SPenDetachmentListener mListener;

    public void setListener(SPenDetachmentListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mListener != null && "com.samsung.pen.INSERT".equals(intent.getAction())) {
            mListener.onSPenDetached(!intent.getBooleanExtra("penInsert", true));
        }
    }
}
