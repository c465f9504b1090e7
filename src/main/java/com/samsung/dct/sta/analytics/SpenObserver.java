/*
 * Records pen attach and detach events reported by the pen event library into one list shared by
 * all instances. start() clears that list, registers the detachment listener and arms a flag, so
 * the first callback after each registration is ignored. Every later callback adds a SPenInfo with
 * the attached state, an ISO timestamp and a local offset. stop() unregisters the listener, and
 * the static getSpenInfo() copies the list into an array.
 */
package com.samsung.dct.sta.analytics;

import android.content.Context;

import com.samsung.dct.sta.reporting.model.SPenInfo;
import com.samsung.dct.sta.utils.DeviceUtils;
import com.samsung.spen.lib.input.SPenEventLibrary;
import com.samsung.spensdk.applistener.SPenDetachmentListener;

import java.util.ArrayList;
import java.util.List;

public class SpenObserver {
	/**
	 * Static, so it is shared by every instance and readable without an instance. start() empties
	 * it.
	 */
	private static List<SPenInfo> mSpenInfoList = new ArrayList<SPenInfo>();
	private Context mContext = null;
	private SPenEventLibrary mSPenEventLibrary = null;
	private boolean firstCallFlag = true;

	SpenObserver(Context context) {
		mContext = context;
		mSPenEventLibrary = new SPenEventLibrary();
	}

	public void start() {

		mSpenInfoList.clear();

		if (mSPenEventLibrary != null) {
			// Register listener for S Pen detachment
			mSPenEventLibrary.registerSPenDetachmentListener(mContext, mSpenDetachmentListener);
		}

		// Reset on every start(), so the first callback after each new registration is skipped,
		// not only the first one ever.
		firstCallFlag = true;
	}

	public void stop() {

		if (mSPenEventLibrary != null) {
			// Unregister listener for S Pen detachment
			mSPenEventLibrary.unregisterSPenDetachmentListener(mContext);
		}
	}

	public static SPenInfo[] getSpenInfo() {
		return mSpenInfoList.toArray(new SPenInfo[mSpenInfoList.size()]);
	}

	private SPenDetachmentListener mSpenDetachmentListener = new SPenDetachmentListener() {
		/**
		 * SPenDetachmentListener interface.
		 *
		 * @param isAttached
		 *            Whether the S Pen is removed or attached.
		 */
		@Override
		public void onSPenDetached(boolean isAttached) {
			if (firstCallFlag) {
				// Ignore the first callback after registering
				firstCallFlag = false;
			} else {
				SPenInfo sPenInfo = new SPenInfo();
				if (sPenInfo != null) {
					sPenInfo.setStatus(isAttached);

					String currentTime = DeviceUtils.getCurrentTime();
					sPenInfo.setTimestamp(currentTime);
					// The offset is derived from the same ISO string stored as the timestamp, so
					// the two fields describe the same moment.
					sPenInfo.setLocalTimestamp(DeviceUtils.convertTimeFromISOToOffset(currentTime));
					mSpenInfoList.add(sPenInfo);
				}
			}
		}
	};
}
