package com.samsung.sdraw;

import android.content.Context;

/**
 * The pen settings: the current pen type (0-7; 4 is the eraser, 7 the beautify pen), a colour,
 * width and alpha per type, the eraser width and the beautify style. Once a mode context is set,
 * each change is posted on its event bus, so the canvas applies it.
 */
public class PenSettingInfo {
    public static final int PEN_TYPE_COUNT = 8;
    public static final int PEN_TYPE_ERASER = 4;
    public static final int PEN_TYPE_BEAUTIFY = 7;
    static final int BEAUTIFY_PARAM_COUNT = 6;

    private int penType;
    private final int[] colors = new int[PEN_TYPE_COUNT];
    private final int[] widths = new int[PEN_TYPE_COUNT];
    private final int[] alphas = new int[PEN_TYPE_COUNT];
    private int eraserWidth = 30;
    private int beautifyId;
    private final int[] beautifyStyleParams = new int[BEAUTIFY_PARAM_COUNT];
    private int lineFillStyleIndex;
    private int slantIndex;
    private ModeContext modeContext;

    public PenSettingInfo() {
        for (int i = 0; i < PEN_TYPE_COUNT; i++) {
            colors[i] = 0xff000000;
            widths[i] = 10;
            alphas[i] = 255;
        }
    }

    public PenSettingInfo(Context context) {
        this();
    }

    void setModeContext(ModeContext modeContext) {
        this.modeContext = modeContext;
    }

    private EventBusManager bus() {
        return modeContext != null ? modeContext.mEventBusManager : null;
    }

    /** Stroke kind drawn by a pen type; out-of-range types draw as the plain pen. */
    static StrokeSprite.Type toStrokeType(int penType) {
        StrokeSprite.Type[] types = StrokeSprite.Type.values();
        return penType >= 0 && penType < types.length ? types[penType] : types[0];
    }

    private static int clampType(int type) {
        return type >= 0 && type < PEN_TYPE_COUNT ? type : 0;
    }

    public int getPenType() {
        return penType;
    }

    public void setPenType(int type) {
        penType = clampType(type);
        EventBusManager bus = bus();
        if (bus != null) {
            bus.post(bus.new OnPenTypeChangedByPSI(penType));
        }
    }

    public int getPenColor() {
        return colors[penType];
    }

    public int getPenColor(int type) {
        return colors[clampType(type)];
    }

    public void setPenColor(int color) {
        setPenColor(penType, color);
    }

    public void setPenColor(int type, int color) {
        colors[clampType(type)] = color;
        EventBusManager bus = bus();
        if (bus != null) {
            bus.post(bus.new OnPenColorChangedByPSI(clampType(type), color));
        }
    }

    public int getPenWidth() {
        return widths[penType];
    }

    public int getPenWidth(int type) {
        return widths[clampType(type)];
    }

    public void setPenWidth(int width) {
        setPenWidth(penType, width);
    }

    public void setPenWidth(int type, int width) {
        widths[clampType(type)] = width;
        EventBusManager bus = bus();
        if (bus != null) {
            bus.post(bus.new OnPenWidthChangedByPSI(clampType(type), width));
        }
    }

    public int getPenAlpha() {
        return alphas[penType];
    }

    public int getPenAlpha(int type) {
        return alphas[clampType(type)];
    }

    public void setPenAlpha(int alpha) {
        setPenAlpha(penType, alpha);
    }

    public void setPenAlpha(int type, int alpha) {
        alphas[clampType(type)] = Math.min(Math.max(0, alpha), 255);
        EventBusManager bus = bus();
        if (bus != null) {
            bus.post(bus.new OnPenAlphaChangedByPSI(clampType(type), alphas[clampType(type)]));
        }
    }

    /** The current pen's colour with its alpha in the top byte. */
    public int getPenAlphaColor() {
        return (alphas[penType] << 24) | (colors[penType] & 0x00ffffff);
    }

    public int getEraserWidth() {
        return eraserWidth;
    }

    public void setEraserWidth(int width) {
        eraserWidth = width;
        EventBusManager bus = bus();
        if (bus != null) {
            bus.post(bus.new OnEraserWidthChangedByPSI(width));
        }
    }

    public int getBeautifyId() {
        return beautifyId;
    }

    public void setBeautifyId(int id) {
        beautifyId = id;
        EventBusManager bus = bus();
        if (bus != null) {
            bus.post(bus.new OnBeautifyStyleIdChangedByPSI(id));
        }
    }

    public int[] getBeautifyStyleParams() {
        return beautifyStyleParams.clone();
    }

    public void setBeautifyStyleParams(int index, int value) {
        if (index < 0 || index >= BEAUTIFY_PARAM_COUNT) {
            return;
        }
        beautifyStyleParams[index] = value;
        EventBusManager bus = bus();
        if (bus != null) {
            bus.post(bus.new OnBeautifyStyleParamChangedByPSI(index, value));
        }
    }

    public int getBeautifyLineFillStyleIndex() {
        return lineFillStyleIndex;
    }

    public int getBeautifySlantIndex() {
        return slantIndex;
    }

    public void setBeautifyEffectParams(int lineFillStyle, int slant) {
        lineFillStyleIndex = lineFillStyle;
        slantIndex = slant;
        EventBusManager bus = bus();
        if (bus != null) {
            bus.post(bus.new OnBeautifyEffectParamsChangedByPSI(lineFillStyle, slant));
        }
    }

    public boolean equals(PenSettingInfo other) {
        if (other == null) {
            return false;
        }
        return penType == other.penType && getPenColor() == other.getPenColor()
                && getPenWidth() == other.getPenWidth() && getPenAlpha() == other.getPenAlpha()
                && eraserWidth == other.eraserWidth && beautifyId == other.beautifyId
                && java.util.Arrays.equals(beautifyStyleParams, other.beautifyStyleParams)
                && lineFillStyleIndex == other.lineFillStyleIndex && slantIndex == other.slantIndex;
    }
}
