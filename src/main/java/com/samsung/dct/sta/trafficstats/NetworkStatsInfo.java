package com.samsung.dct.sta.trafficstats;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wi-Fi and mobile bytes received and sent by one package.
 */
public class NetworkStatsInfo implements Parcelable {
	private String packageName;
	private long packageWifiRxBytes;
	private long packageWifiTxBytes;
	private long packageMobileRxBytes;
	private long packageMobileTxBytes;

	public NetworkStatsInfo() {
	}

	private NetworkStatsInfo(Parcel in) {
		packageName = in.readString();
		packageWifiRxBytes = in.readLong();
		packageWifiTxBytes = in.readLong();
		packageMobileRxBytes = in.readLong();
		packageMobileTxBytes = in.readLong();
	}

	public static final Parcelable.Creator<NetworkStatsInfo> CREATOR = new Parcelable.Creator<NetworkStatsInfo>() {
		public NetworkStatsInfo createFromParcel(Parcel in) {
			return new NetworkStatsInfo(in);
		}

		public NetworkStatsInfo[] newArray(int size) {
			return new NetworkStatsInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(packageName);
		out.writeLong(packageWifiRxBytes);
		out.writeLong(packageWifiTxBytes);
		out.writeLong(packageMobileRxBytes);
		out.writeLong(packageMobileTxBytes);
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public long getPackageWifiRxBytes() {
		return packageWifiRxBytes;
	}

	public void setPackageWifiRxBytes(long bytes) {
		packageWifiRxBytes = bytes;
	}

	public long getPackageWifiTxBytes() {
		return packageWifiTxBytes;
	}

	public void setPackageWifiTxBytes(long bytes) {
		packageWifiTxBytes = bytes;
	}

	public long getPackageMobileRxBytes() {
		return packageMobileRxBytes;
	}

	public void setPackageMobileRxBytes(long bytes) {
		packageMobileRxBytes = bytes;
	}

	public long getPackageMobileTxBytes() {
		return packageMobileTxBytes;
	}

	public void setPackageMobileTxBytes(long bytes) {
		packageMobileTxBytes = bytes;
	}
}
