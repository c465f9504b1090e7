package com.samsung.sdraw;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The setting panel a CanvasView can be given: pen (1), eraser (2), text (3) and filling (4)
 * panels, one shown at a time. It keeps what the user chose in its setting source (shared
 * preferences), records the pens used in a pen history and keeps a list of pen presets.
 */
public class SettingView extends AbstractSettingView {
    static final String PREFS = "com.samsung.sdraw.settings";

    /** The pen panel's type row: which of the two special pens (5 and 7) is current. */
    static class PenTypeView extends View {
        boolean firstSpecial, secondSpecial;

        PenTypeView(Context context) {
            super(context);
        }

        void setPenTypeState(boolean first, boolean second) {
            firstSpecial = first;
            secondSpecial = second;
        }
    }

    final LinearLayout penSettingLayout, eraserSettingLayout, textSettingLayout, fillingSettingLayout;
    LinearLayout currentSettingLayout;
    final PenTypeView penTypeView;
    /** Directory the preset images and fonts are read from ("" = the library's own). */
    String fontDirectory = "";
    private final SharedPreferences source;
    private final PenHistory penHistory = new PenHistory();
    private final List<PenPreset> presets = new ArrayList<PenPreset>();
    private final PenSettingInfo penSettingInfo = new PenSettingInfo();
    private final TextSettingInfo textSettingInfo = new TextSettingInfo();
    private final FillingSettingInfo fillingSettingInfo = new FillingSettingInfo();
    private boolean portrait = true;
    private boolean customDeletePreset;

    public SettingView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        source = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        penSettingLayout = panel(context);
        eraserSettingLayout = panel(context);
        textSettingLayout = panel(context);
        fillingSettingLayout = panel(context);
        penTypeView = new PenTypeView(context);
        penSettingLayout.addView(penTypeView);
        currentSettingLayout = penSettingLayout;
    }

    private LinearLayout panel(Context context) {
        LinearLayout panel = new LinearLayout(context);
        panel.setVisibility(GONE);
        addView(panel);
        return panel;
    }

    /** The panel keeps no reference to the canvas. */
    void setCanvasView(CanvasView view) {
    }

    SharedPreferences getSettingSource() {
        return source;
    }

    /** Shows panel 1 (pen), 2 (eraser), 3 (text) or 4 (filling); anything else hides them all. */
    public void showView(int type) {
        LinearLayout[] panels = { penSettingLayout, eraserSettingLayout, textSettingLayout, fillingSettingLayout };
        for (int i = 0; i < panels.length; i++) {
            panels[i].setVisibility(i + 1 == type ? VISIBLE : GONE);
        }
        if (type >= 1 && type <= 4) {
            currentSettingLayout = panels[type - 1];
        }
    }

    public void closeView() {
        showView(0);
    }

    void onCanvasDetached() {
        closeView();
    }

    void updateLayout(boolean portrait, boolean force) {
        if (force || this.portrait != portrait) {
            this.portrait = portrait;
            setOrientation(portrait ? VERTICAL : HORIZONTAL);
        }
    }

    void updateOrientation(boolean portrait, boolean force) {
        updateLayout(portrait, force);
    }

    /** Takes the canvas's pen, saves it and records it in the pen history. */
    void applyPenSettingInfo(PenSettingInfo info) {
        refreshPenSetting(info);
        penHistory.add(info);
    }

    void applyTextSettingInfo(TextSettingInfo info) {
        refreshTextSetting(info);
    }

    void applyFillingSettingInfo(FillingSettingInfo info) {
        refreshFillingSetting(info);
    }

    void refreshPenSetting(PenSettingInfo info) {
        int type = info.getPenType();
        penSettingInfo.setPenType(type);
        SharedPreferences.Editor e = source.edit();
        e.putInt(PenSettingsStore.KEY_PEN_TYPE, type);
        e.putBoolean(PenSettingsStore.KEY_ERASER_SELECTED, type == PenSettingInfo.PEN_TYPE_ERASER);
        e.putBoolean(PenSettingsStore.KEY_PEN_SELECTED, type != PenSettingInfo.PEN_TYPE_ERASER);
        for (int i = 0; i < PenSettingInfo.PEN_TYPE_COUNT; i++) {
            penSettingInfo.setPenColor(i, info.getPenColor(i));
            penSettingInfo.setPenWidth(i, info.getPenWidth(i));
            penSettingInfo.setPenAlpha(i, info.getPenAlpha(i));
            e.putInt(PenSettingsStore.penKey(i, "color"), info.getPenColor(i));
            e.putInt(PenSettingsStore.penKey(i, "alpha"), info.getPenAlpha(i));
            e.putInt(PenSettingsStore.penKey(i, "width"),
                    i == PenSettingInfo.PEN_TYPE_ERASER ? info.getEraserWidth() : info.getPenWidth(i));
        }
        penSettingInfo.setEraserWidth(info.getEraserWidth());
        e.apply();
        penTypeView.setPenTypeState(type == 5, type == 7);
    }

    void refreshTextSetting(TextSettingInfo info) {
        textSettingInfo.setTextType(info.getTextType());
        textSettingInfo.setTextColor(info.getTextColor());
        textSettingInfo.setTextSize(info.getTextSize());
        textSettingInfo.setTextFont(info.getTextFont());
        textSettingInfo.setTextAlignment(info.getTextAlignment());
        source.edit().putInt(PenSettingsStore.KEY_TEXT_TYPE, info.getTextType())
                .putInt(PenSettingsStore.KEY_TEXT_COLOR, info.getTextColor())
                .putInt(PenSettingsStore.KEY_TEXT_SIZE, info.getTextSize())
                .putString(PenSettingsStore.KEY_TEXT_FONT, info.getTextFont())
                .putString(PenSettingsStore.KEY_TEXT_ALIGNMENT, String.valueOf(info.getTextAlignment())).apply();
    }

    void refreshFillingSetting(FillingSettingInfo info) {
        fillingSettingInfo.setFillingColor(info.getFillingColor());
        source.edit().putInt(PenSettingsStore.KEY_FILLING_COLOR, info.getFillingColor()).apply();
    }

    void refreshTextView() {
        textSettingLayout.invalidate();
    }

    void updateTextSetting(TextSettingInfo info) {
        refreshTextSetting(info);
    }

    /** Sets the colour shown by panel type 1 (pen), 3 (text) or 4 (filling). */
    void setSettingColor(int type, int color) {
        if (type == 1) {
            penSettingInfo.setPenColor(color);
        } else if (type == 3) {
            textSettingInfo.setTextColor(color);
        } else if (type == 4) {
            fillingSettingInfo.setFillingColor(color);
        }
    }

    PenHistory getPenHistory() {
        return penHistory;
    }

    void setLastPenIndex(int index) {
        source.edit().putInt(PenSettingsStore.KEY_LAST_PEN_INDEX, index).apply();
    }

    void setLastTextIndex(int index) {
        source.edit().putInt(PenSettingsStore.KEY_LAST_TEXT_INDEX, index).apply();
    }

    void setPenSelected(boolean selected) {
        source.edit().putBoolean(PenSettingsStore.KEY_PEN_SELECTED, selected).apply();
    }

    @Override
    void updatePenColor(int color, int x, int y, boolean pressedEnter) {
        penSettingInfo.setPenColor(color);
    }

    @Override
    void updateTextColor(int color, int x, int y, boolean pressedEnter) {
        textSettingInfo.setTextColor(color);
    }

    @Override
    void updateFillColor(int color, int x, int y, boolean pressedEnter) {
        fillingSettingInfo.setFillingColor(color);
    }

    @Override
    void updatePenColor(int color, int index) {
        penSettingInfo.setPenColor(color);
    }

    @Override
    void updateTextColor(int color, int index) {
        textSettingInfo.setTextColor(color);
    }

    @Override
    void updateFillColor(int color, int index) {
        fillingSettingInfo.setFillingColor(color);
    }

    @Override
    void selectPreset(int index) {
        if (index >= 0 && index < presets.size()) {
            PenPreset.copyToInfo(presets.get(index), penSettingInfo);
        }
    }

    @Override
    void notifyPresetDataChanged(int index) {
        penSettingLayout.invalidate();
    }

    @Override
    boolean getCustomDeletePreset() {
        return customDeletePreset;
    }

    @Override
    void deletePreset(int index) {
        if (index >= 0 && index < presets.size()) {
            presets.remove(index);
        }
    }

    String getCloseText() {
        return "Close";
    }

    String getDefaultText() {
        return "Default";
    }

    String getDeleteText() {
        return "Delete";
    }

    String getDropperColorText() {
        return "Colour";
    }

    String getHintText() {
        return "Enter text";
    }

    String getTextHint() {
        return getHintText();
    }

    String getFirstMenuLabel() {
        return "Cut";
    }

    String getSecondMenuLabel() {
        return "Copy";
    }

    String getThirdMenuLabel() {
        return "Delete";
    }
}
