/*
 * Bound service that reports per-app network usage through a binder interface. A client binds and
 * gets the stub from onBind, then calls getTrafficInfo on it. The stub forwards to the outer
 * method, which first compares the caller's signatures with a cached signature from
 * InstallationUtils and throws SecurityException on a mismatch. Next it clears the calling
 * identity and reads per-UID statistics from the enterprise application policy. It maps each UID
 * to an installed package name and returns only the entries whose name was resolved. The fields
 * are reassigned on every call rather than set up in onCreate.
 */
package com.samsung.dct.consumerretailagent.h;

import android.app.Service;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.NetworkStats;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.samsung.dct.sta.trafficstats.ITrafficStatsService;
import com.samsung.dct.sta.trafficstats.NetworkStatsInfo;
import com.samsung.dct.sta.utils.InstallationUtils;
import com.samsung.dct.sta.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class TrafficStatsService extends Service {

	private static final String LOG_TAG = "TrafficStatsService";

	private EnterpriseDeviceManager mEdm = null;
	private ApplicationPolicy mAppPolicy;
	private PackageManager mPackageManager = null;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs once per remote call. If the caller's package can't be resolved, callerPkgInfo stays
	 * null, the signature check fails and the call ends in SecurityException.
	 */
	protected List<NetworkStatsInfo> getTrafficInfo() {
		PackageInfo callerPkgInfo = null;
		try {
			callerPkgInfo = getPackageManager().getPackageInfo(
					getPackageManager().getNameForUid(Binder.getCallingUid()),
					PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		if (!verifySignature(
				InstallationUtils.getCachedMALSignature(this),
				callerPkgInfo == null ? null : callerPkgInfo.signatures)) {
			throw new SecurityException("Not authorized to use this service");
		}

		// Clearing the identity makes the following system calls run as this app rather than as
		// the caller. The returned token is what restoreCallingIdentity needs later.
		long id = Binder.clearCallingIdentity();

		mEdm = (EnterpriseDeviceManager)getSystemService("enterprise_policy");
		mPackageManager = getPackageManager();
		List<NetworkStatsInfo> networkStatsInfo = new ArrayList<NetworkStatsInfo>();
		List<PackageInfo> packageInfoList = mPackageManager.getInstalledPackages(PackageManager.GET_META_DATA);
		mAppPolicy = mEdm.getApplicationPolicy();
		java.util.List<NetworkStats> list = null;
		try {
			list = mAppPolicy.getApplicationNetworkStats();
			for(NetworkStats netUsage : list) {
				NetworkStatsInfo networkItem = new NetworkStatsInfo();
				String packageName = "";
				// Linear search for the first installed package whose app UID equals the stats
				// UID. When several packages share a UID, the first one listed wins. A UID with no
				// package leaves the name empty.
				for (PackageInfo packageInfo : packageInfoList) {
					if (packageInfo.applicationInfo.uid == netUsage.uid) {
						packageName = packageInfo.packageName;
						break;
					}
				}
				Log.d(LOG_TAG, "Current netusage: " + packageName + "," + netUsage.wifiRxBytes + "," +
					  netUsage.wifiTxBytes + "," + netUsage.mobileRxBytes + ","+netUsage.mobileTxBytes);
				networkItem.setPackageName(packageName);
				networkItem.setPackageWifiRxBytes(netUsage.wifiRxBytes);
				networkItem.setPackageWifiTxBytes(netUsage.wifiTxBytes);
				networkItem.setPackageMobileRxBytes(netUsage.mobileRxBytes);
				networkItem.setPackageMobileTxBytes(netUsage.mobileTxBytes);
				// Entries whose UID matched no installed package have an empty name and are
				// dropped.
				if (!networkItem.getPackageName().equals("")) {
					networkStatsInfo.add(networkItem);
				}
			}
		} catch (SecurityException e)  {
			// No permission granted
		}
		
		// Restores the caller identity saved before the policy calls.
		Binder.restoreCallingIdentity(id);
		return networkStatsInfo;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Returns true if both collections contain the same signatures
	 */
	private static boolean verifySignature(Signature[] appSign, Signature[] malSign) {
		Log.d(LOG_TAG, "verifySignature: ");
		// A missing array on either side counts as no match.
		if(malSign == null || appSign == null){
			return false;
		}
		// The comparison is positional, so both arrays must list the same signatures in the same
		// order. For example, [A,B] against [B,A] returns false.
		if (!(malSign.length == appSign.length)) {
			return false;
		} else {
			for (int i = 0; i < malSign.length; i++) {
				String a = (malSign[i].toCharsString());
				String b = (appSign[i].toCharsString());
				if (!a.equals(b)) {
					return false;
				} 
			}
			return true;
		}
	}

	/**
	 * Stub handed to every binding client. Its getTrafficInfo delegates to the outer method, so
	 * the signature check applies to each call.
	 */
	private ITrafficStatsService.Stub binder = new ITrafficStatsService.Stub() {
		@Override
		public List<NetworkStatsInfo> getTrafficInfo() throws RemoteException {
			return TrafficStatsService.this.getTrafficInfo();
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	};
}
