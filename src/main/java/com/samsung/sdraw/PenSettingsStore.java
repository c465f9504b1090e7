package com.samsung.sdraw;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Layout;

/**
 * Reads the settings the setting view saved (its setting source): a preset per pen type, the
 * selected pen type, whether the eraser or a pen was selected last, the last pen and text preset
 * indexes, the text and the filling settings. Missing values read as the defaults.
 */
class PenSettingsStore {
    static final String KEY_PEN_TYPE = "pen_type";
    static final String KEY_ERASER_SELECTED = "eraser_selected";
    static final String KEY_PEN_SELECTED = "pen_selected";
    static final String KEY_LAST_PEN_INDEX = "last_pen_index";
    static final String KEY_LAST_TEXT_INDEX = "last_text_index";
    static final String KEY_TEXT_TYPE = "text_type", KEY_TEXT_COLOR = "text_color", KEY_TEXT_SIZE = "text_size",
            KEY_TEXT_FONT = "text_font", KEY_TEXT_ALIGNMENT = "text_alignment";
    static final String KEY_FILLING_COLOR = "filling_color";

    private final SharedPreferences source;

    PenSettingsStore(SharedPreferences source) {
        this.source = source;
    }

    private int getInt(String key, int def) {
        return source == null ? def : source.getInt(key, def);
    }

    private boolean getBoolean(String key, boolean def) {
        return source == null ? def : source.getBoolean(key, def);
    }

    static String penKey(int type, String field) {
        return "pen" + type + "_" + field;
    }

    /** One preset per pen type (index = type). */
    PenPreset[] getPenPresets() {
        PenPreset[] presets = new PenPreset[PenSettingInfo.PEN_TYPE_COUNT];
        for (int i = 0; i < presets.length; i++) {
            PenPreset p = new PenPreset();
            p.type = i;
            p.color = getInt(penKey(i, "color"), Color.BLACK);
            p.alpha = getInt(penKey(i, "alpha"), 255);
            p.width = getInt(penKey(i, "width"), i == PenSettingInfo.PEN_TYPE_ERASER ? 30 : 10);
            p.beautifyId = getInt(penKey(i, "beautify"), 0);
            for (int j = 0; j < p.beautifyStyleParams.length; j++) {
                p.beautifyStyleParams[j] = getInt(penKey(i, "param" + j), 0);
            }
            p.beautifyLineFillStyleIndex = getInt(penKey(i, "fill"), 0);
            p.beautifySlantIndex = getInt(penKey(i, "slant"), 0);
            presets[i] = p;
        }
        return presets;
    }

    int getPenType() {
        return getInt(KEY_PEN_TYPE, 0);
    }

    /** With saved set, the value the setting view saved; otherwise (or with none saved) the default. */
    boolean isEraserSelected(boolean saved) {
        return saved && getBoolean(KEY_ERASER_SELECTED, false);
    }

    boolean isPenSelected(boolean saved) {
        return !saved || getBoolean(KEY_PEN_SELECTED, true);
    }

    int getLastPenIndex(boolean saved) {
        return saved ? getInt(KEY_LAST_PEN_INDEX, 0) : 0;
    }

    int getLastTextIndex(boolean saved) {
        return saved ? getInt(KEY_LAST_TEXT_INDEX, 0) : 0;
    }

    TextSettings getTextSettings() {
        String font = source == null ? null : source.getString(KEY_TEXT_FONT, null);
        String alignment = source == null ? null : source.getString(KEY_TEXT_ALIGNMENT, null);
        return new TextSettings(getInt(KEY_TEXT_TYPE, 0), getInt(KEY_TEXT_COLOR, Setting.DEFAULT_TEXT_COLOR),
                getInt(KEY_TEXT_SIZE, 10), font == null ? Setting.DEFAULT_TEXT_FONT : font,
                alignment == null ? Layout.Alignment.ALIGN_NORMAL.toString() : alignment);
    }

    FillingSettings getFillingSettings() {
        return new FillingSettings(getInt(KEY_FILLING_COLOR, Color.BLACK));
    }
}
