package com.gardario.android.anywhere.tvuscan.base;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent view over the camera preview that draws one graphic (the scan frame). The camera image
 * is taken to fill the view centred and cropped, as the preview shows it; Graphic.translateX/Y map
 * image coordinates into the view.
 */
public class GraphicOverlay extends View {
    private Graphic graphic;
    private int imageWidth;
    private int imageHeight;
    private float scale = 1f;
    private float offsetX;
    private float offsetY;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract static class Graphic {
        protected final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float translateX(float x) {
            return x * overlay.scale - overlay.offsetX;
        }

        public float translateY(float y) {
            return y * overlay.scale - overlay.offsetY;
        }
    }

    public void setTargetViewGraphic(Graphic graphic) {
        this.graphic = graphic;
        postInvalidate();
    }

    /** Size of the upright camera image shown under this overlay. */
    public void setImageSourceInfo(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        updateTransform();
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTransform();
    }

    private void updateTransform() {
        if (imageWidth <= 0 || imageHeight <= 0 || getWidth() == 0) {
            return;
        }
        scale = Math.max((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
        offsetX = (imageWidth * scale - getWidth()) / 2;
        offsetY = (imageHeight * scale - getHeight()) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (graphic != null) {
            graphic.draw(canvas);
        }
    }
}
