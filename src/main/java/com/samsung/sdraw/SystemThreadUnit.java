package com.samsung.sdraw;

/** A piece of work a canvas thread runs over and over, and cleans up when it stops. */
interface SystemThreadUnit {
    void process();

    void cleanUp();
}
