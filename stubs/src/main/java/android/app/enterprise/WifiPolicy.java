/*
 * Stand-in for the enterprise service's Wi-Fi policy (device vendor SDK): keeps the SSID lists and restriction.
 */
package android.app.enterprise;

import java.util.ArrayList;
import java.util.List;

public class WifiPolicy {
    private final List<String> mBlackList = new ArrayList<String>();
    private final List<String> mWhiteList = new ArrayList<String>();
    private boolean mRestrictionActive;

    public boolean clearWifiSsidsFromBlackList() {
        mBlackList.clear();
        return true;
    }

    public boolean clearWifiSsidsFromWhiteList() {
        mWhiteList.clear();
        return true;
    }

    public boolean addWifiSsidsToBlackList(List<String> ssids) {
        return mBlackList.addAll(ssids);
    }

    public boolean addWifiSsidsToWhiteList(List<String> ssids) {
        return mWhiteList.addAll(ssids);
    }

    public boolean activateWifiSsidRestriction(boolean activate) {
        mRestrictionActive = activate;
        return true;
    }

    public boolean isWifiSsidRestrictionActive() {
        return mRestrictionActive;
    }
}
