/*
 * Draws a rectangle outline from the view's origin to a given width and height, with an 8 px
 * stroke that is green until a color is set, and records a tally status alongside it. show sets
 * the status, size and color, brings the view to the front and makes it visible. hide clears the
 * status to 0 and removes the view from layout with GONE.
 */
package com.gardario.android.anywhere.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

public final class DrawPreviewRect extends View {
    private Paint paint;
    private int rectWidth;
    private int rectHeight;
    private int tallyStatus = 0;

    public DrawPreviewRect(Context context) {
        super(context);
        initPaint();
    }

    public DrawPreviewRect(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        paint.setColor(Color.GREEN);
    }

    private void setTallyStatus(int status) {
        tallyStatus = status;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centered on the edges, so half of it at x = 0 and y = 0 falls outside the
        // view.
        canvas.drawRect(0, 0, rectWidth, rectHeight, paint);
    }

    /**
     * Does not trigger a redraw by itself; show relies on setRectColor's invalidate to repaint at
     * the new size.
     */
    public void setRectSize(int rectWidth, int rectHeight) {
        this.rectWidth = rectWidth;
        this.rectHeight = rectHeight;
    }

    public void setRectColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void show(int rectWidth, int rectHeight, @ColorInt int rectColor, int tallyStatus) {
        setTallyStatus(tallyStatus);
        setRectSize(rectWidth, rectHeight);
        setRectColor(rectColor);
        bringToFront();
        setVisibility(VISIBLE);
    }

    public void hide() {
        setTallyStatus(0);
        setVisibility(GONE);
    }

    public int getTallyStatus() {
        return tallyStatus;
    }
}
