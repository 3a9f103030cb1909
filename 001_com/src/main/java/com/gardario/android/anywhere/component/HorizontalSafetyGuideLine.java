/*
 * Draws two horizontal 0.5 dp lines in a light grey resource color along the top and bottom edges
 * of a preview rectangle; the sides are not drawn. Until setPreviewRect is called the rectangle is
 * empty, so both lines have zero length at the origin.
 */
package com.gardario.android.anywhere.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.gardario.android.anywhere.R;

import app.util.DensityUtils;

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
        // The width is converted from dp so the line keeps the same physical thickness across
        // screen densities.
        paint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 0.5f));
        paint.setColor(getResources().getColor(R.color.light_grey_2));
        previewRect = new Rect();
    }

    public void setPreviewRect(Rect rect) {
        // Keeps the caller's Rect instance, so later changes to it appear at the next redraw.
        this.previewRect = rect;
        invalidate();
    }

    public void setRectColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawLine(previewRect.left, previewRect.top, previewRect.right, previewRect.top, paint);
        canvas.drawLine(previewRect.left, previewRect.bottom, previewRect.right, previewRect.bottom, paint);
    }
}
