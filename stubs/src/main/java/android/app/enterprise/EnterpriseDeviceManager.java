/*
 * Stand-in for the device vendor's enterprise management service ("enterprise_policy"), which exists only on
 * the vendor's devices. It keeps the policies the app sets so that they can be read back; what the device
 * itself decides (admins, installed packages) is asked of the platform.
 */
package android.app.enterprise;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

public class EnterpriseDeviceManager {

    public static final String ENTERPRISE_POLICY_SERVICE = "enterprise_policy";

    public enum EnterpriseSdkVersion {
        ENTERPRISE_SDK_VERSION_2, ENTERPRISE_SDK_VERSION_2_1, ENTERPRISE_SDK_VERSION_2_2, ENTERPRISE_SDK_VERSION_3
    }

    private final Context mContext;
    private final ApplicationPolicy mApplicationPolicy;
    private final RestrictionPolicy mRestrictionPolicy = new RestrictionPolicy();
    private final WifiPolicy mWifiPolicy = new WifiPolicy();
    private final MiscPolicy mMiscPolicy = new MiscPolicy();
    private final DateTimePolicy mDateTimePolicy = new DateTimePolicy();
    private final VpnPolicy mVpnPolicy = new VpnPolicy();
    private final DeviceInventory mDeviceInventory = new DeviceInventory();
    private boolean mAdminRemovable = true;

    public EnterpriseDeviceManager(Context context) {
        mContext = context.getApplicationContext();
        mApplicationPolicy = new ApplicationPolicy(mContext);
    }

    public EnterpriseSdkVersion getEnterpriseSdkVer() {
        return EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_3;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return mApplicationPolicy;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return mRestrictionPolicy;
    }

    public WifiPolicy getWifiPolicy() {
        return mWifiPolicy;
    }

    public MiscPolicy getMiscPolicy() {
        return mMiscPolicy;
    }

    public DateTimePolicy getDateTimePolicy() {
        return mDateTimePolicy;
    }

    public VpnPolicy getVpnPolicy() {
        return mVpnPolicy;
    }

    public DeviceInventory getDeviceInventory() {
        return mDeviceInventory;
    }

    public boolean getAdminRemovable() {
        return mAdminRemovable;
    }

    public boolean setAdminRemovable(boolean removable) {
        mAdminRemovable = removable;
        return true;
    }

    public boolean setAdminRemovable(boolean removable, String packageName) {
        return setAdminRemovable(removable);
    }

    private DevicePolicyManager dpm() {
        return (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public boolean isAdminActive(ComponentName admin) {
        return dpm().isAdminActive(admin);
    }

    /** Called by reflection: hands the admin to the platform. */
    public void setActiveAdmin(ComponentName admin, boolean refreshing) {
        dpm().setActiveAdmin(admin, refreshing);
    }

    /** Called by reflection: a non-removable admin stays. */
    public void removeActiveAdmin(ComponentName admin) {
        if (mAdminRemovable) {
            dpm().removeActiveAdmin(admin);
        }
    }
}
