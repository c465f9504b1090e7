package com.samsung.sdraw;

import android.content.Context;
import android.text.Layout;

/**
 * The text settings: style type (bold/italic/underline bits), colour, size, font and alignment.
 * Once a mode context is set, each change is posted on its event bus.
 */
public class TextSettingInfo {
    private int textType;
    private int textColor = Setting.DEFAULT_TEXT_COLOR;
    private int textSize = 20;
    private String textFont = Setting.DEFAULT_TEXT_FONT;
    private Layout.Alignment textAlignment = Setting.DEFAULT_TEXT_ALIGNMENT;
    private ModeContext modeContext;

    public TextSettingInfo() {
    }

    public TextSettingInfo(Context context) {
        this();
    }

    void setModeContext(ModeContext modeContext) {
        this.modeContext = modeContext;
    }

    private EventBusManager bus() {
        return modeContext != null ? modeContext.mEventBusManager : null;
    }

    public int getTextType() {
        return textType;
    }

    public void setTextType(int type) {
        textType = type;
        EventBusManager bus = bus();
        if (bus != null) {
            bus.post(bus.new OnTextTypeChangedByTSI(type));
        }
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        textColor = color;
        EventBusManager bus = bus();
        if (bus != null) {
            bus.post(bus.new OnTextColorChangedByTSI(color));
        }
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int size) {
        textSize = size;
        EventBusManager bus = bus();
        if (bus != null) {
            bus.post(bus.new OnTextSizeChangedByTSI(size));
        }
    }

    public String getTextFont() {
        return textFont;
    }

    public void setTextFont(String font) {
        textFont = font;
        EventBusManager bus = bus();
        if (bus != null) {
            bus.post(bus.new OnTextFontChangedByTSI(font));
        }
    }

    public Layout.Alignment getTextAlignment() {
        return textAlignment;
    }

    /**
     * Posts only a change: the canvas answers the event by setting the alignment here again.
     */
    public void setTextAlignment(Layout.Alignment alignment) {
        if (alignment == textAlignment) {
            return;
        }
        textAlignment = alignment;
        EventBusManager bus = bus();
        if (bus != null) {
            bus.post(bus.new OnTextAlignmentChangedByTSI(alignment));
        }
    }
}
