/*
 * Relative layout whose height is capped at a fixed fraction of its width, taken from the
 * aspectWidth and aspectHeight attributes of the AspectedView styleable. The ratio is set once in
 * the constructor and applied on every measure pass.
 */
package com.samsung.dct.sta.surveys.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.samsung.dct.sta.surveys.R;

public class AspectedRelativeLayout extends RelativeLayout {
	private float mAspectRatio;

	public AspectedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The ratio is height over width, so 0.5 means half as tall as wide. It stays at 0.5 when
		// either attribute is missing or zero.
		mAspectRatio = 0.5f;
		if (attrs != null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.AspectedView);
			int width = a.getInt(R.styleable.AspectedView_aspectWidth, 0);
			int height = a.getInt(R.styleable.AspectedView_aspectHeight, 0);			
			if (width != 0 && height != 0)
			{
				// For example, aspectWidth 16 and aspectHeight 9 give 9/16 = 0.5625.
				mAspectRatio = (float) height / (float) width;
			}
			a.recycle();
		}
	}

	public AspectedRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectedRelativeLayout(Context context) {
		this(context, null);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else
		{
			int widthAdjust = getPaddingLeft() + getPaddingRight();			
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int wAdj = widthSize - widthAdjust;
			// Width 1000 with 20+20 padding leaves 960, and 960 × 0.5 gives 480. Both sizes are
			// passed as AT_MOST upper bounds, not as exact sizes.
			int hSize = (int) (((float) wAdj) * mAspectRatio);
			int wSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST);
			int hSpec = MeasureSpec.makeMeasureSpec(hSize, MeasureSpec.AT_MOST);
			super.onMeasure(wSpec, hSpec);
		}
	}
}
