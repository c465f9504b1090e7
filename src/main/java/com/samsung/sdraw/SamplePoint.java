package com.samsung.sdraw;

/**
 * A smoothed stroke sample: its centre, its half width (radius) and the two outline points
 * either side of the centre, across the direction of travel.
 */
class SamplePoint {
    public float x, y, radius;
    public float leftX, leftY, rightX, rightY;

    SamplePoint(float x, float y, float radius, float dirX, float dirY) {
        this.x = x;
        this.y = y;
        this.radius = radius;
        float len = (float) Math.hypot(dirX, dirY);
        float nx = len == 0 ? 0 : -dirY / len * radius;
        float ny = len == 0 ? radius : dirX / len * radius;
        leftX = x + nx;
        leftY = y + ny;
        rightX = x - nx;
        rightY = y - ny;
    }

    SamplePoint(SamplePoint s) {
        x = s.x;
        y = s.y;
        radius = s.radius;
        leftX = s.leftX;
        leftY = s.leftY;
        rightX = s.rightX;
        rightY = s.rightY;
    }
}
