/*
 * An ImageView that sizes itself to keep its drawable's intrinsic aspect ratio, letting width,
 * height or both drive the size. The constructor reads the styled attributes once into final
 * fields. onMeasure takes the content size offered by the specs (spec size minus padding), may
 * shrink it to a fraction of a chosen ancestor's size, then passes EXACTLY specs for the computed
 * dimensions to ImageView.onMeasure.
 */
package com.mivorio.dev794332.app1043106;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean widthDriven;
	private final boolean heightDriven;
	private final int parentId;
	/**
	 * Fraction of the ancestor's width used as a cap, default 1.0. Example: 0.5 with an ancestor
	 * 600 px wide caps content width at 300 minus padding.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectFlags is a bit set: 1 lets width drive, 2 lets height drive, and 3 sets both. With
		// 0, measuring is left to ImageView.
		widthDriven = (arr.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
		heightDriven = (arr.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
		// View.NO_ID means no ancestor cap.
		parentId = arr.getResourceId(R.styleable.AspectRatioImageView_maxSizeParent, View.NO_ID);
		widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		arr.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int wPad = getPaddingLeft()+getPaddingRight();
		int hPad = getPaddingTop()+getPaddingBottom();

		// Content-box sizes as doubles; the cap below may shrink them, and the branches scale from
		// them.
		double lWidth = MeasureSpec.getSize(widthMeasureSpec) - wPad;
		double lHeight = MeasureSpec.getSize(heightMeasureSpec) - hPad;

		// Limit to max size of parents
		if (!(parentId == View.NO_ID) && !(widthRatio == 1 && heightRatio == 1)) {
			ViewParent vp = getParent();
			while (vp instanceof View) {
				if (((View)vp).getId() == parentId) {
					ViewGroup.LayoutParams layout = ((View)vp).getLayoutParams();
					if (layout != null) {
						double pMaxWidth = 0;
						// Only a fixed positive layout width is used directly; MATCH_PARENT,
						// WRAP_CONTENT and 0 fall back to the ancestor's last measured width.
						if (layout.width > 0)
							pMaxWidth = layout.width * widthRatio - wPad;
						else
							pMaxWidth = ((View)vp).getMeasuredWidth() * widthRatio - wPad;
						double pMaxHeight = 0;
						if (layout.height > 0)
							pMaxHeight = layout.height * heightRatio - hPad;
						else
							pMaxHeight = ((View)vp).getMeasuredHeight() * heightRatio - hPad;
						// A cap of 0 or less, such as one from an ancestor not yet measured, is
						// ignored, and a cap only ever shrinks the size.
						if (pMaxWidth > 0 && lWidth > pMaxWidth)
							lWidth = pMaxWidth;
						if (pMaxHeight > 0 && lHeight > pMaxHeight)
							lHeight = pMaxHeight;
					}
					break;
				}
				vp = vp.getParent();
			}
		}
		
		Drawable d = getDrawable();
		
		// Without a drawable there is no ratio, so plain ImageView measuring applies.
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		if (widthDriven && heightDriven) {
			// Calculate maximum bounds that maintain the aspect ratio
			double w = d.getIntrinsicWidth();
			double h = d.getIntrinsicHeight();
			
			// Drawables with no intrinsic size report -1, so they get default measuring.
			if (w <= 0 || h <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			// The smaller scale makes the image fit inside both limits. Example: a 200x100
			// drawable in a 300x300 box gives wr 1.5, hr 3 and scale 1.5, so content is 300x150.
			double wr = Math.abs(lWidth / w);
			double hr = Math.abs(lHeight / h);
			double scale = Math.min(wr, hr);
	
			super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w * scale + 0.5) + wPad, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(h * scale + 0.5) + hPad, MeasureSpec.EXACTLY));
		} else if (widthDriven) {
			// Widths determine height
			double w = d.getIntrinsicWidth();
			if (w <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			double h = d.getIntrinsicHeight();

			double ar = h / w;
			
			// The width spec passes through unchanged, but height follows lWidth, which the
			// ancestor cap may have shrunk. Example: 400x300 drawable, lWidth 200, ar 0.75, giving
			// height 150 plus padding.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(ar * lWidth + 0.5) + hPad, MeasureSpec.EXACTLY));
		} else if (heightDriven) {
			// Height determines width
			double h = d.getIntrinsicHeight();
			if (h <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			double w = d.getIntrinsicWidth();

			double ar = w / h;
			
			// Mirror of the width-driven case: a drawable with intrinsic width 0 yields width 0
			// plus padding.
			super.onMeasure(MeasureSpec.makeMeasureSpec((int)(ar * lHeight + 0.5) + wPad, MeasureSpec.EXACTLY), heightMeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

}
