/*
 * Keeps a drawing's sprites in back-to-front order, its pixel layers, a fixedBitmap that holds
 * strokes flattened out of history, and an undo/redo history of SpriteCommand objects. Input
 * arrives as scene or view coordinates, is mapped through the mode context's matrices, hit-tested
 * against the sprite list (topmost first), and may select, reorder, group or ungroup sprites.
 * Reordering and grouping push commands and post depth and history events on the context's event
 * bus. Subclasses supply the layer set, the background layer id and the add, delete and modify
 * operations. The constructor fills sprites, then history, then layers, and mModeContext with its
 * settings must be usable from the first call.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.Layout;

import com.samsung.sdraw.SystemResourceMonitor.MainResource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Subclass hooks are called from this constructor and from the shared operations, so a subclass
 * must be usable before its own constructor body has run; the base code relies on the shared state
 * declared below.
 */
abstract class AbstractStage {
    /**
     * Indexed by layer id; index 0 is the canvas renderFixedSprites paints into, and the index
     * from getBackgroundId() is spared by clearLayers so the theme survives a clear.
     */
    protected Vector<Layer> layers;
    /**
     * Order is z-order: index 0 is the bottom sprite and the last element is drawn on top, which
     * is why hit tests reverse a copy and bringSpritesToTop appends.
     */
    protected LinkedList<AbstractSprite> sprites;
    /* package */Bitmap fixedBitmap;
    public AbstractModeContext mModeContext;

    public Canvas mRenderer;

    /**
     * The three theme slots; each wraps a caller's bitmap, which replaceBackground and
     * recycleBackgrounds recycle when it is replaced or released.
     */
    BitmapDrawable backgroundTop = null;
    BitmapDrawable backgroundMiddle = null;
    BitmapDrawable backgroundBottom = null;
    /**
     * Set once from SDrawLibrary.isSupportedModel(); while false, renderSprite draws nothing onto
     * any layer.
     */
    private boolean supported = false;

    /**
     * Used as a stack: push and pop work at the head, so the head is the newest command and the
     * tail the oldest, which is what trimHistory removes.
     */
    protected LinkedList<SpriteCommand> undoList;
    /**
     * Filled by undo and emptied by pushCommand, addHistory and clearHistory, so any new command
     * drops the redo branch.
     */
    protected LinkedList<SpriteCommand> redoList;

    protected abstract boolean shouldRecordHistory();

    protected abstract boolean shouldCacheSprites();

    protected abstract void createLayers();

    /**
     * The order matters: initializeSprites calls clearSprites(false), which reads the cache
     * directory from modeContext.mSetting, so a null context or setting fails here; createLayers
     * is a subclass hook and runs before the subclass constructor body.
     */
    public AbstractStage(AbstractModeContext modeContext) {
        if (SDrawLibrary.isSupportedModel()) {
            supported = true;
        }
        mModeContext = modeContext;
        initializeSprites();
        initHistory();
        createLayers();
    }

    /**
     * Returns the live list, not a copy; changing it changes the stage.
     */
    public LinkedList<AbstractSprite> getSprites() {
        return sprites;
    }

    public LinkedList<SpriteCommand> getUndoList() {
        return undoList;
    }


    public LinkedList<SpriteCommand> getRedoList() {

        return redoList;
    }

    /**
     * Erases to transparent but keeps the allocation, so the next flatten reuses it; a null or
     * recycled bitmap is skipped.
     */
    private void eraseFixedBitmap() {
        if (fixedBitmap != null && !fixedBitmap.isRecycled())
            fixedBitmap.eraseColor(Color.TRANSPARENT);
    }

    /**
     * Drops every undo command except ResourceCommand snapshots, then wipes fixedBitmap and the
     * non-background layers. The redo list and the sprite list are left as they are.
     */
    public void clearAllStage() {
        if (undoList != null) {
            SpriteCommand command;
            // Walks from the tail so removing an entry does not shift the indices still to be
            // visited.
            for (int i = undoList.size() - 1; i >= 0; i--) {
                command = undoList.get(i);
                if (!(command instanceof ResourceCommand)) {
                    undoList.remove(command);
                }
            }
        }
        eraseFixedBitmap();
        clearLayers();
    }

    public void clearStage(boolean isUndoable) {
        // Both history stacks are emptied first, so the clear itself cannot be undone through
        // them.
        clearHistory();
        // The undoable flag is passed as keepCacheFiles, so an undoable clear keeps the sprite
        // cache files; fixedBitmap is erased either way.
        clearSprites(isUndoable);
        clearLayers();
        eraseFixedBitmap();
    }

    /**
     * Each slot is swapped independently; a null argument empties that slot. Only when all three
     * are null is the subclass told to reset its background.
     */
    public void setBackgroundImages(Bitmap bmpTop, Bitmap bmpMiddle,
            Bitmap bmpBottom) {
        backgroundTop = replaceBackground(backgroundTop, bmpTop);
        backgroundMiddle = replaceBackground(backgroundMiddle, bmpMiddle);
        backgroundBottom = replaceBackground(backgroundBottom, bmpBottom);
        if (bmpTop == null && bmpMiddle == null && bmpBottom == null) {
            resetBackground();
        }
    }

    /**
     * Recycles the old bitmap unless it equals the new one, so passing the same bitmap again keeps
     * it alive. prepareBackground runs before each non-null bitmap is wrapped; a null newBitmap
     * yields null.
     */
    private BitmapDrawable replaceBackground(BitmapDrawable oldDrawable,
            Bitmap newBitmap) {
        if (oldDrawable != null) {
            if (!oldDrawable.getBitmap().equals(newBitmap))
                BitmapRecycler.recycle(oldDrawable.getBitmap());
            oldDrawable = null;
        }
        if (newBitmap != null) {
            prepareBackground();
            oldDrawable = new BitmapDrawable(newBitmap);

        }
        return oldDrawable;
    }

    /**
     * Sets the background image to a canvas. Draws an image fit in the wide.
     */
    public void drawBackgroundTheme() {
        // Stays 0 when there is no top image, so the middle tiles start at y = 0.
        float drawTopHeight = 0;
        // Nothing is drawn without a context or while the setting hides the background; the layer
        // keeps whatever it had.
        if (mModeContext == null
                || (mModeContext != null && mModeContext.mSetting != null && mModeContext.mSetting.isBackgroundHidden()))
            return;
        Canvas cv = getLayerCanvas(getBackgroundId());

        if (cv != null) {
            // The background layer is wiped before repainting so no earlier theme shows through
            // transparent parts.
            clearLayer(getBackgroundId());

            // With the bitmap option on, the middle image is drawn once, unscaled at the origin,
            // and the top and bottom images are not used.
            if (backgroundMiddle != null
                    && (mModeContext.mSetting != null && mModeContext.mSetting.isBackgroundBitmapEnabled())
                    && (!backgroundMiddle.getBitmap().isRecycled())) {
                cv.drawBitmap(backgroundMiddle.getBitmap(), 0, 0, null);
            } else {
                // Otherwise the layer's own bitmap size gives the area to fill with top, tiled
                // middle and bottom.
                Bitmap backgroundBitmap = getLayerBitmap(getBackgroundId());
                if (backgroundBitmap != null) {
                    int width = backgroundBitmap.getWidth();
                    int height = backgroundBitmap.getHeight();


                    if (backgroundTop != null
                            && !backgroundTop.getBitmap().isRecycled()) {
                        // draw top, Ceil the ratio, preserving first decimal
                        // place.
                        drawTopHeight = getDrawableHeight(width, height,
                                backgroundTop);
                        // The top image is stretched to the full layer width and scaled height
                        // from the top edge.
                        backgroundTop.setBounds(0, 0, width,
                                (int) drawTopHeight);
                        backgroundTop.draw(cv);
                    }
                    // draw middle, Ceil the ratio, preserving first decimal
                    // place.
                    drawTiles(width, height, (int) drawTopHeight,
                            backgroundMiddle, cv);

                    // draw bottom
                    if (backgroundBottom != null
                            && !backgroundBottom.getBitmap().isRecycled()) {
                        // The bottom image is anchored to the bottom edge and drawn after the
                        // tiles, so it covers the last tile.
                        float drawBottomHeight = getDrawableHeight(width, height, backgroundBottom);
                        backgroundBottom.setBounds(0, (int) (height - drawBottomHeight), width, height);
                        backgroundBottom.draw(cv);
                    }
                }
            }
        }

    }

    /**
     * Scales an image to the canvas width: the width ratio is rounded up to one decimal and
     * applied to the image height. Example: canvas 700, image 400 by 100 gives ratio 1.75,
     * ceil(17.5) = 18, so 1.8 and a height of 180. Null or recycled drawables give 0.
     */
    float getDrawableHeight(int canvasWidth, int canvasHeight, BitmapDrawable drawable) {
        float drawHeight = 0;
        if (drawable != null && !drawable.getBitmap().isRecycled()) {
            int bgImageWidth = (int) drawable.getIntrinsicWidth();
            int bgImageHeight = (int) drawable.getIntrinsicHeight();
            float ratio = (float) canvasWidth / (float) bgImageWidth;
            float roundedRatio = (float) (java.lang.Math.ceil(ratio * 10) / 10.0f);//round
            drawHeight = bgImageHeight * roundedRatio;
        }
        return drawHeight;
    }

    /**
     * Stacks copies of the image from startAt downward, each as tall as getDrawableHeight gives,
     * until the next start passes canvasHeight, so the last tile may extend below the canvas.
     * Example: start 180, tile 180, height 1000 draws at 180, 360, 540, 720 and 900.
     */
    void drawTiles(int canvasWidth, int canvasHeight, int startAt, BitmapDrawable tileBackgroundImage, Canvas cv) {
        if (tileBackgroundImage != null && !tileBackgroundImage.getBitmap().isRecycled()) {
            float tileHeight = getDrawableHeight(canvasWidth, canvasHeight, tileBackgroundImage);
            // A tile height that truncates to 0 stops the loop at once; without that test y would
            // not advance. Each new y is truncated, so a 90.5 tile steps 90, 180, 271.
            for (int y = startAt; y <= canvasHeight && (int) tileHeight != 0; y = (int) (y + tileHeight)) {
                tileBackgroundImage.setBounds(0, y, canvasWidth, (int) (y + tileHeight));
                tileBackgroundImage.draw(cv);
            }
        }
    }

    /**
     * Paints only the middle image, stretched into dirtyArea when one is given; a null dirtyArea
     * keeps the drawable's previous bounds. No setting is checked here, unlike the full theme
     * draw.
     */
    public void drawBackgroundTheme(Rect dirtyArea) {
        Canvas cv = getLayerCanvas(getBackgroundId());
        if (cv != null) {
            clearLayer(getBackgroundId());

            if (backgroundMiddle != null
                    && !backgroundMiddle.getBitmap().isRecycled()) {

                if (dirtyArea != null)
                    backgroundMiddle.setBounds(dirtyArea);

                backgroundMiddle.draw(cv);
                backgroundMiddle.setVisible(false, false);
            }
        }
    }

    /**
     * Treats the three arrays as parallel; indexArray's length drives the loop, so shorter width
     * or height arrays throw ArrayIndexOutOfBoundsException.
     */
    void resizeLayers(int[] indexArray, int[] widthArray, int[] heightArray) {
        for (int i = 0; i < indexArray.length; i++) {
            resizeLayer(indexArray[i], widthArray[i], heightArray[i]);
        }
    }

    /**
     * An OutOfMemoryError during resize is turned into an out-of-memory event instead of
     * propagating.
     */
    void resizeLayer(int index, int width, int height) {
        try {
            layers.get(index).resize(width, height);
        } catch (OutOfMemoryError e) {
            notifyOutOfMemory();
        }
    }

    /**
     * Null checks let initHistory call this from the constructor before the lists exist.
     */
    protected void clearHistory() {
        if (undoList != null)
            undoList.clear();
        if (redoList != null)
            redoList.clear();
    }

    /**
     * All three slots are recycled and nulled, so the next theme draw has no images until
     * setBackgroundImages runs again.
     */
    protected void recycleBackgrounds() {
        if (backgroundTop != null) {
            BitmapRecycler.recycle(backgroundTop.getBitmap());
        }
        if (backgroundMiddle != null) {
            BitmapRecycler.recycle(backgroundMiddle.getBitmap());
        }
        if (backgroundBottom != null) {
            BitmapRecycler.recycle(backgroundBottom.getBitmap());
        }
        backgroundTop = null;
        backgroundMiddle = null;
        backgroundBottom = null;
    }

    /**
     * After this the vector is empty: getLayer returns null for every index and the direct
     * layers.get calls throw.
     */
    protected void releaseLayers() {
        for (Layer layer : layers)
            layer.release();
        layers.clear();
    }

    /**
     * Each sprite is disposed before the list is emptied. Unless keepCacheFiles is set, the cached
     * sprite files are deleted and fixedBitmap erased, so nothing drawn before the clear can
     * reappear.
     */
    protected void clearSprites(boolean keepCacheFiles) {
        if (sprites != null) {
            for (AbstractSprite sprite : sprites) {
                sprite.dispose();
            }
            sprites.clear();
        }
        if (!keepCacheFiles) {
            deleteCacheFiles();
            eraseFixedBitmap();
        }
    }

    /**
     * Deletes files in the cache directory whose names begin with cachedSprite; subdirectories are
     * not entered, and a null directory or an unreadable one does nothing. mModeContext and its
     * setting must be non-null.
     */
    protected void deleteCacheFiles() {
        String directory = mModeContext.mSetting.getCacheDirectory();
        boolean success = true;
        if (directory != null) {
            File dir = new File(directory);
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    if (!name.equalsIgnoreCase(".nomedia") && name.startsWith("cachedSprite")) {
                        success = file.delete();
                    }
                    if (success == false) {
                        Log2.error("SPen", "cache file delete failed");
                    }
                }
            }
        }
    }

    /**
     * The index is not range-checked; an unknown id throws from Vector.get.
     */
    public void clearLayer(int layerIndex) {
        layers.get(layerIndex).clear();
    }

    /**
     * Paints the flattened strokes at the origin of layer 0; it must come before live sprites are
     * drawn there or it would cover them.
     */
    public void renderFixedSprites() {
        if (fixedBitmap != null) {
            Canvas finalCanvas = getLayerCanvas(0);
            if (finalCanvas != null)
                finalCanvas.drawBitmap(fixedBitmap, 0, 0, null);
        }
    }

    /**
     * Clears only the dirty rectangle, leaving the rest of the layer as drawn.
     */
    public void clearLayer(int layerIndex, RectF dirty) {
        layers.get(layerIndex).clearRect(dirty);
    }

    /**
     * Every layer except the background is cleared, so the theme stays visible under an empty
     * drawing.
     */
    public void clearLayers() {
        for (int i = 0; i < layers.size(); i++) {
            if (i != getBackgroundId()) {
                layers.get(i).clear();
            }
        }
    }

    /**
     * Order matters: clearSprites(false) reads mModeContext for the cache directory, so the
     * context is dropped last. Afterwards any method that reaches mModeContext fails.
     */
    public void dispose() {
        releaseLayers();
        clearSprites(false);
        recycleBackgrounds();
        BitmapRecycler.recycle(fixedBitmap);
        fixedBitmap = null;
        mModeContext = null;
    }

    /**
     * The old lists are cleared before being replaced, so holders of the previous references see
     * them empty. commands becomes a second name for the new undo list.
     */
    protected void initHistory() {
        clearHistory();
        undoList = new LinkedList<SpriteCommand>();
        redoList = new LinkedList<SpriteCommand>();
        commands = undoList;
    }

    /**
     * Disposes the current sprites and deletes their cache files before starting a fresh list.
     */
    public void initializeSprites() {
        clearSprites(false);
        sprites = new LinkedList<AbstractSprite>();
    }

    /**
     * Drops all sprites, deleting cache files and erasing fixedBitmap, then replaces fixedBitmap
     * with an ARGB_8888 copy of bmp's size so the caller keeps ownership of bmp. With a null bmp
     * only the erased bitmap remains.
     */
    void setFixedBitmap(Bitmap bmp) {
        clearSprites(false);
        sprites = new LinkedList<AbstractSprite>();
        if (bmp != null) {
            BitmapRecycler.recycle(fixedBitmap);
        }
        if (bmp != null) {
            try {
                fixedBitmap = Bitmap.createBitmap(bmp.getWidth(),
                        bmp.getHeight(), Bitmap.Config.ARGB_8888);
                if (fixedBitmap != null) {
                    Canvas c = new Canvas(fixedBitmap);
                    c.drawBitmap(bmp, 0, 0, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public abstract void initializeLayers(int size, int[] widthArray,
            int[] heightArray);

    protected abstract boolean resetBackground();

    protected abstract boolean prepareBackground();

    public abstract void cleanUpObjectLayer();

    public abstract void cleanUpOutOfHistorySprites();

    /**
     * Both lists are created in the constructor, so these tests assume initHistory has run.
     */
    public boolean isRedoable() {
        return !redoList.isEmpty();
    }

    public boolean isUndoable() {
        return !undoList.isEmpty();
    }

    /**
     * Moves the newest redo command onto the undo stack after re-applying it. Its dirty rectangle
     * is in scene coordinates and is mapped to the view; a null or empty one invalidates the whole
     * view.
     */
    public void redo() {
        if (isRedoable()) {
            SpriteCommand cmd = redoList.pop();
            RectF dirty = cmd.redo();
            if (dirty != null && !dirty.isEmpty())
                mModeContext.invalidate(mapFromScene(dirty));
            else
                mModeContext.invalidate();
            undoList.push(cmd);
        }
    }

    /**
     * Mirrors redo: the newest undo command is reversed and pushed onto redo, so redo re-applies
     * exactly that command.
     */
    public void undo() {
        if (isUndoable()) {
            SpriteCommand cmd = undoList.pop();
            RectF dirty = cmd.undo();
            if (dirty != null && !dirty.isEmpty())
                mModeContext.invalidate(mapFromScene(dirty));
            else
                mModeContext.invalidate();
            redoList.push(cmd);
        }
    }

    /**
     * Renders with the sprite's own bounds; a null sprite is skipped.
     */
    public void renderSprite(int layerIndex, AbstractSprite sprite)
            throws OutOfMemoryError {
        if (sprite != null)
            renderSprite(layerIndex, sprite, sprite.getBounds());
    }

    /**
     * An OutOfMemoryError from the layer is caught and reported as an event, so it does not reach
     * the caller despite the throws clause. The index is not range-checked.
     */
    public void renderSprite(int index, AbstractSprite sprite, RectF bounds)
            throws OutOfMemoryError {
        if (supported) {
            try {
                layers.get(index).renderSprite(sprite, bounds);
            } catch (OutOfMemoryError e) {
                notifyOutOfMemory();
            }
        }
    }

    /**
     * Posts only when the event bus exists; otherwise the condition is dropped silently.
     */
    protected void notifyOutOfMemory() {
        if (mModeContext != null && mModeContext.mEventBusManager != null)
            mModeContext.mEventBusManager.post(mModeContext.mEventBusManager.new OnOutOfMemory());
    }

    /**
     * Walks the live list, so sprites are drawn back to front and later ones cover earlier ones.
     */
    public void renderSprites(int layerIndex) {
        for (AbstractSprite sprite : sprites)
            renderSprite(layerIndex, sprite);
    }

    /**
     * Each sprite is drawn through the same dirty rectangle instead of its own bounds.
     */
    public void renderSprites(int layerIndex, RectF dirty)
            throws OutOfMemoryError {
        for (AbstractSprite sprite : sprites)
            renderSprite(layerIndex, sprite, dirty);
    }

    /**
     * The excluded sprite is matched with equals, so every sprite equal to it is skipped.
     */
    public void renderSprites(int layerIndex, AbstractSprite except) {
        for (AbstractSprite sprite : sprites) {
            if (!sprite.equals(except))
                renderSprite(layerIndex, sprite);
        }
    }

    /**
     * Range-checked lookup: indexes below 0 or past the end give null instead of throwing.
     */
    private Layer getLayer(int index) {
        Layer layer = null;

        if (index < layers.size() && index >= 0) {
            layer = layers.get(index);
        }

        return layer;
    }

    /**
     * Returns null for a missing layer or one whose bitmap is null or recycled, so callers can
     * test a single value.
     */
    Bitmap getLayerBitmap(int index) {
        Layer layer = getLayer(index);

        if (layer != null && layer.bitmap != null && layer.bitmap.isRecycled() == false) {
            return layer.bitmap;
        } else {
            return null;
        }
    }

    /**
     * Unlike getLayerBitmap, this returns the canvas without checking whether its bitmap was
     * recycled.
     */
    Canvas getLayerCanvas(int index) {
        Layer layer = getLayer(index);

        if (layer != null) {
            return layer.canvas;
        } else {
            return null;
        }
    }

    public void setPanning(int index, PointF offset) {
        layers.get(index).setOffset(offset);
    }

    /**
     * Returns a new PointF built from the layer's offset.
     */
    public PointF getPanning(int index) {
        return new PointF(layers.get(index).offset);
    }

    void setLayerScale(int index, float scale) {
        layers.get(index).setScale(scale);
    }

    float getLayerScale(int index) {
        return layers.get(index).scale;
    }

    /**
     * Scene to view always goes through the context matrix, while the mapToScene methods apply the
     * inverse only when transforms are enabled.
     */
    public RectF mapFromScene(RectF rectF) {
        RectF result = new RectF();
        mModeContext.matrix.mapRect(result, rectF);
        return result;
    }

    /**
     * roundOut makes the integer rectangle cover every touched pixel: (1.2, 1.7, 3.1, 4.5) maps to
     * (1, 1, 4, 5).
     */
    public Rect mapFromScene(Rect rect) {
        RectF dst = mapFromScene(new RectF(rect));
        Rect result = new Rect();
        dst.roundOut(result);
        return result;
    }

    public PointF mapFromScene(PointF p) {
        float[] pts = { p.x, p.y };

        mModeContext.matrix.mapPoints(pts);

        return new PointF(pts[0], pts[1]);
    }

    /**
     * With transforms disabled the point is returned unchanged, as a new object.
     */
    public PointF mapToScene(PointF p) {
        float[] pts = { p.x, p.y };
        if (mModeContext.mSetting.isTransformEnabled()) {

            mModeContext.inverseMatrix.mapPoints(pts);
        }

        return new PointF(pts[0], pts[1]);
    }

    public RectF mapToScene(RectF rectF) {
        RectF result = new RectF();
        if (mModeContext.mSetting.isTransformEnabled()) {

            mModeContext.inverseMatrix.mapRect(result, rectF);
        } else {
            result.set(rectF);
        }
        return result;
    }

    /**
     * In compatible mode only text and image sprites are hit-tested, class by class, so a text
     * sprite below an image sprite is still found first.
     */
    public AbstractSprite getHittedSprite(PointF p) {
        if (mModeContext.mSetting.isCompatibleMode()) {
            return getHittedSprite(new Class[] { TextSprite.class,
                    ImageSprite.class }, p);
        } else {
            return getHittedSprite(new Class[] { AbstractSprite.class }, p);
        }
    }

    public AbstractSprite getHittedSprite(Class<?>[] targets, PointF p) {
        // A point becomes a 1 by 1 rectangle and is tested with scrap type 1, which accepts the
        // coarse hit without the stroke refinement.
        RectF rect = new RectF(p.x, p.y, p.x + 1, p.y + 1);
        return findHittedSprite(targets, rect, 1);
    }

    /**
     * Compatible mode uses type 0; otherwise type 2 refines strokes and groups by pixel or by the
     * memory-based test.
     */
    public AbstractSprite getHittedSprite(RectF rect) {
        if (mModeContext.mSetting.isCompatibleMode()) {
            return findHittedSprite(new Class[] { TextSprite.class,
                    ImageSprite.class }, rect, 0);
        } else {
            return findHittedSprite(new Class[] { AbstractSprite.class }, rect, 2);
        }
    }

    /**
     * Returns the first hit, or null. For each class it takes a fresh filtered copy, so reversing
     * it leaves the stage order untouched and puts the topmost sprite first. Selected sprites are
     * tried before the rest, so a selected sprite under another still wins.
     */
    private AbstractSprite findHittedSprite(Class<?>[] targets, RectF rect, int scrapTestType) {
        for (Class<?> itemClass : targets) {
            LinkedList<AbstractSprite> sprites = getSpritesByClass(itemClass);
            Collections.reverse(sprites);
            ArrayList<AbstractSprite> selectedSprites = getSelectedSprites();

            // selected sprites are tested first, then all sprites of the class
            if (selectedSprites.isEmpty() == false) {
                Collections.reverse(selectedSprites);

                for (AbstractSprite selected : selectedSprites) {
                    if (isHittedSprite(selected, rect, scrapTestType)) {
                        return selected;
                    }
                }

            }

            for (AbstractSprite sprite : sprites) {
                if (isHittedSprite(sprite, rect, scrapTestType)) {
                    return sprite;
                }
            }

        }
        return null;
    }

    /**
     * Visible sprites must first pass a coarse test: type 0 for scrap type 0, type 1 otherwise.
     * Non-cacheable, non-group sprites are accepted then. Cacheable and group sprites are accepted
     * if selected or for scrap types 0 and 1. With type 2 the main resource decides: Memory uses
     * the sprite's own type 2 test, while any other value tests strokes pixel by pixel and leaves
     * groups unhit.
     */
    private boolean isHittedSprite(AbstractSprite sprite, RectF rect, int scrapTestType) {

        boolean result = false;

        int hitTestType = 0;
        if (scrapTestType != 0) {
            hitTestType = 1;
        }
        if (sprite.isVisible() && sprite.isHitted(rect, hitTestType)) {
            if (sprite instanceof CacheableSprite || sprite instanceof GroupSprite) {
                if (sprite.isSelected()) {
                    result = true;
                } else if (scrapTestType == 2) {
                    MainResource resourceType = mModeContext.mThreadGroup.resourceMonitor.getMainResource();
                    if (resourceType == MainResource.Memory) {
                        result = sprite.isHitted(rect, scrapTestType);
                    } else {
                        if (sprite instanceof CacheableSprite) {

                            result = isStrokeHitted((CacheableSprite) sprite, rect);
                        }
                    }
                } else {
                    result = true;
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Tests each integer point in the rounded-out rectangle and stops at the first hit. Example:
     * (10.2, 5.5, 12.8, 6.1) rounds to (10, 5, 13, 7), giving 3 by 2, so 6 points.
     */
    private boolean isStrokeHitted(CacheableSprite stroke, RectF rect) {
        Rect roundInRect = new Rect();
        rect.roundOut(roundInRect);
        PointF p = new PointF();
        for (int sw = roundInRect.left; sw < roundInRect.right; sw++) {
            for (int sh = roundInRect.top; sh < roundInRect.bottom; sh++) {
                p.set(sw, sh);
                if (stroke.isHitted(p))
                    return true;
            }
        }
        return false;
    }

    /**
     * A point is widened to 1 by 1 and tested with scrap type 2.
     */
    public LinkedList<AbstractSprite> getHittedSprites(PointF p) {
        RectF rect = new RectF(p.x, p.y, p.x + 1, p.y + 1);

        return getHittedSprites(rect, 2);
    }

    public LinkedList<AbstractSprite> getHittedSprites(RectF rect, int scrapTestType) {

        if (mModeContext.mSetting.isCompatibleMode()) {
            return collectHittedSprites(new Class[] { TextSprite.class, ImageSprite.class }, rect,
                    scrapTestType);
        } else {
            return collectHittedSprites(new Class[] { AbstractSprite.class }, rect, scrapTestType);
        }

    }

    /**
     * Collects every hit, not just the topmost, in back-to-front order within each class, with
     * classes appended in array order. It asks the sprite directly, with no visibility or
     * selection rule, and reads the sprite list through the context's stage.
     */
    private LinkedList<AbstractSprite> collectHittedSprites(Class<?>[] targets, RectF rect,
            int scrapTestType) {
        LinkedList<AbstractSprite> hittedSprites = new LinkedList<AbstractSprite>();
        for (Class<?> itemClass : targets) {
            LinkedList<AbstractSprite> sprites = mModeContext.mStage.getSpritesByClass(itemClass);
            if ((sprites != null) && !sprites.isEmpty()) {
                for (AbstractSprite sprite : sprites) {
                    if (sprite.isHitted(rect, scrapTestType)) {
                        hittedSprites.add(sprite);
                    }
                }
            }
        }

        return hittedSprites;
    }

    public AbstractSprite selectHittedSprite(PointF p) {
        if (mModeContext.mSetting.isCompatibleMode()) {
            return selectHittedSprite(new Class[] { TextSprite.class, ImageSprite.class }, p);
        } else {
            return selectHittedSprite(new Class[] { AbstractSprite.class }, p);
        }
    }

    /**
     * Combines the point hit test with selectSprite, so null means either no hit or a hit that the
     * settings would not let be selected.
     */
    public AbstractSprite selectHittedSprite(Class<?>[] targets, PointF p) {
        AbstractSprite ss = getHittedSprite(targets, p);

        return selectSprite(ss);
    }

    public AbstractSprite selectHittedSprite(Class<?>[] targets, RectF rect, int scrapTestType) {
        AbstractSprite ss = findHittedSprite(targets, rect, scrapTestType);

        return selectSprite(ss);
    }

    /**
     * Text sprites are selected only with the text long-click option and cacheable sprites only
     * with the stroke option; the text test comes first. Any other sprite is selected. The sprite
     * is returned whenever it ends up selected, including one that was already selected.
     */
    protected AbstractSprite selectSprite(AbstractSprite sprite) {
        if (sprite != null) {
            if (sprite instanceof TextSprite) {
                if (mModeContext.mSetting.getTextLongClickSelectOption()) {
                    sprite.select();
                }
            }

            else if (sprite instanceof CacheableSprite) {
                if (mModeContext.mSetting.getStrokeLongClickSelectOption()) {
                    sprite.select();
                }
            } else {
                sprite.select();
            }
            if (sprite.isSelected()) {
                return sprite;
            }
        }
        return null;
    }

    /**
     * Builds a square of side 2 * scrap around the point, after raising x and y to at least scrap
     * so left and top are not negative. Example: x 3, y 40, scrap 10 gives (0, 30, 20, 50). Right
     * and bottom are not clamped.
     */
    public RectF createHitTestArea(float x, float y, int scrap) {
        float leftX = x;
        if (leftX < scrap)
            leftX = scrap;
        float leftY = y;
        if (leftY < scrap)
            leftY = scrap;

        return new RectF(leftX - scrap, leftY - scrap, leftX + scrap, leftY + scrap);
    }

    /**
     * Hidden image sprites are included, in back-to-front order.
     */
    public Vector<ImageSprite> toImageSpriteArray() {
        Vector<ImageSprite> result = new Vector<ImageSprite>();

        for (AbstractSprite sprite : sprites) {
            if (sprite instanceof ImageSprite) {
                result.add((ImageSprite)sprite);
            }
        }

        return result;
    }

    public abstract void addSprite(AbstractSprite sprite, boolean isHistory);

    public abstract void addSprites(List<AbstractSprite> spritesToAdd, boolean isHistory);

    public abstract void deleteSprite(AbstractSprite sprite, boolean isHistory);

    public abstract void deleteSprites(LinkedList<AbstractSprite> spritesToDelete,
            boolean isHistory, boolean isRedoable);

    abstract void insertSprite(AbstractSprite sprite);

    /**
     * spriteCount is taken before removal, and the insert index applies to the shortened list.
     * Example: [A,B,C,D] moving A to 2 gives [B,C,A,D]; below 0 it goes to the bottom, and at 4 or
     * more to the top. A sprite not in the list makes remove(-1) throw.
     */
    void moveSpriteToIndex(AbstractSprite sprite, int index) {
        int spriteCount = sprites.size();
        int spriteIndex = sprites.indexOf(sprite);
        sprites.remove(spriteIndex);
        if (index < 0)
            sprites.addFirst(sprite);
        else if (index >= spriteCount)
            sprites.addLast(sprite);
        else
            sprites.add(index, sprite);

    }

    /**
     * Walks from index in the chosen direction past hidden sprites and moves the sprite that many
     * steps further. Example: [A,h1,h2,B] with A raised from index 1 skips 2, reaches 3, and gives
     * [h1,h2,B,A]. Running off either end yields size or -1, which moveSpriteToIndex turns into
     * top or bottom.
     */
    int moveSpriteSkippingHidden(AbstractSprite sprite, int index, boolean increasing) {
        int skipCount = 0;
        int move = index;
        while (move < sprites.size() && move >= 0) {
            if (!sprites.get(move).isVisible()) {
                skipCount++;
                move = (increasing ? move + 1 : move - 1);
            } else
                break;
        }

        int destinationIndex = index + (increasing ? skipCount : -skipCount);
        moveSpriteToIndex(sprite, destinationIndex);

        return destinationIndex;
    }

    /**
     * Filters a shallow clone, so the returned list is new and callers may reorder it without
     * changing the stage; order stays back to front and hidden sprites are included.
     */
    LinkedList<AbstractSprite> getSpritesByClass(Class<?> itemClass) {
        LinkedList<AbstractSprite> spritesList = new LinkedList<AbstractSprite>();
        LinkedList<AbstractSprite> spritesCopy = (LinkedList<AbstractSprite>) sprites.clone();
        int spritesCount = spritesCopy.size();

        for (int i = 0; i < spritesCount; i++) {
            if (itemClass.isInstance(spritesCopy.get(i))) {
                spritesList.add(spritesCopy.get(i));
            }
        }

        return spritesList;
    }

    /**
     * Same as getSpritesByClass, keeping sprites that match either class, once each and in stage
     * order.
     */
    LinkedList<AbstractSprite> getSpritesByClasses(Class<?> itemClass1, Class<?> itemClass2) {
        LinkedList<AbstractSprite> spritesList = new LinkedList<AbstractSprite>();
        LinkedList<AbstractSprite> spritesCopy = (LinkedList<AbstractSprite>) sprites.clone();
        int spritesCount = spritesCopy.size();

        for (int i = 0; i < spritesCount; i++) {
            if (itemClass1.isInstance(spritesCopy.get(i))
                    || itemClass2.isInstance(spritesCopy.get(i)))
                spritesList.add(spritesCopy.get(i));
        }

        return spritesList;
    }

    void renderSpriteList(int layer, List<AbstractSprite> list) {
        renderSpriteList(layer, list, null);
    }

    /**
     * Copies the list into an array first, so the loop walks a snapshot. Null or empty lists
     * render nothing, and the excluded sprite is matched with equals.
     */
    void renderSpriteList(int layer, List<AbstractSprite> list, AbstractSprite except) {
        if (list != null && list.isEmpty() == false) {

            AbstractSprite[] array = list.toArray(new AbstractSprite[0]);

            int length = array.length;

            if (except != null) {
                for (int i = 0; i < length; i++) {
                    AbstractSprite sprite = array[i];
                    if (!sprite.equals(except))
                        renderSprite(layer, sprite);
                }
            } else {
                for (int i = 0; i < length; i++) {
                    AbstractSprite sprite = array[i];
                    renderSprite(layer, sprite);
                }
            }

        }
    }

    public abstract void modifySprites(List<AbstractSprite> spritesToModify,
            List<ObjectInfo> infosSpriteInfo);

    public abstract void moveSprite(List<AbstractSprite> selectedSprites, PointF from, PointF to,
            boolean isHistory);

    public abstract void renderAllSprites(AbstractSprite except);

    public abstract void renderAllSprites(AbstractSprite except, RectF dirty);

    public abstract void renderAllSprites(List<AbstractSprite> fixedSpritesToRender,
            List<AbstractSprite> temporarySpritesToRender, List<AbstractSprite> exceptSprites);

    public abstract void resizeSprite(List<SpriteSnapshot> resizeInfos, boolean isHistory);

    public abstract void rotateSprite(List<AbstractSprite> selectedSprites, float angle, float scale,
            boolean isHistory);

    public abstract AbstractSprite selectedSprite();

    public abstract SpriteCommand modifyImageSprite(ImageSprite sprite, ImageInfo imageInfo,
            boolean isHistory);

    public abstract SpriteCommand modifyTextSprite(TextSprite sprite, PointF position, int rotation,
            int alignment, Layout.Alignment textAlignment, Editable text, boolean isHistory);

    /**
     * Unions the bounds of every selected sprite; RectF.union takes the first bounds whole because
     * the start rectangle is empty, and with nothing selected the result stays (0, 0, 0, 0).
     */
    public RectF getRectOfSelectedSprite() {
        RectF result = new RectF();

        for (AbstractSprite sprite : sprites) {
            if (sprite.isSelected()) {
                result.union(sprite.getBounds());
            }
        }
        return result;
    }

    public abstract SpriteCommand modifySprite(AbstractSprite sprite, ObjectInfo objectInfo);

    /**
     * Works on a sorted copy so a rectangle dragged backwards still works: (50, 80, 10, 20)
     * becomes (10, 20, 50, 80), and the caller's area is not changed. A null sprite list gives an
     * empty result.
     */
    public LinkedList<AbstractSprite> getSpritesFromArea(RectF area) {
        LinkedList<AbstractSprite> result = new LinkedList<AbstractSprite>();

        RectF tempArea = new RectF(area);

        tempArea.sort();
        if (sprites != null) {
            for (AbstractSprite sprite : sprites) {
                if (sprite.isContained(tempArea)) {
                    result.add(sprite);
                }
            }
            return result;
        } else {
            return result;
        }

    }

    /**
     * Every layer gets the same matrix, so all of them pan and zoom together.
     */
    void setLayersMatrix(Matrix matrix) {
        for (Layer layer : layers) {
            layer.setMatrix(matrix);
        }
    }

    abstract boolean isStageEmpty();

    /**
     * Snapshots resources as one undo step. Nothing is recorded when historical operations are off
     * or there is no resource monitor; NotEnoughResources posts an out-of-memory event instead.
     * Compatible mode trims first so the push stays within the limit. The redo list is left as it
     * is, and ResourceCommand entries survive clearAllStage.
     */
    void recordResourceCommand() {
        if (mModeContext != null && mModeContext.mSetting != null
                && !mModeContext.mSetting.mHistoricalOperationSupport) {
            return;
        }
        if (mModeContext == null || mModeContext.mThreadGroup == null
                || mModeContext.mThreadGroup.resourceMonitor == null) {
            return;
        }

        MainResource resourceType = mModeContext.mThreadGroup.resourceMonitor.getMainResource();

        if (resourceType == MainResource.NotEnoughResources) {
            notifyOutOfMemory();
            return;
        }
        if (mModeContext.mSetting != null && mModeContext.mSetting.isCompatibleMode()) {
            trimHistory();
        }
        undoList.push(new ResourceCommand(null, this, resourceType,
                mModeContext.mThreadGroup.resourceMonitor));
    }

    public void deselectSprites() {
        for (AbstractSprite sprite : sprites)
            sprite.deselect();

    }

    public int getCountOfSelectedSprites() {
        int selectedCount = 0;
        for (AbstractSprite sprite : sprites) {
            if (sprite.isSelected())
                selectedCount++;
        }
        return selectedCount;
    }

    /**
     * Built from a clone, so the result is back to front and unaffected by later changes to the
     * stage.
     */
    public ArrayList<AbstractSprite> getSelectedSprites() {
        ArrayList<AbstractSprite> selectedSpritesList = new ArrayList<AbstractSprite>();
        LinkedList<AbstractSprite> spritesCopy = (LinkedList<AbstractSprite>) sprites.clone();
        int spritesCount = spritesCopy.size();
        for (int i = 0; i < spritesCount; i++) {
            if (spritesCopy.get(i).isSelected()) {
                selectedSpritesList.add(spritesCopy.get(i));
            }
        }
        return selectedSpritesList;
    }

    /**
     * Gathers the selection just above the position of its last element, which the caller must
     * give as the lowest. Example: [A,B,C,D,E] with [D,B] moves D to 1, giving [A,D,B,C,E], then B
     * to 1, giving [A,B,D,C,E]. Nothing is done when every sprite is selected, and no command is
     * recorded.
     */
    public void changeDepthOfGroup(ArrayList<AbstractSprite> selectedSprites) {
        if (selectedSprites != null && !selectedSprites.isEmpty()) {
            int allSpriteCount = sprites.size();
            int selectedSpriteCount = selectedSprites.size();
            if (selectedSpriteCount < allSpriteCount) {
                // find the selected sprite whose z-order is lowest and
                // rearrange whole
                AbstractSprite lowestSelectedSprite = selectedSprites.get(selectedSpriteCount - 1);
                int referenceSpriteIndex = sprites.indexOf(lowestSelectedSprite);
                if (referenceSpriteIndex != -1) {
                    for (AbstractSprite sprite : selectedSprites) {
                        moveSpriteToIndex(sprite, referenceSpriteIndex);
                    }
                    notifyDepthChanges(selectedSprites, false);
                }
            }
        }

    }

    /**
     * Raises each selected sprite one visible step, and only when isHistory is set. The caller's
     * list is reversed in place, and the depth events walk it reversed again.
     */
    public void bringSpritesToFront(ArrayList<AbstractSprite> selectedSprites, boolean isHistory) {
        if (selectedSprites.size() == 0)
            return;
        if (!isHistory)
            return;

        Collections.reverse(selectedSprites);
        SpriteOrderCommand cmd = new SpriteOrderCommand(selectedSprites, this, true);

        for (int i = 0; i < selectedSprites.size(); i++) {
            AbstractSprite sprite = selectedSprites.get(i);
            int currentIndex = sprites.indexOf(sprite);
            int moveToIndex = moveSpriteSkippingHidden(sprite, currentIndex + 1, true);

            cmd.record(i, currentIndex, moveToIndex);
        }
        // After the moves, the first entry whose recorded index is at or past the list size, for a
        // sprite not yet last, is moved to the top, and only that one because of the break.
        for (OrderEntry entry : cmd.entries) {
            if (entry.index >= sprites.size()
                    && sprites.indexOf(entry.sprite) < sprites.size() - 1) {
                sprites.remove(entry.sprite);
                sprites.addLast(entry.sprite);
                break;
            }
        }
        pushCommand(cmd);
        notifyDepthChanges(selectedSprites, true);
        relocateFrontAndBackSprites();
    }

    /**
     * cleanUpOutOfHistorySprites runs while the redo commands are still present. Unlike
     * addHistory, this neither trims the history nor posts a history event.
     */
    protected void pushCommand(SpriteCommand cmd) {
        undoList.push(cmd);
        cleanUpOutOfHistorySprites();
        redoList.clear();
    }

    /**
     * Appends each selected sprite in list order, so relative order is kept and the last one ends
     * on top. Example: [A,B,C,D] with [A,C] gives [B,C,D,A], then [B,D,A,C]. Sprites not on the
     * stage are skipped, and without isHistory nothing moves.
     */
    public void bringSpritesToTop(ArrayList<AbstractSprite> selectedSprites, boolean isHistory) {
        if (selectedSprites.size() == 0)
            return;
        int allSpriteCount = sprites.size();


        if (isHistory) {
            SpriteOrderCommand cmd = new SpriteOrderCommand(selectedSprites, this);

            for (int i = 0; i < selectedSprites.size(); i++) {
                AbstractSprite sprite = selectedSprites.get(i);
                if (sprites.indexOf(sprite) >= 0) {
                    cmd.record(i, sprites.indexOf(sprite), allSpriteCount);

                    moveSpriteToIndex(sprite, allSpriteCount);
                }
            }

            pushCommand(cmd);
            notifyDepthChanges(selectedSprites, false);
            relocateFrontAndBackSprites();
        }
    }

    /**
     * Lowers each selected sprite one visible step, in list order, and only when isHistory is set.
     */
    public void bringSpritesToBack(ArrayList<AbstractSprite> selectedSprites, boolean isHistory) {
        if (selectedSprites.size() == 0)
            return;
        if (!isHistory)
            return;
        SpriteOrderCommand cmd = new SpriteOrderCommand(selectedSprites, this);

        for (int i = 0; i < selectedSprites.size(); i++) {
            AbstractSprite sprite = selectedSprites.get(i);
            int currentIndex = sprites.indexOf(sprite);
            int moveToIndex = moveSpriteSkippingHidden(sprite, currentIndex - 1, false);

            cmd.record(i, currentIndex, moveToIndex);
        }

        // Every entry whose recorded index went below 0, for a sprite not yet first, is moved to
        // the bottom; this loop does not stop at the first match.
        for (OrderEntry entry : cmd.entries) {
            if (entry.index < 0 && sprites.indexOf(entry.sprite) > 0) {
                sprites.remove(entry.sprite);
                sprites.addFirst(entry.sprite);
            }
        }
        pushCommand(cmd);
        notifyDepthChanges(selectedSprites, false);
        relocateFrontAndBackSprites();

    }

    /**
     * Reverses the caller's list in place, then puts each sprite at index 0, so relative order is
     * kept. Example: [A,B,C,D] with [A,C] handles C, giving [C,A,B,D], then A, giving [A,C,B,D].
     * Sprites already at 0 or absent are skipped.
     */
    public void bringSpritesToBottom(ArrayList<AbstractSprite> selectedSprites, boolean isHistory) {
        if (selectedSprites.size() == 0)
            return;
        if (!isHistory)
            return;
        Collections.reverse(selectedSprites);
        SpriteOrderCommand cmd = new SpriteOrderCommand(selectedSprites, this, true);

        for (int i = 0; i < selectedSprites.size(); i++) {
            AbstractSprite sprite = selectedSprites.get(i);
            if (sprites.indexOf(sprite) > 0) {
                cmd.record(i, sprites.indexOf(sprite), 0);
                moveSpriteToIndex(sprite, 0);
            }
        }

        pushCommand(cmd);
        notifyDepthChanges(selectedSprites, true);
        relocateFrontAndBackSprites();
    }

    public abstract void relocateFrontAndBackSprites();

    /**
     * Needs at least two sprites, else null. Each member is reported as deselected; with history
     * the group creation is pushed and reported as inserted, and the group takes the id from that
     * report. The context must be a ModeContext.
     */
    GroupSprite groupSprites(List<AbstractSprite> spritesToGroup, boolean isHistory) {
        if (spritesToGroup != null && spritesToGroup.size() > 1) {
            GroupSprite group = createGroup(spritesToGroup);

            for (AbstractSprite sprite : spritesToGroup) {
                mModeContext.mEventBusManager.post(mModeContext.mEventBusManager.new OnObjectSelected(sprite.getObjectInfo(false), false));
            }
            if (isHistory) {
                pushCommand(new GroupCreateCommand(group, this));
                try {
                    ObjectInfo groupInfo = group.getObjectInfo(true);
                    mModeContext.mEventBusManager.onObjectInserted(groupInfo, false, false, true);
                    group.mObjectID = groupInfo.getID();
                } catch (OutOfMemoryError error) {
                    notifyOutOfMemory();
                }
            }

            ((ModeContext) mModeContext).getSelectMode().selectGroup(mModeContext, group, false);
            relocateFrontAndBackSprites();
            return group;
        } else {
            return null;
        }
    }

    /**
     * The group is inserted at the index of the last listed sprite minus the count plus one,
     * computed before the factory runs. Example: C at 2 with [D,C] gives index 1. The id stays -1
     * until groupSprites assigns one.
     */
    GroupSprite createGroup(List<AbstractSprite> spritesToGroup) {
        int lowestSpriteIndex = sprites.indexOf(spritesToGroup.get(spritesToGroup.size() - 1));
        int groupIndex = lowestSpriteIndex - spritesToGroup.size() + 1;
        GroupSprite group = mModeContext.mFactory.createGroup(spritesToGroup, this);
        group.mObjectID = -1;
        group.setVisible(true);
        sprites.add(groupIndex, group);
        notifyGroupDepth(group);
        return group;
    }

    /**
     * Select mode is switched on, with a mode-change event only if it was off, and its selection
     * reset, so the freed children become the new selection. Entries that are not groups are
     * ignored.
     */
    void ungroupSprites(List<AbstractSprite> groups, boolean isPushHistory) {
        SelectMode mode = ((ModeContext) mModeContext).getSelectMode();
        boolean wasModeActive = mode.isActive();
        mode.setActive(mModeContext, true);

        if (!wasModeActive) {
            mModeContext.mEventBusManager.post(mModeContext.mEventBusManager.new ModeChangedEvent(CanvasView.SELECT_MODE));
        }

        mode.reset(mModeContext);
        for (AbstractSprite sprite : groups) {
            if (sprite instanceof GroupSprite) {
                ungroup((GroupSprite) sprite, isPushHistory, true);
            }
        }
        relocateFrontAndBackSprites();

        return;
    }

    /**
     * A group not on the stage gives null and records nothing. With history, a delete command
     * holding the group's index is pushed before the children are spread out.
     */
    List<AbstractSprite> ungroup(GroupSprite group, boolean isPushHistory, boolean render) {
        int groupIndex = sprites.indexOf(group);
        if (groupIndex < 0)
            return null;

        if (isPushHistory) {
            GroupDeleteCommand command = new GroupDeleteCommand(group, this);
            command.setIndex(groupIndex);
            pushCommand(command);
            try {
                ObjectInfo groupInfo = group.getObjectInfo(true);

                mModeContext.mEventBusManager.post(mModeContext.mEventBusManager.new OnObjectDeleted(groupInfo, false, false, true, false));
            } catch (OutOfMemoryError error) {
                notifyOutOfMemory();
            }
        }
        return expandGroup(group, groupIndex, render);
    }

    /**
     * Children are inserted from the group's index in child order, pushing the group past them,
     * and the group is then removed by identity. Example: [A,G,B] with children [x,y] gives
     * [A,x,y,G,B], then [A,x,y,B]. The group is also hidden and taken out of the selection.
     */
    private List<AbstractSprite> expandGroup(GroupSprite group, int groupIndex, boolean render) {
        List<AbstractSprite> ungroupedSprites = new ArrayList<AbstractSprite>();
        SelectMode mode = ((ModeContext) mModeContext).getSelectMode();
        if (group.isSelected()) {
            mode.removeGroup(mModeContext, group);
        }
        for (int k = 0; k < group.getChildCount(); k++) {
            AbstractSprite child = group.getChild(k);
            sprites.add(k + groupIndex, child);
            if (render) {
                mode.addSpriteToSelection(mModeContext, child);
            }
            ungroupedSprites.add(child);
        }
        group.setVisible(false);
        sprites.remove(group);
        notifyDepthChanges(ungroupedSprites, false);
        return ungroupedSprites;
    }

    public abstract int getBackgroundId();

    Vector<Layer> getLayers() {
        return layers;
    }

    public abstract int getColor(float x, float y);

    public abstract int getTemporaryId();

    /**
     * Only posts when an event bus exists; the second argument tells listeners which object now
     * lies directly below.
     */
    protected void notifyDepthChange(ObjectInfo spriteInfo, ObjectInfo prevSpriteInfo) {
        if (mModeContext != null && mModeContext.mEventBusManager != null) {
            mModeContext.mEventBusManager.post(mModeContext.mEventBusManager.new OnObjectDepthChange(spriteInfo, prevSpriteInfo));
        }
    }

    /**
     * The sprite below is taken from index minus one; at index 0 or -1 (not on the stage) it is
     * null, meaning bottom.
     */
    protected void notifySpriteDepth(AbstractSprite currentSprite, int index) {
        ObjectInfo spriteInfo = currentSprite.getObjectInfo(false);
        ObjectInfo prevSpriteInfo = null;
        if (index > 0) {
            prevSpriteInfo = sprites.get(index - 1).getObjectInfo(false);
        }
        notifyDepthChange(spriteInfo, prevSpriteInfo);
    }

    /**
     * reverse only changes the order in which events are posted; each pairing comes from the
     * current stage positions. A history event is posted last, and it needs the event bus.
     */
    protected void notifyDepthChanges(List<AbstractSprite> orderedSprites, boolean reverse) {

        if (reverse) {
            for (int i = orderedSprites.size() - 1; i >= 0; i--) {
                AbstractSprite currentSprite = orderedSprites.get(i);
                notifySpriteDepth(currentSprite, sprites.indexOf(currentSprite));
            }
        } else {
            for (AbstractSprite currentSprite : orderedSprites) {
                notifySpriteDepth(currentSprite, sprites.indexOf(currentSprite));
            }
        }
        mModeContext.mEventBusManager.post(mModeContext.mEventBusManager.new HistoryChangeEvent(mModeContext.mStage.isUndoable(), mModeContext.mStage.isRedoable()));
    }

    /**
     * The first child is paired with the sprite just below the group's slot, and each later child
     * with the child before it, so listeners can rebuild the group's internal order.
     */
    protected void notifyGroupDepth(GroupSprite group) {
        AbstractSprite nextSprite = group.getChild(0);
        notifySpriteDepth(nextSprite, sprites.indexOf(group));
        ObjectInfo prevInfo = nextSprite.getObjectInfo(false);
        for (int i = 1; i < group.getChildCount(); i++) {
            nextSprite = group.getChild(i);
            ObjectInfo currentInfo = nextSprite.getObjectInfo(false);
            notifyDepthChange(currentInfo, prevInfo);
            prevInfo = currentInfo;
        }
    }

    /**
     * Clips a rounded-out rectangle to layer 1's bitmap size and widens any empty result to at
     * least 1 pixel. Example: (-5.5, 10.2, 0.3, 10.4) rounds to (-6, 10, 1, 11) and clips to (0,
     * 10, 1, 11). Without that bitmap, only left and top are clamped.
     */
    public Rect calculateSpriteBounds(AbstractModeContext modeContext, RectF spriteRect) {

        Bitmap bitmap = modeContext.mStage.getLayerBitmap(1);
        Rect roundInRect = new Rect();
        spriteRect.roundOut(roundInRect);

        roundInRect.left = Math.max(0, roundInRect.left);
        roundInRect.top = Math.max(0, roundInRect.top);
        if (bitmap != null) {
            roundInRect.right = Math.min(bitmap.getWidth(), roundInRect.right);
            roundInRect.bottom = Math.min(bitmap.getHeight(), roundInRect.bottom);
        }
        if (roundInRect.width() <= 0) {
            roundInRect.right = roundInRect.left + 1;
        }
        if (roundInRect.height() <= 0) {
            roundInRect.bottom = roundInRect.top + 1;
        }
        return roundInRect;
    }

    /**
     * Removes the oldest commands until the list is one below the limit, so the next push reaches
     * it: a limit of 30 with 30 entries drops one. Dropped stroke, fill and beautify creations are
     * painted into fixedBitmap so their pixels stay; other dropped commands are discarded. A limit
     * of 0 or less empties the list and then throws.
     */
    protected void trimHistory() {
        if (mModeContext != null && mModeContext.mSetting != null) {

            while (undoList.size() >= mModeContext.mSetting.getMaxHistorySize()) {
                SpriteCommand lastCommand = undoList.pollLast();
                if (lastCommand == null)
                    throw new IllegalArgumentException(
                            String.format("lastCommand is null"));
                if (lastCommand instanceof SpriteCreateCommand
                        && ((SpriteCreateCommand) lastCommand).sprite instanceof StrokeSprite) {
                    renderStrokeToFixed((StrokeSprite) (((SpriteCreateCommand) lastCommand).sprite));
                } else if (lastCommand instanceof SpriteCreateCommand
                        && ((SpriteCreateCommand) lastCommand).sprite instanceof FillColorSprite) {
                    renderFillToFixed((FillColorSprite) (((SpriteCreateCommand) lastCommand).sprite));
                } else if (lastCommand instanceof SpriteCreateCommand
                        && ((SpriteCreateCommand) lastCommand).sprite instanceof BeautifySprite) {
                    renderStrokeToFixed((BeautifySprite) (((SpriteCreateCommand) lastCommand).sprite));
                }
            }
        }
    }

    /**
     * Sized from the canvas settings, not from any layer, and created only when the first command
     * is flattened.
     */
    private void createFixedBitmap() {
        fixedBitmap = Bitmap.createBitmap(mModeContext.mSetting.getCanvasWidth(), mModeContext.mSetting.getCanvasHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * Hidden strokes are neither drawn nor marked; visible ones are drawn into fixedBitmap at
     * their bounds and marked cached.
     */
    private void renderStrokeToFixed(CacheableSprite stroke) {
        if (fixedBitmap == null) {
            createFixedBitmap();
        }

        if (stroke.isVisible()) {
            stroke.draw(new Canvas(fixedBitmap), stroke.getBounds());
            if (stroke instanceof StrokeSprite) {
                ((StrokeSprite) stroke).setPending(((StrokeSprite) stroke).isPending());
            }
            stroke.setCached(true);
        }
    }

    /**
     * Same flattening for fills: only visible fills are drawn and marked cached.
     */
    private void renderFillToFixed(FillColorSprite fill) {
        if (fixedBitmap == null) {
            createFixedBitmap();
        }
        if (fill.isVisible()) {
            fill.draw(new Canvas(fixedBitmap), fill.getBounds());
            fill.setCached(true);
        }

    }

    /**
     * Linear search returning the first sprite with that id, hidden sprites included, or null.
     */
    AbstractSprite getSpriteByObjectId(int id) {
        for (AbstractSprite sprite : sprites) {
            if (sprite.mObjectID == id) {
                return sprite;
            }
        }
        return null;
    }

    /**
     * Keeps going after a bad id so every valid sprite is still collected; the result is false if
     * any id was unknown or hidden, each one logged.
     */
    boolean collectSpritesByInfo(List<ObjectInfo> objects, List<AbstractSprite> collected) {
        boolean result = true;
        for (ObjectInfo info : objects) {
            int id = info.getID();
            AbstractSprite sprite = getSpriteByObjectId(id);
            if (sprite != null && sprite.isVisible()) {
                collected.add(sprite);
            } else {
                Log2.warning("multiObjectAPI", "%d is invalid Object ID", id);
                result = false;
            }
        }
        return result;
    }

    abstract void removeSpriteEntirely(AbstractSprite sprite);

    protected abstract void resetLayers();

    protected abstract boolean ensureTemporaryLayer();

    protected abstract boolean removeTemporaryLayer();

    protected abstract boolean ensureBackgroundLayer();

    protected abstract boolean removeBackgroundLayer();

    abstract boolean isFullRenderRequired();

    /** The undo list under the name the resource snapshots use. */
    protected LinkedList<SpriteCommand> commands;
    /** Commands recorded since the last resource snapshot. */
    protected final LinkedList<SpriteCommand> pendingCommands = new LinkedList<SpriteCommand>();
    /** The picture the canvas was loaded with (CanvasView.setBitmap), under the sprites. */
    Bitmap baseBitmap;
    /** Live views of the visible sprites: all, images and texts. */
    final List<AbstractSprite> objectList = new SpriteView(AbstractSprite.class);
    /**
     * Each view filters the live sprite list on every call, so it reflects visibility changes at
     * once.
     */
    final List<AbstractSprite> imageObjects = new SpriteView(ImageSprite.class);
    final List<AbstractSprite> textSprites = new SpriteView(TextSprite.class);

    /**
     * A read-only list: AbstractList rejects add and set. get and size each rebuild the filtered
     * list, so walking n items costs n full passes, and the view can change between calls.
     */
    private class SpriteView extends java.util.AbstractList<AbstractSprite> {
        private final Class<?> type;

        SpriteView(Class<?> type) {
            this.type = type;
        }

        private List<AbstractSprite> current() {
            List<AbstractSprite> list = new ArrayList<AbstractSprite>();
            if (sprites != null) {
                for (AbstractSprite s : sprites) {
                    if (s.isVisible() && type.isInstance(s)) {
                        list.add(s);
                    }
                }
            }
            return list;
        }

        @Override
        public AbstractSprite get(int index) {
            return current().get(index);
        }

        @Override
        public int size() {
            return current().size();
        }
    }

    /**
     * Records a done command for undo: the redo branch is dropped (with the sprites only it
     * created), the history is kept within its limit, and history listeners are told.
     */
    protected void addHistory(SpriteCommand command) {
        // The dropped redo commands are still present when the cleanup hook runs.
        cleanUpOutOfHistorySprites();
        redoList.clear();
        // Trimming before the push keeps the list at or below the limit: at 30 of 30 it drops the
        // oldest, then the push brings it back to 30.
        trimHistory();
        undoList.push(command);
        // Also queued in pendingCommands for the next resource snapshot.
        pendingCommands.add(command);
        if (mModeContext != null && mModeContext.mEventBusManager != null) {
            mModeContext.mEventBusManager.post(mModeContext.mEventBusManager.new HistoryChangeEvent(isUndoable(),
                    isRedoable()));
        }
    }

    /** In compatible mode the history is trimmed before each new command, so it never overflows. */
    protected void prepareCompatibleHistory() {
        trimHistory();
    }

    /**
     * Marks the resource monitor as out of memory when there is one; the event is posted either
     * way.
     */
    protected void handleOutOfMemory() {
        if (mModeContext != null && mModeContext.mThreadGroup != null
                && mModeContext.mThreadGroup.resourceMonitor != null) {
            mModeContext.mThreadGroup.resourceMonitor.setOutOfMemory();
        }
        notifyOutOfMemory();
    }

    /** Records the whole stage as one undo step (before it is cleared). */
    void saveHistory() {
        // recordResourceCommand may record nothing, but the history event is still posted so
        // listeners refresh their state.
        recordResourceCommand();
        if (mModeContext != null && mModeContext.mEventBusManager != null) {
            mModeContext.mEventBusManager.post(mModeContext.mEventBusManager.new HistoryChangeEvent(isUndoable(),
                    isRedoable()));
        }
    }

    /** A negative layer index (e.g. no temporary layer) renders nothing. */
    public void renderSprites(int layerIndex, List<AbstractSprite> list) {
        if (layerIndex >= 0) {
            renderSpriteList(layerIndex, list);
        }
    }

    /** A negative layer index (e.g. no temporary layer) renders nothing. */
    public void renderSprites(int layerIndex, List<AbstractSprite> list, AbstractSprite except) {
        if (layerIndex >= 0) {
            renderSpriteList(layerIndex, list, except);
        }
    }

    /**
     * Routes through renderSprites, so a negative layer index draws nothing.
     */
    void drawSpritesToLayer(int layerIndex, LinkedList<AbstractSprite> list) {
        renderSprites(layerIndex, list);
    }

    void drawSpritesToLayerExcept(int layerIndex, LinkedList<AbstractSprite> list, AbstractSprite except) {
        renderSprites(layerIndex, list, except);
    }

    AbstractSprite findSpriteById(int id) {
        return getSpriteByObjectId(id);
    }

    /**
     * Appends to found; the result is false if any id was unknown or hidden.
     */
    boolean findSprites(LinkedList<ObjectInfo> infos, LinkedList<AbstractSprite> found) {
        return collectSpritesByInfo(infos, found);
    }

    /** Whether changes made through the object API are recorded for undo. */
    boolean getCurrentLayer() {
        return shouldRecordHistory();
    }

    /** Whether sprites added through the object API go on top of the others with history. */
    boolean isAddInFront() {
        return shouldRecordHistory();
    }

    /** Takes a sprite off the stage with no history and no event. */
    void removeSprite(AbstractSprite sprite) {
        removeSpriteEntirely(sprite);
    }

    /**
     * Unlike ungroupSprites, select mode is not changed; select decides whether the children join
     * the selection, and the depth hook runs even when the group was not found and null is
     * returned.
     */
    List<AbstractSprite> ungroupSprite(GroupSprite group, boolean isPushHistory, boolean select) {
        List<AbstractSprite> children = ungroup(group, isPushHistory, select);
        relocateFrontAndBackSprites();
        return children;
    }
}
