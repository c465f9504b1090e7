/*
 * Orders NetworkStatsInfo entries by total traffic, ascending, summing Wi-Fi and mobile received
 * and sent bytes for each.
 */
package com.samsung.dct.sta.reporting.model;

import com.samsung.dct.sta.trafficstats.NetworkStatsInfo;

import java.util.Comparator;

public class NetworkStatsComparator implements Comparator<NetworkStatsInfo>
{

	public int compare(NetworkStatsInfo lhs, NetworkStatsInfo rhs) {

		long totalLhsTraffic = lhs.getPackageWifiRxBytes() + lhs.getPackageWifiTxBytes() + lhs.getPackageMobileRxBytes() + lhs.getPackageMobileTxBytes();
		long totalRhsTraffic = rhs.getPackageWifiRxBytes() + rhs.getPackageWifiTxBytes() + rhs.getPackageMobileRxBytes() + rhs.getPackageMobileTxBytes();
		// Compared explicitly because the sums are longs; for example, totals of 150 against 200
		// give -1.
		return totalLhsTraffic < totalRhsTraffic ? -1 : totalLhsTraffic == totalRhsTraffic ? 0 : 1;
	}		

}
