package com.samsung.sdraw;

import java.util.ArrayList;
import java.util.List;

/**
 * Sprites already resized; each snapshot keeps the corners from before. Snapshots that the stage
 * takes out of sprites (unchanged text) are left alone.
 */
class ResizeSpritesCommand extends SpriteChangeCommand {
    final List<SpriteSnapshot> sprites;
    private final SpriteSnapshot[] snapshots;
    private final PointF[][] newPoints;
    private final PointF[][] oldPoints;

    ResizeSpritesCommand(List<SpriteSnapshot> snapshots, AbstractStage stage) {
        super(null, stage);
        this.sprites = new ArrayList<SpriteSnapshot>(snapshots);
        this.snapshots = snapshots.toArray(new SpriteSnapshot[0]);
        newPoints = new PointF[this.snapshots.length][];
        oldPoints = new PointF[this.snapshots.length][];
    }

    void resizeSprite(int index, PointF[] now, PointF[] before) {
        newPoints[index] = now;
        oldPoints[index] = before;
        targets.add(snapshots[index].sprite);
    }

    @Override
    void apply(boolean forward) {
        for (int i = 0; i < snapshots.length; i++) {
            if (newPoints[i] != null && sprites.contains(snapshots[i])) {
                PointF[] pts = forward ? newPoints[i] : oldPoints[i];
                PointF[] copy = new PointF[pts.length];
                for (int k = 0; k < pts.length; k++) {
                    copy[k] = new PointF(pts[k]);
                }
                snapshots[i].sprite.resizeTo(copy);
            }
        }
    }
}
