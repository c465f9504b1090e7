package com.samsung.sdraw;

import android.graphics.RectF;
import java.util.ArrayList;

/** A group of objects: its members, its unrotated rectangle and its angle. */
public class GroupInfo extends ObjectInfo {
    private final ArrayList<ObjectInfo> members = new ArrayList<ObjectInfo>();
    private RectF rect;
    private int angle;

    public void add(ObjectInfo info) {
        members.add(info);
    }

    public ObjectInfo get(int index) {
        return members.get(index);
    }

    public int size() {
        return members.size();
    }

    public RectF getRect() {
        return rect;
    }

    public void setRect(RectF rect) {
        this.rect = rect;
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }
}
