package com.samsung.sdraw;

import java.util.ArrayList;
import java.util.List;

/**
 * The pens used most recently (oldest first, at most MAX_SIZE) and a cursor that walks through
 * them when the user switches to the next pen.
 */
class PenHistory {
    static final int MAX_SIZE = 10;
    private final List<PenHistoryEntry> entries = new ArrayList<PenHistoryEntry>();
    private int currentIndex = -1;

    int size() {
        return entries.size();
    }

    void setCurrentIndex(int index) {
        currentIndex = index >= 0 && index < entries.size() ? index : -1;
    }

    /** Records the pen of info unless the same pen is already the newest entry. */
    void add(PenSettingInfo info) {
        if (contains(info, true)) {
            return;
        }
        PenPreset preset = new PenPreset();
        PenPreset.copyFromInfo(info, preset);
        entries.add(new PenHistoryEntry(preset));
        while (entries.size() > MAX_SIZE) {
            entries.remove(0);
        }
        currentIndex = entries.size() - 1;
    }

    /** Whether the pen of info is in the history (only the newest entry when latestOnly). */
    boolean contains(PenSettingInfo info, boolean latestOnly) {
        int from = latestOnly ? entries.size() - 1 : 0;
        for (int i = Math.max(0, from); i < entries.size(); i++) {
            PenHistoryEntry e = entries.get(i);
            if (e.getPenType() == info.getPenType() && e.getPenColor() == info.getPenColor()
                    && e.getPenAlpha() == info.getPenAlpha() && e.getPenWidth() == (info.getPenType() == PenSettingInfo.PEN_TYPE_ERASER ? info.getEraserWidth() : info.getPenWidth())) {
                return true;
            }
        }
        return false;
    }

    /** Moves to the next older entry, wrapping round to the newest. */
    void moveNext() {
        if (entries.isEmpty()) {
            currentIndex = -1;
        } else {
            currentIndex = currentIndex <= 0 ? entries.size() - 1 : currentIndex - 1;
        }
    }

    boolean hasCurrent() {
        return currentIndex >= 0 && currentIndex < entries.size();
    }

    PenHistoryEntry getCurrent() {
        return hasCurrent() ? entries.get(currentIndex) : null;
    }
}
