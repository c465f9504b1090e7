package com.samsung.sdraw;

import android.content.Context;
import android.graphics.RectF;
import android.text.Layout;
import android.text.SpannableStringBuilder;

import java.util.List;

/**
 * Builds the object sprites with their behaviours: hit tests on the four corners, the corner
 * transform (or the group transform), and a selection flag.
 */
class SpriteFactory {
    private final Context context;

    SpriteFactory(Context context) {
        this.context = context;
    }

    ImageSprite createBitmap(int x, int y, int width, int height, int style) {
        ImageSprite sprite = new ImageSprite();
        sprite.setBehavior(new CornerHit(sprite), new SpriteTransform(sprite), new Selection());
        sprite.init(x, y, width, height, style);
        return sprite;
    }

    FillColorSprite createFill(AbstractModeContext modeContext, int x, int y, int color, RectF filledRect,
            String cachePath) {
        FillColorSprite sprite = new FillColorSprite();
        sprite.setBehavior(new CornerHit(sprite), new SpriteTransform(sprite), new Selection());
        sprite.setup(modeContext, x, y, color, filledRect, cachePath);
        return sprite;
    }

    GroupSprite createGroup(List<AbstractSprite> members, AbstractStage stage) {
        GroupSprite group = new GroupSprite(members);
        group.setBehavior(new CornerHit(group), new GroupTransformer(group), new Selection());
        return group;
    }

    TextSprite createText(float x, float y, int width, int height, Layout.Alignment alignment,
            SpannableStringBuilder text, String font) {
        TextSprite sprite = new TextSprite(context);
        sprite.setBehavior(new CornerHit(sprite), new SpriteTransform(sprite), new Selection());
        sprite.setTextInRect(text, x, y, width, height, alignment);
        return sprite;
    }

    /** Hit tests against the quadrilateral of the sprite's corners. */
    static class CornerHit implements HitBehavior {
        private final AbstractSprite sprite;

        CornerHit(AbstractSprite sprite) {
            this.sprite = sprite;
        }

        @Override
        public boolean isHitted(RectF rect, int accurate) {
            RectF b = sprite.computeBounds();
            if (!RectF.intersects(b, rect) && !rect.contains(b) && !b.contains(rect)) {
                return false;
            }
            return accurate < 2 || isHitted(new PointF(rect.centerX(), rect.centerY()));
        }

        @Override
        public boolean isHitted(PointF p) {
            PointF[] c = sprite.points;
            if (c == null || c[0] == null) {
                return sprite.computeBounds().contains(p.x, p.y);
            }
            // Corners are top-left, top-right, bottom-left, bottom-right: walk them round.
            PointF[] poly = { c[0], c[1], c[3], c[2] };
            boolean inside = false;
            for (int i = 0, j = 3; i < 4; j = i++) {
                if ((poly[i].y > p.y) != (poly[j].y > p.y)
                        && p.x < (poly[j].x - poly[i].x) * (p.y - poly[i].y) / (poly[j].y - poly[i].y) + poly[i].x) {
                    inside = !inside;
                }
            }
            return inside;
        }

        @Override
        public boolean isContained(RectF rect) {
            return rect.contains(sprite.computeBounds());
        }
    }

    static class Selection implements SelectBehavior {
        private boolean selected;

        @Override
        public void select() {
            selected = true;
        }

        @Override
        public void deselect() {
            selected = false;
        }

        @Override
        public boolean isSelected() {
            return selected;
        }
    }
}
