/*
 * Clips the image to an oval or rectangle inset by half the border width, then strokes that same
 * path on top as the border.
 */
package com.zensarix.social.util.imageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zensarix.social.R;

/**
 * An ImageView drawn as an oval (riv_oval) or a rectangle, with a border of riv_border_width in
 * riv_border_color.
 */
public class RoundedImageView extends ImageView {

	float mBorderWidth;
	int mBorderColor;
	boolean mOval;

	private final Path mClipPath = new Path();
	private final RectF mBounds = new RectF();
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundedImageView(Context zContext, AttributeSet zAttrs) {
		super(zContext, zAttrs);
		TypedArray a = zContext.obtainStyledAttributes(zAttrs, R.styleable.RoundedImageView);
		mBorderWidth = a.getDimension(R.styleable.RoundedImageView_riv_border_width, 0);
		mBorderColor = a.getColor(R.styleable.RoundedImageView_riv_border_color, Color.BLACK);
		mOval = a.getBoolean(R.styleable.RoundedImageView_riv_oval, false);
		a.recycle();
		mBorderPaint.setStyle(Paint.Style.STROKE);
	}

	public void setBorderColor(int zColor) {
		mBorderColor = zColor;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas zCanvas) {
		// The half-width inset keeps the stroke, which is centred on the path, inside the view;
		// e.g. a 4 px border on a 100 px view gives bounds 2 to 98 and a stroke covering 0 to 100.
		float inset = mBorderWidth / 2;
		mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		mClipPath.reset();
		if (mOval) {
			mClipPath.addOval(mBounds, Path.Direction.CW);
		} else {
			mClipPath.addRect(mBounds, Path.Direction.CW);
		}
		// save and restore limit the clip to the image, so the border drawn afterwards is not
		// clipped.
		zCanvas.save();
		zCanvas.clipPath(mClipPath);
		super.onDraw(zCanvas);
		zCanvas.restore();
		if (mBorderWidth > 0) {
			// Colour and width are applied on every draw because setBorderColor only stores the
			// field.
			mBorderPaint.setColor(mBorderColor);
			mBorderPaint.setStrokeWidth(mBorderWidth);
			zCanvas.drawPath(mClipPath, mBorderPaint);
		}
	}
}
