package com.samsung.sdraw;

/** Gate for touch input: while the stage redraws itself, touches are not handed to the mode. */
class MotionEventSensor {
    private volatile boolean enabled = true;

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    boolean isEnabled() {
        return enabled;
    }
}
