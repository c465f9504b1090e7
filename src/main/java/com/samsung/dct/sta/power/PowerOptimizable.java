package com.samsung.dct.sta.power;

/**
 * Interface to represent the class which has the responsibility of power optimization
 */
public interface PowerOptimizable {
    /**
     * Power save state change listener
     * @param state
     */
    void onPowerSave(boolean state);

    /**
     * Battery state change listener
     * @param level
     */
    void onPowerStateChange(int level);

    /**
     * In the shown code this is only called with true, when motion starts a user activity period
     * in power save mode.
     */
    void onUserActivity(boolean screenOn);
}
