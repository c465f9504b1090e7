package com.samsung.sdraw;

/** A sprite that names the kind of selection popup it gets. */
interface TypedSprite {
    int getPopupType();
}
