package com.samsung.sdraw;

/** A raw input point of a stroke path, in scene coordinates. */
class PathPoint {
    public float x;
    public float y;
    public float pressure;
    public long time;

    PathPoint(float x, float y, float pressure, long time) {
        this.x = x;
        this.y = y;
        this.pressure = pressure;
        this.time = time;
    }
}
