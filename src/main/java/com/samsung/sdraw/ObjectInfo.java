package com.samsung.sdraw;

/** Describes one object on the canvas (stroke, text, image, fill or group) by its id. */
public abstract class ObjectInfo {
    private int id;

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }
}
