/*
 * Stand-in for the enterprise service's per-application traffic record (device vendor SDK).
 */
package android.app.enterprise;

public class NetworkStats {
    public int uid;
    public long wifiRxBytes;
    public long wifiTxBytes;
    public long mobileRxBytes;
    public long mobileTxBytes;
}
