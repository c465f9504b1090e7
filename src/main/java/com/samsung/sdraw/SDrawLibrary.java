package com.samsung.sdraw;

import android.os.Build;

/** The library's device gate: the stage renders only on the maker's own devices. */
final class SDrawLibrary {
    private SDrawLibrary() {
    }

    static boolean isSupportedModel() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER)
                || "samsung".equalsIgnoreCase(Build.BRAND);
    }
}
