package com.samsung.dct.sta;

/**
 * Told when the device admin has been activated again (AsyncAdminReActivationTask).
 */
public interface IAdminNotification {
    void onAdminActivation(boolean adminActivated);
}
