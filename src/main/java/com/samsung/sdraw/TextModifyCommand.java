package com.samsung.sdraw;

import android.text.Editable;
import android.text.Layout;

/** A text box edit: text, position, width, bottom and alignment before and after. */
class TextModifyCommand extends SpriteChangeCommand {
    private final TextSprite sprite;
    private final Editable oldText, newText;
    private final PointF oldPos, newPos;
    private final int oldWidth, newWidth, oldBottom, newBottom;
    private final Layout.Alignment oldAlign, newAlign;

    TextModifyCommand(TextSprite sprite, AbstractStage stage, Editable oldText, Editable newText, PointF oldPos,
            PointF newPos, int oldWidth, int newWidth, int oldBottom, int newBottom, Layout.Alignment oldAlign,
            Layout.Alignment newAlign) {
        super(one(sprite), stage);
        this.sprite = sprite;
        this.oldText = oldText;
        this.newText = newText;
        this.oldPos = new PointF(oldPos);
        this.newPos = new PointF(newPos);
        this.oldWidth = oldWidth;
        this.newWidth = newWidth;
        this.oldBottom = oldBottom;
        this.newBottom = newBottom;
        this.oldAlign = oldAlign;
        this.newAlign = newAlign;
    }

    @Override
    void apply(boolean forward) {
        PointF pos = new PointF(forward ? newPos : oldPos);
        sprite.setTextAtPoint(Editable.Factory.getInstance().newEditable(forward ? newText : oldText), pos,
                forward ? newWidth : oldWidth, forward ? newBottom : oldBottom, forward ? newAlign : oldAlign);
        sprite.moveTo(pos.x, pos.y);
    }
}
