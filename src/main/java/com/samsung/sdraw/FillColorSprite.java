/*
 * Flood-fills the area around a tapped point and keeps the result as a sprite backed by a cached
 * PNG. setup maps the tap into scene coordinates and fixes the fill limit in bounds. If no image
 * file exists yet, cacheFillBitmap runs createFillBitmap, crops the filled pixels to the fill
 * extent and writes them to the cache directory. draw stretches the cached bitmap onto the
 * sprite's four corner points, and createOffscreen decodes or rebuilds the fill when no cached
 * bitmap is held. bounds is shared by all these steps: it is the limit before the fill and the
 * extent after it.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

class FillColorSprite extends CacheableSprite
{
    /**
     * One paint shared by all instances; bitmap filtering and dithering smooth the image when the
     * mesh stretches or rotates it.
     */
    private static final Paint antialiasPaint = new Paint()
    {
        {
            setAntiAlias(true);
            setDither(true);
            setFilterBitmap(true);
        }
    };
    
    /**
     * Before createFillBitmap runs, this is the rectangle the fill may not leave. Afterwards it is
     * the rectangle actually filled, with exclusive right and bottom edges.
     */
    RectF bounds;
    private FillColorInfo fillColorInfo = null;
    private int color;
    private AbstractModeContext modeContext;
    private Rect stageRect;
    /**
     * Tap position in scene coordinates, set by setup through mStage.mapToScene.
     */
    private PointF startPoint;
    
    /** 
     * General sprite's drawing function. Override draw function of the parent class. 
     * @param canvas
     * @param region
     */    
    @Override
    public synchronized void draw(final Canvas canvas, final RectF region)
    {
        // we have bitmap for fill
        if (hasCachedBitmap())
        {
            // A 1x1 mesh has 2x2 vertices, which are the four corner points, so the bitmap is
            // stretched and rotated to fit the sprite's current quad.
            meshVertices = pointsToFloats(points);
            canvas.drawBitmapMesh(cachedBitmap, 1, 1, meshVertices, 0, null, 0, antialiasPaint);
        }
        else
        {
            // Without a cached bitmap the fill is rendered offscreen at the rounded-out bounds.
            // createOffscreen is called with decode=true, so it does not call back into draw.
            Rect rect = new Rect();
            bounds.roundOut(rect);
            Bitmap bm = createOffscreen(rect, null, true);
            if (bm != null)
            {
                meshVertices = pointsToFloats(points);
                canvas.drawBitmapMesh(bm, 1, 1, meshVertices, 0, null, 0, antialiasPaint);
                BitmapRecycler.recycle(bm);
            }
        }
    }
    
    /** 
     * Fill and return bitmap  
     */    
    private Bitmap createFillBitmap()
    {
        // Breadth-first flood fill over the stage pixels, starting at the tap.
        Queue<Point> fill = new LinkedList<Point>();
        fill.add(new Point((int) startPoint.x, (int) startPoint.y));
        
        int width = stageRect.width();
        int height = stageRect.height();
        int[] original = new int[width * height];
        // Output pixels start at 0, which is fully transparent in ARGB_8888, so only filled pixels
        // show in the resulting bitmap.
        int[] tmp = new int[width * height];
        for (int i = 0; i < tmp.length; i++)
        {
            tmp[i] = 0;
        }
        
        Bitmap bm = this.modeContext.mStage.getLayerBitmap(0);
        if (bm != null)
        {
            bm.getPixels(original, 0, width, 0, 0, width, height);
        }
        
        // The colour to replace is whatever the stage reports at the start point. Neighbours are
        // filled only while they match it exactly.
        int targetColor = this.modeContext.mStage.getColor((int) startPoint.x, (int) startPoint.y);
        // If the fill colour equals the target, filled pixels would still match the target and be
        // queued again without end, so nothing is filled.
        if (targetColor == this.color)
        {
            return null;
        }
        
        int xLeft, xRight, yTop, yBottom;
        // The tracked extent starts one pixel around the start point, clamped to the stage. For a
        // tap at (10,20) it is x 9..11 and y 19..21.
        xLeft = (int) (startPoint.x - 1 < stageRect.left ? startPoint.x : startPoint.x - 1);
        xRight = (int) (startPoint.x + 1 > stageRect.right ? startPoint.x : startPoint.x + 1);
        yTop = (int) (startPoint.y - 1 < stageRect.top ? startPoint.y : startPoint.y - 1);
        yBottom = (int) (startPoint.y + 1 > stageRect.bottom ? startPoint.y : startPoint.y + 1);
        
        while (!fill.isEmpty())
        {
            Point temp = fill.remove();
            int index = temp.y * width + temp.x;
            // keep a one pixel margin inside the bounds
            if (temp.x <= this.bounds.left || temp.x >= this.bounds.left + this.bounds.width() - 1 || temp.y <= this.bounds.top || temp.y >= this.bounds.top + this.bounds.height() - 1)
            {
                continue;
            }
            // A pixel is recoloured in original at the moment it is queued, so it no longer
            // matches targetColor and cannot be queued twice.
            original[index] = this.color;
            tmp[index] = this.color;
            // index moves to the left neighbour, then +2 to the right one, then back to the
            // centre, so top and bottom are reached with -width and +width.
            index -= 1;
            // left
            if (original[index] == targetColor)
            {
                original[index] = this.color;
                tmp[index] = this.color;
                fill.add(new Point(temp.x - 1, temp.y));
                xLeft = xLeft > temp.x - 1 ? temp.x - 1 : xLeft;
            }
            index += 2;
            // right
            if (original[index] == targetColor)
            {
                original[index] = this.color;
                tmp[index] = this.color;
                fill.add(new Point(temp.x + 1, temp.y));
                xRight = xRight < temp.x + 1 ? temp.x + 1 : xRight;
            }
            index -= 1;
            // top
            if (original[index - width] == targetColor)
            {
                original[index - width] = this.color;
                tmp[index - width] = this.color;
                fill.add(new Point(temp.x, temp.y - 1));
                yTop = yTop > temp.y - 1 ? temp.y - 1 : yTop;
            }
            // bottom
            if (original[index + width] == targetColor)
            {
                original[index + width] = this.color;
                tmp[index + width] = this.color;
                fill.add(new Point(temp.x, temp.y + 1));
                yBottom = yBottom < temp.y + 1 ? temp.y + 1 : yBottom;
            }
        }
        
        // Pull a right or bottom edge that reached the stage limit back by one, and clamp negative
        // edges to 0.
        xRight = xRight == this.stageRect.right ? (xRight - 1) : xRight;
        yBottom = yBottom == this.stageRect.bottom ? (yBottom - 1) : yBottom;
        xLeft = xLeft < 0 ? 0 : xLeft;
        yTop = yTop < 0 ? 0 : yTop;
        
        // Only stops the extent from inverting; a zero-width extent still becomes one pixel wide
        // below.
        if (xRight - xLeft <= 0)
        {
            xRight = xLeft;
        }
        
        if (yBottom - yTop <= 0)
        {
            yBottom = yTop;
        }
        
        // Right and bottom are made exclusive. A fill covering x 5..40 gives left 5, right 41,
        // width 36.
        bounds = new RectF(xLeft, yTop, xRight + 1, yBottom + 1);
        // Full-stage bitmap holding only the filled pixels; cacheFillBitmap crops it to bounds.
        Bitmap b = Bitmap.createBitmap(tmp, width, height, Bitmap.Config.ARGB_8888);
        return b;
    }
    
    /**
     * The order matters: bounds must hold the fill limit before cacheFillBitmap runs, because the
     * fill overwrites it with its extent, and the corner points are then built from that extent.
     */
    public void setup(AbstractModeContext modeContext, int px, int py, int color, RectF filledRect, String cache)
    {
        this.color = color;
        this.modeContext = modeContext;
        this.stageRect = this.modeContext.mSetting.stageRect;
        this.startPoint = this.modeContext.mStage.mapToScene(new PointF(px, py));
        this.setImagePath(cache);
        if (filledRect == null)
        {
            // Without a given rectangle the fill is limited only by the stage.
            bounds = new RectF(this.modeContext.mSetting.stageRect);
        }
        else
        {
            bounds = filledRect;
        }
        
        if (!imageFileExists())
        {
            cacheFillBitmap();
        }
        
        // A copy is passed, so the corner points are not tied to later changes of bounds.
        this.points = rectToPoints(new RectF(bounds));
        computeBounds();
    }
    
    /** 
     * Fills, caches the filled region to a PNG file and returns the decoded cache  
     */
    private Bitmap cacheFillBitmap()
    {
        // Returns null when there is nothing to fill. Otherwise it returns the decoded PNG, or
        // null if no image file is found after writing.
        Bitmap b = createFillBitmap();
        Bitmap original = null;
        
        if (b != null)
        {
            // keep the region inside the bitmap and at least 1x1
            bounds.left = Math.max(0, bounds.left);
            bounds.top = Math.max(0, bounds.top);
            bounds.right = Math.min(b.getWidth(), bounds.right);
            bounds.bottom = Math.min(b.getHeight(), bounds.bottom);
            if (bounds.width() <= 0)
            {
                bounds.right = bounds.left + 1;
            }
            if (bounds.height() <= 0)
            {
                bounds.bottom = bounds.top + 1;
            }
            // Crops to the filled area. Bounds (5,3,41,20) yield a 36x17 bitmap taken from (5,3).
            original = Bitmap.createBitmap(b, (int) Math.floor(bounds.left), (int) Math.floor(bounds.top), (int) Math.ceil(bounds.width()), (int) Math.ceil(bounds.height()));
            
            try
            {
                String strDir = modeContext.mSetting.getCacheDirectory();
                if (strDir != null)
                {
                    File dir = new File(strDir);
                    FileUtil.makeDirectory(dir);
                    
                    // createTempFile picks a unique name in the cache directory, so each fill gets
                    // its own file.
                    File file = File.createTempFile("fillColorCache", ".png", dir);
                    FileOutputStream fos = new FileOutputStream(file);
                    boolean written = original.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    
                    // imagePath changes only when compression succeeded, so a failed write leaves
                    // the previous path in place.
                    if (written)
                    {
                        this.setImagePath(file.getAbsolutePath());
                    }
                    // The second argument makes an IOException raised while closing be swallowed
                    // rather than thrown.
                    Closeables.close(fos, true);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Both the full-stage bitmap and the crop are released here, even when writing
                // fails. What the caller receives is decoded again from the file.
                BitmapRecycler.recycle(b);
                BitmapRecycler.recycle(original);
            }
            
            if (imageFileExists())
            {
                b = BitmapFactory.decodeFile(this.imagePath);
            }
            else
            {
                b = null;
            }
        }
        
        return b;
    }
    
    /**
     * Returns the FillColorInfo describing this sprite.
     * 
     * @param isPassData
     * @return
     */
    FillColorInfo toFillColorInfo(boolean isPassData)
    {
        // The exported rectangle comes from the sprite's current geometry, so it includes later
        // moves and resizes.
        bounds = computeRect();
        
        this.fillColorInfo = new FillColorInfo(this.color, (int) startPoint.x, (int) startPoint.y, bounds, imagePath);
        this.fillColorInfo.angle = this.angle;
        this.fillColorInfo.setID(this.mObjectID);
        
        return this.fillColorInfo;
    }
    
    @Override
    public ObjectInfo getObjectInfo(boolean isPassData)
    {
        return toFillColorInfo(isPassData);
    }
    
    @Override
    public synchronized Bitmap createOffscreen(Rect region, Bitmap result, boolean decode) throws OutOfMemoryError
    {
        // With no target bitmap given, one is allocated at the size of region.
        if (result == null)
        {
            result = Bitmap.createBitmap(region.width(), region.height(), Bitmap.Config.ARGB_8888);
        }
        
        RectF r = new RectF(region);
        Canvas c = new Canvas(result);
        
        c.save();
        // The translation makes a bitmap drawn at (region.left, region.top) land at the result's
        // origin.
        c.translate(-region.left, -region.top);
        if (decode)
        {
            Bitmap b = null;
            if (imageFileExists())
            {
                b = BitmapFactory.decodeFile(this.imagePath);
            }
            else
            {
                // No image file exists, so the fill is computed again, which also writes the cache
                // file.
                b = cacheFillBitmap();
            }
            
            if (b != null)
            {
                // The decoded image is scaled to the current bounds, so a resized sprite is drawn
                // at its new size.
                Bitmap t = Bitmap.createScaledBitmap(b, (int)this.bounds.width(), (int)this.bounds.height(), true);
                // createScaledBitmap can return the same instance when the size is unchanged, so
                // only one of the two is recycled, and only after drawing.
                if (!b.equals(t))
                {
                    BitmapRecycler.recycle(b);
                    c.drawBitmap(t, region.left, region.top, antialiasPaint);
                    BitmapRecycler.recycle(t);
                }
                else
                {
                    c.drawBitmap(b, region.left, region.top, antialiasPaint);
                    BitmapRecycler.recycle(b);
                }
            }
        }
        else
        {
            // Draws the mesh onto the offscreen canvas. If no bitmap is cached, draw comes back
            // here with decode=true, which ends the recursion.
            draw(c, r);
        }
        
        c.restore();
        
        return result;
    }
    
}
