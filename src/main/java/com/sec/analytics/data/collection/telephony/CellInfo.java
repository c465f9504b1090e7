/*
 * Tracks the latest cellular signal strength as dBm and ASU values and reports each change to a
 * single listener. getInfo must be called first, because it stores the static context and
 * TelephonyManager. Setting a listener starts signal-strength updates on the inner
 * PhoneStateListener, and clearing it stops them. Each update overwrites both values and passes
 * this same shared instance to the listener.
 */
package com.sec.analytics.data.collection.telephony;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.sec.analytics.data.collection.AsyncDataCollector;

public class CellInfo implements AsyncDataCollector<CellInfo> {
    private static final String TAG = "CellInfo";
    private static Context mContext;
    private static CellInfo mInstance;
    private static TelephonyManager mTelephonyManager;
    private int asu;
    private int dbm;
    /**
     * Volatile because the update callback reads it on whichever thread delivers signal changes,
     * which may differ from the thread that set it.
     */
    private volatile OnChangeListener<CellInfo> mOnChangeListener;
    private PhoneStateListener mListener;

    public static synchronized CellInfo getInfo(Context context) {
        if (mInstance == null) {
            mContext = context;
            // Stored once alongside the context. Later calls reuse it regardless of their context
            // argument.
            mTelephonyManager = (TelephonyManager) mContext.getSystemService("phone");
            mInstance = new CellInfo();
        }
        return mInstance;
    }

    private CellInfo() {
        this.mListener = new PhoneStateListener() {
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                CellInfo.this.onSignalStrengthsUpdated(signalStrength);
            }
        };
        // Both values stay -1 until the first signal update arrives.
        this.dbm = -1;
        this.asu = -1;
    }

    private void onSignalStrengthsUpdated(SignalStrength signalStrength) {
        this.dbm = signalStrength.getDbm();
        this.asu = signalStrength.getAsuLevel();
        if (this.mOnChangeListener != null) {
            this.mOnChangeListener.onChange(this);
        } else {
            Log.e(TAG, "Should not receive callback when listener not registered.");
            // An update that arrives with no listener set stops any further updates.
            mTelephonyManager.listen(this.mListener, 0);
        }
    }

    public int getAsu() {
        return this.asu;
    }

    public int getDbm() {
        return this.dbm;
    }

    public void setOnChangeListener(OnChangeListener<CellInfo> listener) {
        this.mOnChangeListener = listener;
        if (listener != null) {
            // 256 is LISTEN_SIGNAL_STRENGTHS and 0 is LISTEN_NONE. The listener field is stored
            // before listening starts.
            mTelephonyManager.listen(this.mListener, 256);
        } else {
            mTelephonyManager.listen(this.mListener, 0);
        }
    }

    /**
     * Equality covers only the two signal values, not the listener objects.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof CellInfo)) {
            return false;
        }
        CellInfo cellInfo = (CellInfo) obj;
        if (this.asu != cellInfo.asu) {
            return false;
        }
        return this.dbm == cellInfo.dbm;
    }

    /**
     * Combines the two fields with the multiply-by-31 pattern. For example, asu 10 and dbm -100
     * give (41 * 31) - 100 = 1171.
     */
    public int hashCode() {
        return ((this.asu + 31) * 31) + this.dbm;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CellInfo [dbm=").append(this.dbm).append(", asu=").append(this.asu).append("]");
        return builder.toString();
    }
}
