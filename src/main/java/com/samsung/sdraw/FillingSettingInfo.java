package com.samsung.sdraw;

import android.content.Context;

/** The fill colour; once a mode context is set, a change is posted on its event bus. */
public class FillingSettingInfo {
    private int fillingColor = 0xff000000;
    private ModeContext modeContext;

    public FillingSettingInfo() {
    }

    public FillingSettingInfo(Context context) {
        this();
    }

    void setModeContext(ModeContext modeContext) {
        this.modeContext = modeContext;
    }

    public int getFillingColor() {
        return fillingColor;
    }

    public void setFillingColor(int color) {
        fillingColor = color;
        EventBusManager bus = modeContext != null ? modeContext.mEventBusManager : null;
        if (bus != null) {
            bus.post(bus.new OnFillingColorChangedByFSI(color));
        }
    }
}
