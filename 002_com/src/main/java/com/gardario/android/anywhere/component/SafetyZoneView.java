/*
 * A View that outlines a preview rectangle, with a half-dp stroke in safety red by default. The
 * rectangle starts empty and is replaced through setPreviewRect. setRectColor changes the stroke
 * color. Both setters redraw the view at once.
 */
package com.gardario.android.anywhere.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.util.DensityUtil;

public class SafetyZoneView extends View {
	private Paint paint;
	private Rect previewRect;

	public SafetyZoneView(Context context) {
		this(context, null);
	}

	public SafetyZoneView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SafetyZoneView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaint();
	}

	private void initPaint() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		// The stroke is half a density-independent pixel, converted to pixels for this screen.
		paint.setStrokeWidth(DensityUtil.dpToPx(getContext(), 0.5f));
		paint.setColor(getContext().getResources().getColor(R.color.safety_guideline_red));
		previewRect = new Rect();
	}

	public void setPreviewRect(Rect previewRect) {
		// Keeps the caller's Rect itself, so later edits to it show up at the next redraw.
		this.previewRect = previewRect;
		invalidate();
	}

	public void setRectColor(@ColorInt int color) {
		paint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// STROKE style draws only the outline, with the stroke centered on the rectangle's edges,
		// and leaves the inside clear.
		canvas.drawRect(previewRect, paint);
	}
}
