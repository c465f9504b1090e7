/*
 * Stand-in for the enterprise service's restriction policy (device vendor SDK): keeps what it is told.
 */
package android.app.enterprise;

public class RestrictionPolicy {
    private boolean mFactoryResetAllowed = true;
    private boolean mPowerOffAllowed = true;

    public boolean isFactoryResetAllowed() {
        return mFactoryResetAllowed;
    }

    public boolean allowFactoryReset(boolean allow) {
        mFactoryResetAllowed = allow;
        return true;
    }

    public boolean isPowerOffAllowed() {
        return mPowerOffAllowed;
    }

    public boolean allowPowerOff(boolean allow) {
        mPowerOffAllowed = allow;
        return true;
    }
}
