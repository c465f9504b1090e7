package com.samsung.sdraw;

import android.graphics.Color;

/** One saved pen: type, colour, alpha, width and, for the beautify pen, its style. */
class PenPreset {
    int type;
    int color = Color.BLACK;
    int alpha = 255;
    int width = 10;
    int beautifyId;
    int[] beautifyStyleParams = new int[PenSettingInfo.BEAUTIFY_PARAM_COUNT];
    int beautifyLineFillStyleIndex;
    int beautifySlantIndex;

    int getType() {
        return type;
    }

    int getColor() {
        return color;
    }

    int getAlpha() {
        return alpha;
    }

    int getWidth() {
        return width;
    }

    int getBeautifyId() {
        return beautifyId;
    }

    int[] getBeautifyStyleParams() {
        return beautifyStyleParams;
    }

    int getBeautifyLineFillIndex() {
        return beautifyLineFillStyleIndex;
    }

    int getBeautifyLineFillStyleIndex() {
        return beautifyLineFillStyleIndex;
    }

    int getBeautifySlantIndex() {
        return beautifySlantIndex;
    }

    /** Takes the current pen of info (the eraser width for the eraser). */
    static void copyFromInfo(PenSettingInfo info, PenPreset preset) {
        preset.type = info.getPenType();
        preset.color = info.getPenColor();
        preset.alpha = info.getPenAlpha();
        preset.width = preset.type == PenSettingInfo.PEN_TYPE_ERASER ? info.getEraserWidth() : info.getPenWidth();
        preset.beautifyId = info.getBeautifyId();
        preset.beautifyStyleParams = info.getBeautifyStyleParams().clone();
        preset.beautifyLineFillStyleIndex = info.getBeautifyLineFillStyleIndex();
        preset.beautifySlantIndex = info.getBeautifySlantIndex();
    }

    static void copyToInfo(PenPreset preset, PenSettingInfo info) {
        info.setPenType(preset.type);
        if (preset.type == PenSettingInfo.PEN_TYPE_ERASER) {
            info.setEraserWidth(preset.width);
            return;
        }
        info.setPenColor(preset.color);
        info.setPenAlpha(preset.alpha);
        info.setPenWidth(preset.width);
        if (preset.type == PenSettingInfo.PEN_TYPE_BEAUTIFY) {
            for (int i = 0; i < preset.beautifyStyleParams.length; i++) {
                info.setBeautifyStyleParams(i, preset.beautifyStyleParams[i]);
            }
            info.setBeautifyId(preset.beautifyId);
            info.setBeautifyEffectParams(preset.beautifyLineFillStyleIndex, preset.beautifySlantIndex);
        }
    }
}
