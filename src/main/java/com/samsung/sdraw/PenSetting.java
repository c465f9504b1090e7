/*
 * Holds one pen slot for a settings list: a slot number, a selection flag and a 95x85 ARGB_8888
 * preview bitmap around a PenSettings. Most accessors forward straight to that PenSettings. equals
 * compares only the wrapped pens, so two slots with equal pens are equal whatever their numbers,
 * selection or previews.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Color;

class PenSetting
{
    private int number;
    private Bitmap preview = Bitmap.createBitmap(95, 85, Bitmap.Config.ARGB_8888);
    private boolean selected = false;
    
    private PenSettings pen;
    
    public PenSetting()
    {
        pen = new PenSettings();
    }
    
    public PenSetting(int n, PenSettings s)
    {
        // The given PenSettings is stored by reference, so changes made through this object or
        // elsewhere are seen by both.
        pen = s;
        number = n;
    }
    
    @Override
    public String toString()
    {
        // %2x prints a byte as hex padded to two places, so 5 shows as " 5". The Cursive,
        // Sustenance and Dummy labels print modulation entries 0, 2 and 3, and the four Modulation
        // values are entries 5, 4, 6 and 7. getModulation must therefore return at least eight
        // entries.
        return String.format(
                "Number:%d Type:%d Width:%d RGB(%2x,%2x,%2x) Alpha:%2x\nBeautifyId:%d LineFillStyle:%d Cursive:%d Sustenance:%d Dummy:%d Modulation:%d %d %d %d", 
                number,
                pen.getType(),
                pen.getWidth(), 
                Color.red(pen.getColor()), 
                Color.green(pen.getColor()),
                Color.blue(pen.getColor()), 
                pen.getAlpha(),
                pen.beautifyId,
                pen.getLineFillStyle(),
                pen.getModulation()[0],
                pen.getModulation()[2],
                pen.getModulation()[3],
                pen.getModulation()[5],
                pen.getModulation()[4],
                pen.getModulation()[6],
                pen.getModulation()[7]);
    }
    
    public void recycle()
    {
        BitmapRecycler.recycle(preview);
        // After recycling, getPreview returns null.
        preview = null;
    }
    
    public Bitmap getPreview()
    {
        return preview;
    }
    
    public int getNumber()
    {
        return number;
    }
    
    public void setNumber(int n)
    {
        number = n;
    }
    
    public int getWidth()
    {
        return pen.getWidth();
    }
    
    public void setWidth(int w)
    {
        pen.setWidth(w);
    }
    
    public int getAlpha()
    {
        return pen.getAlpha();
    }
    
    public void setAlpha(int a)
    {
        pen.setAlpha(a);
    }
    
    public void setType(int t)
    {
        pen.setType(t);
    }
    
    public int getType()
    {
        return pen.getType();
    }
    
    public void setColor(int c)
    {
        pen.setColor(c);
    }
    
    public int getColor()
    {
        return pen.getColor();
    }
    
    public void setSelected(boolean s)
    {
        selected = s;
    }
    
    public boolean isSelected()
    {
        return selected;
    }
    
    public PenSettings getPen()
    {
        return pen;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        
        // Anything that is not a PenSetting, null included, is unequal.
        return obj instanceof PenSetting ? pen.equals(((PenSetting) obj).getPen()) : false;
    }
    
    public void setModulation(int[] numbers)
    {
        pen.setModulation(numbers);
    }
    
    public int[] getModulation()
    {
        return pen.getModulation();
    }
    
    public void setBeautifyId(int id)
    {
        pen.setBeautifyId(id);
    }
    
    public int getBeautifyId()
    {
        return pen.getBeautifyId();
    }
    
    public void setLineFillStyle(int style)
    {
        pen.setLineFillStyle(style);
    }
    
    public int getLineFillStyle()
    {
        return pen.getLineFillStyle();
    }

    public void setCursive(int s)
    {
        pen.setCursive(s);
    }

    public int getCursive()
    {
        return pen.getCursive();
    }
}
