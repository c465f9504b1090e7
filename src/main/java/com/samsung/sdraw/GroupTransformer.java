/*
 * Moves, resizes and rotates a GroupSprite together with every sprite inside it, keeping each
 * sprite's points and meshVertices in agreement. Moves are handed on to the direct children, while
 * resizing and rotation recurse into nested groups and apply one matrix, built once, at every
 * level. moveTo and rotateTo do nothing.
 */
package com.samsung.sdraw;

import android.graphics.Matrix;
import android.graphics.RectF;

class GroupTransformer implements Transformable
{
    private GroupSprite group;
    
    public GroupTransformer(GroupSprite group)
    {
        this.group = group;
    }
    
    @Override
    public void moveBy(PointF by)
    {
        for(int i = 0; i < group.getChildCount(); i++)
        {
            group.getChild(i).moveBy(by);
        }
        
        for(int i = 0; i < 4; i++)
        {
            // The group's own corners are shifted directly, and the mesh vertices are rebuilt from
            // them.
            group.points[i].offset(by.x, by.y);
        }
        group.meshVertices = GeometryUtil.toFloatArray(group.points);   
    }

    @Override
    public void moveTo(float x, float y)
    {
        
    }

    @Override
    public void resizeTo(RectF to)
    {
        if (to != null)
        {
            // The corner order here (top-left, top-right, bottom-left, bottom-right) must match
            // the group's point order for the comparison below.
            PointF[] pts =
            {
                    new PointF(to.left, to.top),
                    new PointF(to.right, to.top),
                    new PointF(to.left, to.bottom),
                    new PointF(to.right, to.bottom)
            };
            
            PointF[] container = this.group.getPoints();
            boolean needMove = true;
            
            for (int i = 0; i < 4; i++)
            {
                // If any corner is unchanged, that corner acts as the resize anchor and no
                // translation is done first. Otherwise the group is first moved so its top-left
                // corner meets the new one.
                if (GeometryUtil.isSamePoint(container[i], pts[i]))
                {
                    needMove = false;
                    break;
                }
            }
            
            if (needMove)
            {
                this.moveBy(new PointF(pts[0].x - container[0].x, pts[0].y - container[0].y));
            }
            
            resizeTo(pts);
        }
    }
    
    @Override
    public void resizeTo(PointF[] pts)
    {
        PointF[] old = this.group.getPoints();
        PointF origin = GeometryUtil.getResizeOrigin(old, pts);
        
        Matrix matrix = GeometryUtil.getResizeMatrix(this.group.angle, origin, old, pts);
        
        resizeChildren(this.group, origin, matrix, old, pts);
        
        // The group's corners become fresh copies of pts, built through the float array.
        this.group.meshVertices = GeometryUtil.toFloatArray(pts);
        this.group.points = GeometryUtil.toPointArray(this.group.meshVertices);
    }
    
    private void resizeChildren(GroupSprite parent, PointF origin, Matrix matrix, PointF[] old, PointF[] pts)
    {
        if (parent == null || pts == null || matrix == null)
        {
            return;
        }
        
        for (GroupChild child : parent.children)
        {
            // Each child's rotation is taken relative to the top-level group, normalized. The same
            // group angle is used at every nesting depth.
            int angle = GeometryUtil.normalizeAngle(child.sprite.angle - this.group.angle);
            
            PointF[] oldChild = child.sprite.getPoints();
            // The child's relative rotation is undone in its mesh vertices, in place, before the
            // resize matrix is applied. The vertices must therefore match its points.
            Matrix rev = GeometryUtil.getRotationMatrix(oldChild, -angle);
            rev.mapPoints(child.sprite.meshVertices);
            
            matrix.mapPoints(child.sprite.meshVertices);
   
            child.sprite.points = GeometryUtil.toPointArray(child.sprite.meshVertices);
            
            
            // After scaling, the relative rotation is applied again around the new corners, so the
            // child keeps its orientation inside the group.
            Matrix rot = GeometryUtil.getRotationMatrix(child.sprite.points, angle);
            rot.mapPoints(child.sprite.meshVertices);
            
            child.sprite.points = GeometryUtil.toPointArray(child.sprite.meshVertices);
            
            if (child.sprite instanceof GroupSprite)
            {
                PointF[] newChild = child.sprite.getPoints();
                // Grandchildren receive the same matrix. The nested group's own corners have
                // already been transformed above.
                resizeChildren((GroupSprite) child.sprite, origin, matrix, oldChild, newChild);
            }
        }
    }

    @Override
    public void rotateBy(float by)
    {
        // The angle is rounded to whole degrees, and one matrix built around the top group's
        // corners is used throughout, so every sprite turns about the same pivot.
        Matrix matrix = GeometryUtil.getRotationMatrix(group.points, Math.round(by)); 
        rotateGroup(group, Math.round(by), matrix);
    }
    
    public void rotateGroup(GroupSprite grp, float by, Matrix m)
    {
        // Java's % keeps the sign: 350 + 20 gives 10, while -30 stays -30.
        grp.angle = (grp.angle + (int) by) % 360;
        for (GroupChild c : grp.children)
        {
            if (c.sprite instanceof GroupSprite)
            {
                rotateGroup((GroupSprite) c.sprite, by, m);
            }
            else
            {
                m.mapPoints(c.sprite.meshVertices);
                c.sprite.points = GeometryUtil.toPointArray(c.sprite.meshVertices);

                c.sprite.angle = (c.sprite.angle + (int) by) % 360;

            }
        }

        // Group corners are rotated through a mesh array rebuilt from the points, so stale mesh
        // vertices on a group do not affect the result.
        grp.meshVertices = GeometryUtil.toFloatArray(grp.points);
        m.mapPoints(grp.meshVertices);
        grp.points = GeometryUtil.toPointArray(grp.meshVertices);
    }

    @Override
    public void rotateTo(float angle)
    {
        
    }

}
