package com.samsung.sdraw;

import android.graphics.Point;
import android.graphics.RectF;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;

/**
 * Text (mode 4): a tap on a text sprite opens it in the host's text box for editing, a tap
 * elsewhere opens an empty text box there. Finishing the job closes the box, which commits it.
 */
class TextMode extends AbstractMode {
    interface OnHeightChangedListener {
        void onHeightChanged(int oldHeight, int newHeight);
    }

    /** Told when the text box grows or shrinks while typing. */
    OnHeightChangedListener heightListener;
    /** The text sprite open in the text box, or null for new text. */
    TextSprite editingSprite;
    private final TextBoxHost host;
    /** Whether this mode saw the press of the gesture being released. */
    private boolean pressed;

    TextMode(TextBoxHost host) {
        this.host = host;
    }

    @Override
    int getModeType() {
        return CanvasView.TEXT_MODE;
    }

    @Override
    boolean onTouchEvent(ModeContext context, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            pressed = true;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_UP || host == null) {
            return true;
        }
        boolean tapped = pressed;
        pressed = false;
        if (host.isShowTextBox()) {
            // A drag of the box's resize handle never reaches the mode before its release.
            if (tapped) {
                onFinishJob(context);
            }
            return true;
        }
        if (context.mSetting.isTextInputBlocked() || !context.mSetting.isTextEditable()) {
            return true;
        }
        PointF scene = context.mStage.mapToScene(new PointF(event.getX(), event.getY()));
        AbstractSprite hit = context.mStage.getHittedSprite(new Class<?>[] { TextSprite.class }, scene);
        if (hit instanceof TextSprite && hit.isVisible()) {
            TextSprite text = (TextSprite) hit;
            TextInfo info = text.createTextInfo(true);
            editingSprite = text;
            host.createTextBox(new RectF(info.rectf), new android.text.SpannableStringBuilder(info.text), info);
        } else {
            editingSprite = null;
            host.createTextBox(new Point((int) event.getX(), (int) event.getY()));
        }
        return true;
    }

    /** Puts the box's text on the stage: into the sprite being edited, or a new text sprite. */
    @Override
    void onFinishJob(ModeContext context) {
        if (host != null && host.isShowTextBox()) {
            Editable text = host.getTextBoxText();
            Point at = host.getTextBoxPosition();
            PointF p = context.mStage.mapToScene(new PointF(at.x, at.y));
            if (editingSprite != null) {
                context.mStage.modifyTextSprite(editingSprite, p, host.getTextBoxWidth(), host.getTextBoxHeight(),
                        host.getTextBoxAlignment(), text, false);
            } else if (text.length() > 0) {
                editingSprite = context.mFactory.createText(p.x, p.y, host.getTextBoxWidth(), host.getTextBoxHeight(),
                        host.getTextBoxAlignment(), new SpannableStringBuilder(text), null);
                context.mStage.addSprite(editingSprite, true);
            }
            host.showTextBox(false);
            host.restoreTextSettingInfo();
            context.mStage.relocateFrontAndBackSprites();
        }
        editingSprite = null;
    }
}
