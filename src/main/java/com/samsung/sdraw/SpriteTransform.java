/*
 * Applies moves, resizes and rotations to a sprite by rewriting its four corner points and
 * rebuilding its meshVertices array from them. For a TextSprite it also moves the text position
 * with the first corner or by the same offset. The move and resize methods derive meshVertices
 * from points. The rotations work the other way, mapping meshVertices through a rotation matrix
 * and deriving points from the result.
 */
package com.samsung.sdraw;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * A SpriteTransform changes the internal state of the sprite.
 */
class SpriteTransform implements Transformable {
	protected AbstractSprite sprite;

	public SpriteTransform(AbstractSprite target) {
		sprite = target;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.samsung.sdraw.Transformable#moveBy(com.samsung.sdraw.PointF)
	 */
	@Override
	public void moveBy(PointF delta) {
		// Only the first four corner points are shifted, so points must hold at least four
		// entries.
		for (int i = 0; i < 4; ++i) {
			sprite.points[i].offset(delta.x, delta.y);
		}
		sprite.meshVertices = GeometryUtil.toFloatArray(sprite.points);
		if (sprite instanceof TextSprite) {
			((TextSprite) sprite).position.offset(delta.x, delta.y);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.samsung.sdraw.Transformable#resizeTo(android.graphics.RectF)
	 */
	@Override
	public void resizeTo(RectF size) {
		// Corner order is top-left, top-right, bottom-left, bottom-right.
		PointF[] points = new PointF[] { new PointF(size.left, size.top), new PointF(size.right, size.top),
				new PointF(size.left, size.bottom), new PointF(size.right, size.bottom) };
		sprite.points = points;
		sprite.meshVertices = GeometryUtil.toFloatArray(points);
		if (sprite instanceof TextSprite) {
			((TextSprite) sprite).position.x = size.left;
			((TextSprite) sprite).position.y = size.top;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.samsung.sdraw.Transformable#resizeTo(com.samsung.sdraw.PointF[])
	 */
	@Override
	public void resizeTo(PointF[] points) {
		// The caller's array itself becomes the sprite's points.
		sprite.points = points;
		sprite.meshVertices = GeometryUtil.toFloatArray(points);
		if (sprite instanceof TextSprite) {
			((TextSprite) sprite).position.x = points[0].x;
			((TextSprite) sprite).position.y = points[0].y;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.samsung.sdraw.Transformable#moveTo(float, float)
	 */
	@Override
	public void moveTo(float x, float y) {
		// Moves the sprite so its first corner lands on (x, y); e.g. a first corner at (10, 20)
		// with moveTo(15, 5) shifts every corner by (5, -15).
		float offsetX = x - sprite.points[0].x;
		float offsetY = y - sprite.points[0].y;
		for (int i = 0; i < 4; ++i) {
			sprite.points[i].offset(offsetX, offsetY);
		}
		sprite.meshVertices = GeometryUtil.toFloatArray(sprite.points);
		if (sprite instanceof TextSprite) {
			((TextSprite) sprite).position.offset(offsetX, offsetY);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.samsung.sdraw.Transformable#rotateTo(float)
	 */
	@Override
	public void rotateTo(float angle) {
		// Rotates by the difference between the target angle and the stored angle, both as whole
		// degrees; e.g. a stored 30 and a target of 90.6 rotate by 60.
		Matrix m = GeometryUtil.getRotateMatrix(sprite.points, (int) angle - sprite.angle);
		if (sprite.meshVertices == null) {
			sprite.meshVertices = GeometryUtil.toFloatArray(sprite.points);
		}
		m.mapPoints(sprite.meshVertices);
		sprite.points = GeometryUtil.toPoints(sprite.meshVertices);
		sprite.angle = (int) angle;
		if (sprite instanceof TextSprite) {
			((TextSprite) sprite).position.x = sprite.points[0].x;
			((TextSprite) sprite).position.y = sprite.points[0].y;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.samsung.sdraw.Transformable#rotateBy(float)
	 */
	@Override
	public void rotateBy(float angle) {
		// The remainder keeps the sign, so 350 + 20 gives 10 while -10 stays -10.
		sprite.angle = (sprite.angle + (int) angle) % 360;
		Matrix m = GeometryUtil.getRotateMatrix(sprite.points, (int) angle);
		m.mapPoints(sprite.meshVertices);
		sprite.points = GeometryUtil.toPoints(sprite.meshVertices);
		if (sprite instanceof TextSprite) {
			((TextSprite) sprite).position.x = sprite.points[0].x;
			((TextSprite) sprite).position.y = sprite.points[0].y;
		}
	}
}
