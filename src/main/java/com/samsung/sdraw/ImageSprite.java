/*
 * Places a bitmap on a quad of four corner points and draws it stretched to that quad. init sets
 * the position, the size and the corner points. setBitmap and setBitmapCopy take over the given
 * bitmap and recycle the one held before. toImageInfo exports the geometry, angle and style, and
 * adds a bitmap copy only when asked to. rotate updates the angle and bounds only while a bitmap
 * is present.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

final class ImageSprite extends AbstractSprite
{
    private static final Paint antialiasPaint = new Paint()
    {
        {
            setAntiAlias(true);
            setDither(true);
            setFilterBitmap(true);
        }
    };
    
    /**
     * Bitmap.
     */
    public Bitmap bitmap;
    
    /**
     * Dimensions.
     */
    public Point dimensions;
    
    /**
     * Path.
     */
    public String filePath;
    
    /**
     * Position.
     */
    public PointF position;
    
    private int style;

    @Override
    public synchronized void draw(Canvas canvas, RectF clipRegion)
    {
        if (bitmap != null && !bitmap.isRecycled())
        {
            // The mesh is rebuilt from the current points on every draw, so moves and rotations
            // made through the points show at once.
            meshVertices = pointsToFloats(points);
            canvas.drawBitmapMesh(bitmap, 1, 1, meshVertices, 0, null, 0, antialiasPaint);
        }
    }
    
    @Override
    public void dispose()
    {
        BitmapRecycler.recycle(bitmap);
        bitmap = null;
    }
    
    public void rotate(int offset)
    {
        if (bitmap != null)
        {
            // Only runs when a bitmap is set, so calling init before a bitmap is assigned sets no
            // angle and computes no bounds; setBitmap does that later through rotate(0).
            this.angle = (this.angle + offset) % 360;
            this.state = offset;
            
            computeBounds();
        }
    }
    
    public void init(float x, float y, int width, int height, int st)
    {
        position = new PointF(x, y);
        dimensions = new Point(width, height);
        // The corner points come from the top-left position plus width and height. init(10, 20,
        // 100, 50, s) gives the rectangle (10,20)-(110,70).
        points = rectToPoints(new RectF(x, y, x + width, y + height));
        meshVertices = pointsToFloats(points);
        
        setStyle(st);
        rotate(0);
    }
    
    public void setBitmap(Bitmap bmp)
    {
        if (bmp != null)
        {
            // The sprite owns its bitmap: the previous one is recycled before it is replaced.
            BitmapRecycler.recycle(bitmap);
            bitmap = bmp;
            rotate(0);
        }
    }
    
    public void setBitmapCopy(Bitmap bmp)
    {
        if (bmp != null)
        {
            BitmapRecycler.recycle(bitmap);
            // Bitmaps of another config are redrawn into a new ARGB_8888 bitmap and the source is
            // recycled. An ARGB_8888 bitmap is kept as it is, so the caller gives up the passed
            // bitmap in either case.
            if (bmp.getConfig() != Bitmap.Config.ARGB_8888)
            {
                Canvas canvas = new Canvas();
                bitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
                canvas.setBitmap(bitmap);
                canvas.drawBitmap(bmp, 0, 0, new Paint());
                BitmapRecycler.recycle(bmp);
            }
            else
            {
                bitmap = bmp;
            }
            
            rotate(0);
        }
    }
    
    public Bitmap copyBitmap() throws OutOfMemoryError
    {
        if (bitmap == null)
        {
            return null;
        }
        
        Bitmap newBitmap = null;
        
        try
        {
            Canvas canvas = new Canvas();
            
            // A new ARGB_8888 bitmap of the same size is drawn from the current one, so the caller
            // gets a separate bitmap to use or recycle.
            newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            canvas.setBitmap(newBitmap);
            canvas.drawBitmap(bitmap, 0, 0, new Paint());
        }
        catch (OutOfMemoryError e)
        {
            throw e;
        }
        
        return newBitmap;
    }
    
    /**
     * Converts this sprite to an ImageInfo.
     * <p>
     * 
     * @param beWritten
     * @return imageInfo
     * @throws OutOfMemoryError
     */
    ImageInfo toImageInfo(boolean beWritten) throws OutOfMemoryError
    {
        RectF rect = computeRect();
        Bitmap bitmapCopy = null;
        
        // The bitmap is copied only when the info is to be written; otherwise the ImageInfo
        // carries a null bitmap.
        if(beWritten)
        {
            try
            {
                bitmapCopy = copyBitmap();
            }
            catch(OutOfMemoryError e)
            {
                throw e;
            }
        }
        
        ImageInfo imageInfo = new ImageInfo(bitmapCopy, rect, (float)this.angle);    
        imageInfo.setID(this.mObjectID);
        imageInfo.setStyle(this.style);
        
        return imageInfo;
    }
    
    int getStyle()
    {
        return this.style;
    }
    
    void setStyle(int st)
    {
        // Only styles 2 and 3 are kept; any other value, for example 5, becomes 2.
        if(st == 2 || st == 3)
        {
            this.style = st;
        }
        else
        {
            this.style = 2;
        }
    }

    /**
     * Override function to get ObjectInfo.
     * <p>
     * 
     * @param beWritten
     * @throws OutOfMemoryError
     */
    @Override
    public ObjectInfo getObjectInfo(boolean beWritten) throws OutOfMemoryError
    {
        return toImageInfo(beWritten);
    }

    @Override
    public synchronized Bitmap createOffscreen(Rect region, Bitmap result, boolean decode) throws OutOfMemoryError
    {
        if (result == null)
        {
            result = Bitmap.createBitmap(region.width(), region.height(), Bitmap.Config.ARGB_8888);
        }
        
        Canvas c = new Canvas(result);
        c.save();
        c.translate(-region.left, -region.top);
        
        RectF r = new RectF(region);
        if (decode)
        {
            Bitmap b = copyBitmap();
            if (b != null && !b.isRecycled())
            {
                // In decode mode the bitmap copy is drawn at its own size and without rotation at
                // the region's origin. Otherwise the mesh is drawn at its current geometry.
                c.drawBitmap(b, region.left, region.top, null);
                BitmapRecycler.recycle(b);
            }
        }
        else
        {
            draw(c, r);
        }
        
        c.restore();
        
        return result;
    }
}
