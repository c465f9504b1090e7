package com.samsung.sdraw;

/** A stroke drawn with the beautify pen (type 7) and its style. */
public class BeautifyInfo extends StrokeInfo {
    public int styleId;
    public int[] styleValues;
    public int lineFillStyle;
    public int slant;

    public BeautifyInfo(int color, int alpha, float width, float[] pressure, PointF[] points, int meta_state,
            long event_time, int beautifyId, int[] styleParams, int lineFillStyleIndex, int slantIndex) {
        super(7, color, alpha, width, pressure, points, meta_state, event_time);
        this.styleId = beautifyId;
        this.styleValues = styleParams;
        this.lineFillStyle = lineFillStyleIndex;
        this.slant = slantIndex;
    }
}
