package com.samsung.sdraw;

/** A member of a GroupSprite. */
class GroupChild {
    final AbstractSprite sprite;

    GroupChild(AbstractSprite sprite) {
        this.sprite = sprite;
    }

    /** Sets the member's own angle (its corner points are turned by the group transformer). */
    void setAngle(int angle) {
        sprite.setAngle(angle);
    }
}
