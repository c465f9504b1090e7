package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Selection (mode 3): a tap selects the sprite under it (or adds it, in multi-select), a drag
 * moves the selection and a drag from just outside one of its corners resizes it; both are
 * recorded for undo. Selected sprites are drawn on the selection layer, the rest of the stage
 * around them.
 */
class SelectMode extends AbstractMode {
    private static final Paint boxPaint = new Paint() {
        {
            setStyle(Style.STROKE);
            setColor(Color.BLUE);
            setStrokeWidth(2f);
            setPathEffect(new DashPathEffect(new float[] { 6, 4 }, 0));
        }
    };
    /** How near to a corner of the selection (in scene units, outside it) a touch resizes it. */
    private static final float CORNER = 30;
    private final LinkedList<AbstractSprite> selection = new LinkedList<AbstractSprite>();
    private boolean active;
    private boolean multiSelectMode;
    private PointF dragStart, dragLast;
    private boolean dragging;
    /** While a corner is dragged: the sprites as they were, the box then and its fixed corner. */
    private ArrayList<SpriteSnapshot> resizing;
    private RectF resizeFrom;
    private PointF anchor;
    private String firstMenuLabel, secondMenuLabel, thirdMenuLabel;
    /** Where the selection's menu is shown and which kind it is; null while hidden. */
    RectF popupAnchor;
    int popupType;

    @Override
    int getModeType() {
        return CanvasView.SELECT_MODE;
    }

    boolean isActive() {
        return active;
    }

    void setActive(AbstractModeContext context, boolean active) {
        this.active = active;
    }

    @Override
    void onActivate(ModeContext context, boolean active) {
        this.active = active;
        if (!active) {
            unselectAll(context);
        }
    }

    void reset(AbstractModeContext context) {
        dragging = false;
        dragStart = dragLast = null;
        resizing = null;
        popupAnchor = null;
    }

    @Override
    boolean onTouchEvent(ModeContext context, MotionEvent event) {
        PointF p = context.mStage.mapToScene(new PointF(event.getX(), event.getY()));
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: {
            RectF box = getSelection();
            boolean nearLeft = Math.abs(p.x - box.left) < Math.abs(p.x - box.right);
            boolean nearTop = Math.abs(p.y - box.top) < Math.abs(p.y - box.bottom);
            if (!selection.isEmpty() && !box.contains(p.x, p.y)
                    && Math.abs(p.x - (nearLeft ? box.left : box.right)) < CORNER
                    && Math.abs(p.y - (nearTop ? box.top : box.bottom)) < CORNER) {
                resizing = new ArrayList<SpriteSnapshot>();
                for (AbstractSprite s : selection) {
                    resizing.add(new SpriteSnapshot(s, null, null));
                }
                resizeFrom = box;
                anchor = new PointF(nearLeft ? box.right : box.left, nearTop ? box.bottom : box.top);
                return true;
            }
            AbstractSprite hit = context.mStage.getHittedSprite(p);
            if (hit != null && hit.isSelected()) {
                dragStart = new PointF(p);
            } else if (hit != null) {
                if (!multiSelectMode) {
                    unselectAll(context);
                }
                selectSprite(context, hit);
                dragStart = new PointF(p);
            } else {
                if (!multiSelectMode) {
                    unselectAll(context);
                }
                dragStart = null;
            }
            dragLast = dragStart == null ? null : new PointF(p);
            dragging = false;
            return true;
        }
        case MotionEvent.ACTION_MOVE:
            if (resizing != null) {
                RectF to = new RectF(Math.min(anchor.x, p.x), Math.min(anchor.y, p.y), Math.max(anchor.x, p.x),
                        Math.max(anchor.y, p.y));
                if (to.width() > 0 && to.height() > 0) {
                    Matrix m = new Matrix();
                    m.setRectToRect(resizeFrom, to, Matrix.ScaleToFit.FILL);
                    for (SpriteSnapshot s : resizing) {
                        float[] f = GeometryUtil.toFloatArray(s.points);
                        m.mapPoints(f);
                        s.sprite.resizeTo(GeometryUtil.toPointArray(f));
                    }
                    context.mStage.relocateFrontAndBackSprites();
                }
            } else if (dragLast != null && !selection.isEmpty()) {
                PointF delta = new PointF(p.x - dragLast.x, p.y - dragLast.y);
                if (delta.x != 0 || delta.y != 0) {
                    dragging = true;
                    for (AbstractSprite s : selection) {
                        s.moveBy(delta);
                    }
                    dragLast = new PointF(p);
                    context.mStage.relocateFrontAndBackSprites();
                }
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (resizing != null) {
                context.mStage.resizeSprite(resizing, true);
                context.mStage.relocateFrontAndBackSprites();
                resizing = null;
            } else if (dragging && dragStart != null) {
                context.mStage.moveSprite(new ArrayList<AbstractSprite>(selection), new PointF(p), dragStart, true);
                context.mStage.relocateFrontAndBackSprites();
            }
            dragging = false;
            dragStart = dragLast = null;
            return true;
        case MotionEvent.ACTION_CANCEL:
            if (resizing != null) {
                for (SpriteSnapshot s : resizing) {
                    s.sprite.resizeTo(s.points);
                }
                context.mStage.relocateFrontAndBackSprites();
                resizing = null;
            } else if (dragging && dragStart != null && dragLast != null) {
                PointF back = new PointF(dragStart.x - dragLast.x, dragStart.y - dragLast.y);
                for (AbstractSprite s : selection) {
                    s.moveBy(back);
                }
                context.mStage.relocateFrontAndBackSprites();
            }
            dragging = false;
            dragStart = dragLast = null;
            return true;
        default:
            return false;
        }
    }

    @Override
    protected void drawOverlay(AbstractModeContext context, Canvas canvas) {
        if (!selection.isEmpty()) {
            canvas.drawRect(getSelection(), boxPaint);
        }
    }

    void selectSprite(AbstractModeContext context, AbstractSprite sprite) {
        if (sprite == null) {
            return;
        }
        if (!sprite.isSelected()) {
            sprite.select();
        }
        if (!selection.contains(sprite)) {
            selection.add(sprite);
            notifySelected(context, sprite, true);
        }
        context.mSetting.setIsTextSelected(hasText());
    }

    void deselectSprite(AbstractModeContext context, AbstractSprite sprite) {
        if (sprite == null) {
            return;
        }
        sprite.deselect();
        if (selection.remove(sprite)) {
            notifySelected(context, sprite, false);
        }
        context.mSetting.setIsTextSelected(hasText());
    }

    void reselectSprite(AbstractModeContext context, AbstractSprite sprite) {
        unselectAll(context);
        selectSprite(context, sprite);
        updateSelection(context);
    }

    void addToSelection(AbstractModeContext context, AbstractSprite sprite) {
        selectSprite(context, sprite);
    }

    void addSpriteToSelection(AbstractModeContext context, AbstractSprite sprite) {
        selectSprite(context, sprite);
    }

    void removeFromSelection(AbstractModeContext context, AbstractSprite sprite) {
        deselectSprite(context, sprite);
    }

    void selectSprites(AbstractModeContext context, LinkedList<AbstractSprite> sprites) {
        for (AbstractSprite s : sprites) {
            if (s.isVisible()) {
                selectSprite(context, s);
            }
        }
        updateSelection(context);
    }

    void selectGroup(AbstractModeContext context, GroupSprite group, boolean keepOthers) {
        if (!keepOthers) {
            unselectAll(context);
        }
        selectSprite(context, group);
    }

    void removeGroup(AbstractModeContext context, GroupSprite group) {
        deselectSprite(context, group);
    }

    void deselectAll(AbstractModeContext context) {
        for (AbstractSprite s : new ArrayList<AbstractSprite>(selection)) {
            deselectSprite(context, s);
        }
        popupAnchor = null;
    }

    void unselectAll(AbstractModeContext context) {
        boolean had = !selection.isEmpty();
        deselectAll(context);
        if (had && context.mStage != null) {
            context.mStage.relocateFrontAndBackSprites();
        }
    }

    /** Union of the selected sprites' bounds, in scene coordinates. */
    RectF getSelection() {
        RectF r = new RectF();
        for (AbstractSprite s : selection) {
            r.union(s.computeBounds());
        }
        return r;
    }

    AbstractSprite getSelectedSprite() {
        return selection.isEmpty() ? null : selection.getFirst();
    }

    LinkedList<AbstractSprite> getSelectedSprites() {
        return selection;
    }

    boolean isMultiSelect() {
        return selection.size() > 1;
    }

    boolean isMultiSelectMode() {
        return multiSelectMode;
    }

    void setMultiSelectMode(AbstractModeContext context, boolean on) {
        multiSelectMode = on;
        if (!on && selection.size() > 1) {
            AbstractSprite keep = selection.getLast();
            unselectAll(context);
            selectSprite(context, keep);
        }
    }

    /** Takes the stage's selected sprites as the selection and redraws the layers around them. */
    void updateSelection(AbstractModeContext context) {
        updateSelection(context, context.mStage.getSelectedSprites());
    }

    void updateSelection(AbstractModeContext context, ArrayList<AbstractSprite> selected) {
        selection.clear();
        for (AbstractSprite s : selected) {
            if (s.isSelected() && !selection.contains(s)) {
                selection.add(s);
            }
        }
        context.mSetting.setIsTextSelected(hasText());
        relayout(context);
    }

    void relayout(AbstractModeContext context) {
        context.mStage.relocateFrontAndBackSprites();
    }

    void showPopup(AbstractModeContext context, float top, float centerX, float bottom, int type, boolean show) {
        popupType = type;
        popupAnchor = show ? new RectF(centerX, top, centerX, bottom) : null;
    }

    void setFirstMenuLabel(String label) {
        firstMenuLabel = label;
    }

    void setSecondMenuLabel(String label) {
        secondMenuLabel = label;
    }

    void setThirdMenuLabel(String label) {
        thirdMenuLabel = label;
    }

    private boolean hasText() {
        for (AbstractSprite s : selection) {
            if (s instanceof TextSprite) {
                return true;
            }
        }
        return false;
    }

    private static void notifySelected(AbstractModeContext context, AbstractSprite sprite, boolean selected) {
        EventBusManager bus = context.mEventBusManager;
        if (bus != null && context.mSetting.isEventBusEnabled()) {
            bus.post(bus.new OnObjectSelected(sprite.getObjectInfo(false), selected));
        }
    }

    @Override
    void onFinishJob(ModeContext context) {
        reset(context);
        // Editing a selected text ends here: the user's text settings come back.
        ((TextBoxHost) context.mView).restoreTextSettingInfo();
    }
}
