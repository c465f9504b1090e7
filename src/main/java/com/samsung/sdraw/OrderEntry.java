package com.samsung.sdraw;

/** One sprite's move in the z-order: from its old index to index. */
class OrderEntry {
    final AbstractSprite sprite;
    int from;
    int index;

    OrderEntry(AbstractSprite sprite) {
        this.sprite = sprite;
    }
}
