/*
 * Stand-in for the enterprise service's VPN policy (device vendor SDK): keeps the VPN profiles.
 */
package android.app.enterprise;

import java.util.ArrayList;
import java.util.List;

public class VpnPolicy {
    private final List<String> mProfiles = new ArrayList<String>();

    public String[] getVpnList() {
        return mProfiles.toArray(new String[0]);
    }

    public boolean deleteProfile(String name) {
        return mProfiles.remove(name);
    }
}
