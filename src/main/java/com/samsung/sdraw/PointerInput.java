package com.samsung.sdraw;

/**
 * One pointer sample handed to the pen and stroke modes: action (0 down, 1 up, 2 move, as in
 * MotionEvent), position, times and pressure, plus the meta state of the device that gave it.
 */
class PointerInput {
    private int action;
    float x, y;
    long downTime, eventTime;
    float pressure;
    final int metaState;

    PointerInput(int action, float x, float y, long downTime, long eventTime, float pressure, int metaState) {
        this.metaState = metaState;
        set(action, x, y, downTime, eventTime, pressure);
    }

    void set(int action, float x, float y, long downTime, long eventTime, float pressure) {
        this.action = action;
        this.x = x;
        this.y = y;
        this.downTime = downTime;
        this.eventTime = eventTime;
        this.pressure = pressure;
    }

    int getAction() {
        return action;
    }

    /** Drops the sample's values, so a released input is not replayed by mistake. */
    void release() {
        set(-1, 0, 0, 0, 0, 0);
    }
}
