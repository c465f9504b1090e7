package com.samsung.sdraw;

/** Selection state of a sprite. */
interface SelectBehavior {
    void select();

    void deselect();

    boolean isSelected();
}
