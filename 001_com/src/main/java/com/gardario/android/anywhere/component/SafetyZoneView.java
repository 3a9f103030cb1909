/*
 * Draws the full outline of a preview rectangle with a 0.5 dp stroke in a red resource color, and
 * redraws whenever the rectangle or color is set. It starts with an empty Rect, so nothing visible
 * is drawn until setPreviewRect supplies bounds.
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
        paint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 0.5f));
        paint.setColor(getContext().getResources().getColor(R.color.safety_guideline_red));
        previewRect = new Rect();
    }

    public void setPreviewRect(Rect rect) {
        // Stores the passed Rect itself rather than a copy, so the caller's later edits show at
        // the next draw.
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
        canvas.drawRect(previewRect, paint);
    }
}
