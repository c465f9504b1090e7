package com.samsung.sdraw;

import android.content.Context;
import android.text.Layout;
import android.widget.LinearLayout;

/**
 * The pen, text and filling setting panel as the canvas's event bus sees it: the listeners it
 * tells about changes, the colour and preset updates it takes, and the rules shared with the
 * canvas (how each pen type sizes its stroke, whether objects take pen input only).
 */
abstract class AbstractSettingView extends LinearLayout {
    /** Told about every setting the user changes. */
    public interface SettingChangeListener {
        void onPenTypeChanged(int type);

        void onPenColorChanged(int color);

        void onPenWidthChanged(int width);

        void onPenAlphaChanged(int alpha);

        void onEraserWidthChanged(int width);

        void onTextTypeChanged(int type);

        void onTextColorChanged(int color);

        void onTextSizeChanged(int size);

        void onTextFontChanged(String font);

        void onTextAlignmentChanged(Layout.Alignment alignment);

        void onFillingColorChanged(int color);

        void onCursiveChanged(int value);

        void onSustenanceChanged(int value);

        void onDummyChanged(int value);

        void onModulationChanged(int value);

        void onBeautifyStyleChanged(int styleId);

        void OnBeautifyFillStyleChanged(int fillStyle);

        void onClearAll(boolean deleteAllCompleted);
    }

    /** Told about pen changes (for a preview of the pen). */
    public interface ChangeObserver {
        void onPenTypeChanged(int type);

        void onColorChanged(int color);

        void onPenWidthChanged(int width);

        void onPenAlphaChanged(int alpha);

        void onEraserWidthChanged(int width);

        void onClearAll();
    }

    public interface PresetSelectListener {
        void onSelectBtnClick(int index);

        void onDeleteBtnClick(int index);
    }

    public interface ExpandListener {
        void onPenSettingViewExpanded(boolean expanded);
    }

    private static boolean objectSupportPenOnly;

    SettingChangeListener settingListener;
    ChangeObserver changeObserver;
    PresetSelectListener presetSelectListener;
    ExpandListener expandListener;

    AbstractSettingView(Context context) {
        super(context);
    }

    /** Speed and pressure shape the brush strokes, pressure the pencil; other pens keep one width. */
    static StrokeSprite.ThicknessParameter getThicknessParameter(int penType) {
        switch (penType) {
        case 1:
        case 2:
            return StrokeSprite.ThicknessParameter.SpeedAndPressure;
        case 3:
            return StrokeSprite.ThicknessParameter.Pressure;
        default:
            return StrokeSprite.ThicknessParameter.Constant;
        }
    }

    static StrokeSprite.ThicknessParameter toThicknessParameter(int penType) {
        return getThicknessParameter(penType);
    }

    static boolean isObjectSupportPenOnly() {
        return objectSupportPenOnly;
    }

    static void setObjectSupportPenOnly(boolean on) {
        objectSupportPenOnly = on;
    }

    abstract void updatePenColor(int color, int x, int y, boolean pressedEnter);

    abstract void updateTextColor(int color, int x, int y, boolean pressedEnter);

    abstract void updateFillColor(int color, int x, int y, boolean pressedEnter);

    abstract void updatePenColor(int color, int index);

    abstract void updateTextColor(int color, int index);

    abstract void updateFillColor(int color, int index);

    abstract void selectPreset(int index);

    abstract void notifyPresetDataChanged(int index);

    abstract boolean getCustomDeletePreset();

    abstract void deletePreset(int index);
}
