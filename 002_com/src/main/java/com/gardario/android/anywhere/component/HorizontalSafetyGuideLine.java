/*
 * A View that draws only the top and bottom edges of a preview rectangle as thin horizontal lines.
 * The rectangle starts empty and is replaced through setPreviewRect. The color starts as light
 * grey and can be changed through setRectColor. Both setters redraw the view at once.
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

public class HorizontalSafetyGuideLine extends View {
	private Paint paint;
	private Rect previewRect;

	public HorizontalSafetyGuideLine(Context context) {
		this(context, null);
	}

	public HorizontalSafetyGuideLine(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HorizontalSafetyGuideLine(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaint();
	}

	private void initPaint() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		// The stroke is half a density-independent pixel, converted to pixels for this screen.
		paint.setStrokeWidth(DensityUtil.dpToPx(getContext(), 0.5f));
		paint.setColor(getResources().getColor(R.color.light_grey_2));
		// An empty Rect, so onDraw has a rectangle to read before setPreviewRect is first called.
		previewRect = new Rect();
	}

	public void setPreviewRect(Rect previewRect) {
		// Keeps the caller's Rect itself, so later edits to it show up at the next redraw.
		this.previewRect = previewRect;
		invalidate();
	}

	public void setRectColor(@ColorInt int color) {
		// Changes only the paint; the rectangle stays as it is.
		paint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 只画两个线，上、下
		// 上
		canvas.drawLine(previewRect.left, previewRect.top, previewRect.right, previewRect.top, paint);
		// 下
		canvas.drawLine(previewRect.left, previewRect.bottom, previewRect.right, previewRect.bottom, paint);
	}
}
