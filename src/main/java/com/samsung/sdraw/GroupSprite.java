/*
 * Combines several sprites into one sprite whose four corner points bound all of them. Each member
 * is wrapped in a GroupChild. Drawing, disposal and export are handed on to each child in list
 * order. updateBounds measures each child with its own rotation undone and takes the union as
 * corners 0 top-left, 1 top-right, 2 bottom-left and 3 bottom-right. The has... methods search
 * nested groups depth-first.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class GroupSprite extends AbstractSprite
{
    protected LinkedList<GroupChild> children = new LinkedList<GroupChild>();
    
    public GroupSprite(List<AbstractSprite> members)
    {
        // With an empty member list the four corners stay null and no mesh vertices are set.
        this.points = new PointF[4];
        if (members.size() > 0)
        {
            Iterator<AbstractSprite> it = members.iterator();
            
            while (it.hasNext())
            {
                AbstractSprite m = it.next();
                GroupChild c = new GroupChild(m);
                children.add(c);
            }
            
            updateBounds();
            meshVertices = pointsToFloats(points);
        }
    }
    
    public void setChildAngle(int index, int angle)
    {
        // Indices outside the child list are ignored.
        if(index < children.size() && index >= 0)
        {
            children.get(index).setAngle(angle);
        }
    }
    
    /**
     * Draws every child sprite.
     * 
     * @throws OutOfMemoryError
     * */
    @Override
    public void draw(Canvas canvas, RectF region) throws OutOfMemoryError
    {
        for (GroupChild child : children)
        {
            child.sprite.draw(canvas, region);
        }
    }
    
    /**
     * Disposes every child sprite.
     * */
    @Override
    public void dispose()
    {
        for (GroupChild child : children)
        {
            child.sprite.dispose();
        }
    }
    
    /**
     * Returns a GroupInfo holding the info of every child.
     * 
     * @param beWritten
     * @throws OutOfMemoryError
     * */
    @Override
    public ObjectInfo getObjectInfo(boolean beWritten) throws OutOfMemoryError
    {
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.setID(mObjectID);
        groupInfo.setAngle(angle);
        
        // The quad is rotated back by the group's angle, so the stored rectangle is axis-aligned
        // and the angle is stored apart from it.
        Matrix rev = GeometryUtil.getRotationMatrix(points, -angle);
        float[] pts = GeometryUtil.toFloatArray(points);
        rev.mapPoints(pts);
        groupInfo.setRect(GeometryUtil.toRect(GeometryUtil.toPointArray(pts)));
        
        for (GroupChild child : children)
        {
            // Each child exports itself, so nested groups become nested GroupInfo entries.
            groupInfo.add(child.sprite.getObjectInfo(beWritten));
        }
        return groupInfo;
    }
    
    @Override
    public Bitmap createOffscreen(Rect region, Bitmap result, boolean decode)
    {
        return null;
    }
    
    public AbstractSprite getChild(int child)
    {
        return children.get(child).sprite;
    }
    
    public int getChildCount()
    {
        return children.size();
    }
    
    protected void updateBounds()
    {
        PointF lb = null;
        PointF ub = null;
        
        Iterator<GroupChild> it = children.iterator();
        while (it.hasNext())
        {
            GroupChild child = it.next();
            
            // The child's corners are rotated by the negative of its normalized angle, so every
            // child is measured unrotated.
            Matrix m = GeometryUtil.getRotationMatrix(child.sprite.getPoints(), -GeometryUtil.normalizeAngle(child.sprite.angle));
            if (child.sprite.meshVertices == null)
            {
                // A child that was never drawn may have no mesh vertices yet; they are built from
                // its points.
                child.sprite.meshVertices = GeometryUtil.toFloatArray(child.sprite.points);
            }
            float dst[] = new float[child.sprite.meshVertices.length];
            m.mapPoints(dst, child.sprite.meshVertices);
            PointF[] pts = GeometryUtil.toPointArray(dst);
            
            if (lb == null)
            {
                lb = new PointF(pts[0]);
            }
            
            // The union takes the minimum and maximum of x and y. Children (0,0)-(10,10) and
            // (5,5)-(20,30) give corners (0,0), (20,0), (0,30) and (20,30).
            lb.x = Math.min(lb.x, minX(pts));
            lb.y = Math.min(lb.y, minY(pts));
            
            if (ub == null)
            {
                ub = new PointF(pts[3]);
            }
            
            ub.x = Math.max(ub.x, maxX(pts));
            ub.y = Math.max(ub.y, maxY(pts));
        }
        
        // lb and ub stay null only when there are no children, and then the corners are left
        // unchanged.
        if (lb != null && ub != null)
        {
            setPoint(0, lb);
            setPoint(1, new PointF(ub.x, lb.y));
            setPoint(2, new PointF(lb.x, ub.y));
            setPoint(3, ub);
        }
        
        super.computeBounds();
    }
    
    private float minX(PointF[] pts)
    {
        float min = pts[0].x;
        // Only the first four points, the quad corners, are examined.
        for (int i = 1; i < 4; i++)
        {
            min = Math.min(min, pts[i].x);
        }
        
        return min;
    }
    
    private float minY(PointF[] pts)
    {
        float min = pts[0].y;
        for (int i = 1; i < 4; i++)
        {
            min = Math.min(min, pts[i].y);
        }
        
        return min;
    }
    
    private float maxX(PointF[] pts)
    {
        float max = pts[0].x;
        for (int i = 1; i < 4; i++)
        {
            max = Math.max(max, pts[i].x);
        }
        
        return max;
    }
    
    private float maxY(PointF[] pts)
    {
        float max = pts[0].y;
        for (int i = 1; i < 4; i++)
        {
            max = Math.max(max, pts[i].y);
        }
        
        return max;
    }
    
    public boolean hasFillSprite()
    {
        boolean result = false;
        for (GroupChild child : children)
        {
            // Nested groups are searched recursively, and the search stops at the first hit.
            if (child.sprite instanceof FillColorSprite)
            {
                result = true;
                break;
            }
            else if (child.sprite instanceof GroupSprite)
            {
                result = ((GroupSprite)child.sprite).hasFillSprite();
                if (result)
                {
                    break;
                }
            }
        }
        return result;
        
    }
    
    public boolean hasTextSprite()
    {
        boolean result = false;
        for (GroupChild child : children)
        {
            if (child.sprite instanceof TextSprite)
            {
                result = true;
                break;
            }
            else if (child.sprite instanceof ImageSprite)
            {
                // An ImageSprite counts as text only when its style is 3.
                result = ((ImageSprite)child.sprite).getStyle() == 3 ? true : false;
                if (result)
                {
                    break;
                }
            }
            else if (child.sprite instanceof GroupSprite)
            {
                result = ((GroupSprite)child.sprite).hasTextSprite();
                if (result)
                {
                    break;
                }
            }
        }
        return result;
        
    }
}
