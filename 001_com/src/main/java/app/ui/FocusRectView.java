/*
 * Draws a tap-to-focus marker: a focus icon with an exposure slider icon to its right, all sized
 * from a 60 dp focus box. Scroll distances fed to onScroll move the slider along the view's
 * height. Each move maps the slider position to a percentage and an exposure index, which is
 * pushed to the camera controller. moveTo places the view at a new point and recenters the slider;
 * while dragging, onDraw adds guide lines above and below the slider.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.VectorDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.gardario.android.anywhere.R;

import app.camera.CameraController2;
import app.util.DensityUtils;
import app.util.LogUtil;

public class FocusRectView extends View {
    private Bitmap focusBitmap;
    private Bitmap exposureBitmap;

    private Rect focusRect;
    private Rect sliderRect;
    private Paint paint;

    private int sliderX, sliderY;
    private int sliderMargin, sliderSize, progressRange;
    private int lineGap, totalWidth, totalHeight, focusRectSize;

    /**
     * 0 puts the slider's top at the view's top, 1 puts its bottom at the view's bottom, and 0.5
     * centers it.
     */
    private float progress = 0.5f;

    /**
     * 布局旋转角度
     */
    private int rotation = 0;

    private boolean dragging = false;

    private String logTag = "TVUDrawFocusRect";

    public FocusRectView(Context context) {
        this(context, 0, 0);
    }

    public FocusRectView(Context context, int x, int y) {
        super(context, null);
        initPaint();

        // 滑动杆和焦点的间隙
        sliderMargin = DensityUtils.dpToPx(context, 3.0f);

        // 小线段之间的空隙
        lineGap = DensityUtils.dpToPx(context, 2f);

        // 焦点矩形的宽高
        focusRectSize = DensityUtils.dpToPx(context, 60f);

        // 焦点矩形图标
        focusBitmap = toBitmap((VectorDrawable) getResources().getDrawable(R.drawable.ic_focus, null));

        // 曝光值调整
        exposureBitmap = toBitmap((VectorDrawable) getResources().getDrawable(R.drawable.ic_exposure_control_yellow_svg, null));

        // 曝光调节杆高度，取焦点矩形四分之三
        int exposureHeight = focusRectSize * 3 / 4;

        // 最终调节滑块的矩形在各个方向的拖动范围
        progressRange = exposureHeight;

        // 滑动杆尺寸，取焦点矩形四分之一
        sliderSize = focusRectSize / 4;

        // 整体视图的宽度
        totalWidth = focusRectSize + sliderSize + sliderMargin;

        // 整体视图的高度
        totalHeight = progressRange * 2 + sliderSize;

        // 在中点的焦点矩形，使用图标进行渲染
        focusRect = new Rect(
                0,
                (totalHeight - focusRectSize) >> 1,
                focusRectSize,
                (totalHeight + focusRectSize) >> 1
        );

        // 调节滑动杆，在中点处右边
        sliderX = focusRect.right + sliderMargin;
        // With a 60 px focus box the slider is 15, the range 45 and the height 105; the focus rect
        // spans rows 22 to 82 with center 52, so sliderY is 45, the same top updateProgress gives
        // for 0.5.
        sliderY = focusRect.centerY() - (sliderSize >> 1);
        sliderRect = new Rect(
                sliderX, sliderY,
                sliderX + sliderSize, sliderY + sliderSize
        );

        setX(x);
        setY(y);
        // The pivot sits on the focus box center, so any rotation or scaling of the view turns
        // around the focus box.
        setPivotX(focusRect.centerX());
        setPivotY(focusRect.centerY());
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xfff8d74a);
        paint.setStrokeWidth(3);
    }

    /**
     * Rasterizes the vector at its intrinsic size; onDraw later scales the bitmap into its target
     * rect.
     */
    private Bitmap toBitmap(VectorDrawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * rotation chooses which scroll axis and sign move the slider; the default (0) uses -dy.
     */
    private void adjustProgress(float dx, float dy) {
        float delta;

        switch (rotation) {
            case 90:
                delta = dx;
                break;
            case 180:
                delta = dy;
                break;
            case 270:
                delta = -dx;
                break;
            default:
                delta = -dy;
        }

        // Large steps are damped: a delta of 20 becomes 4, so progress changes by 0.004, while 10
        // stays 10 and changes it by 0.01.
        if (Math.abs(delta) > 15) delta /= 5;

        float value = progress + delta / 1000;

        if (value < 0) {
            value = 0;
        } else if (value > 1) {
            value = 1;
        }
        updateProgress(value);
    }

    private void updateProgress(float value) {
        // With a range of 45, value 1 gives top 90 and bottom 105, the full view height; value 0
        // gives top 0.
        int newVal = (int) (progressRange * 2 * value);
        int rectH = sliderRect.height();
        sliderRect.top = newVal;
        sliderRect.bottom = newVal + rectH;
        progress = value;

        invalidate();

        // The percent is inverted and truncated: value 0 gives 100, value 1 gives 0, and 0.333
        // gives 66. Each call sends a new exposure index to the camera.
        int newExposure = computeExposure((int) (100 - value * 100));
        CameraController2.getInstance().setExposureIndex(newExposure);
        LogUtil.logInfo(logTag, "doProgressChanged: current exposure = " + newExposure);
    }

    private final int minValue = 0, midValue = 50, maxValue = 100;

    /**
     * 0 maps to the camera minimum and 100 to its maximum; in between, (percent - 50) / 50 scales
     * maxExposure, so 75 gives half of it and 25 gives minus half.
     */
    private int computeExposure(int exposurePercent) {
        int minExposure = CameraController2.getInstance().getMinExposure();
        int maxExposure = CameraController2.getInstance().getMaxExposure();

        int newExposure;
        if (exposurePercent == minValue) {
            newExposure = minExposure;
        } else if (exposurePercent == maxValue) {
            newExposure = maxExposure;
        } else {
            newExposure = (int) ((exposurePercent - midValue) / (midValue - 0f) * maxExposure);
        }
        return newExposure;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The fixed size ignores the parent's measure specs.
        setMeasuredDimension(totalWidth, totalHeight);
    }

    @SuppressWarnings("unused")
    public int getFocusRectSize() {
        return focusRectSize;
    }

    public void moveTo(int x, int y) {
        // The subtracted amount is the focus rect's top offset, so the focus box's top-left lands
        // on (x, y); with the example sizes, y = 300 puts the view at 278.
        int focusCy = y - ((totalHeight - focusRect.height()) >> 1);
        setX(x);
        setY(focusCy);
        setAlpha(1f);
        // Recenters the slider and progress without sending a new exposure to the camera.
        sliderRect = new Rect(
                sliderX, sliderY,
                sliderX + sliderSize, sliderY + sliderSize
        );
        progress = 0.5f;

        stopDragging();

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(focusBitmap, null, focusRect, null);
        canvas.drawBitmap(exposureBitmap, null, sliderRect, null);

        if (dragging) {
            // Each line runs from lineGap beyond the slider to half a slider height from the view
            // edge, and is drawn only when that span is not negative.
            if (sliderRect.top - lineGap >= sliderRect.height() >> 1) {
                canvas.drawLine(
                        sliderRect.centerX(), sliderRect.top - lineGap,
                        sliderRect.centerX(), sliderRect.height() >> 1, paint);
            }

            if (sliderRect.bottom + lineGap <= totalHeight - (sliderRect.height() >> 1)) {
                canvas.drawLine(
                        sliderRect.centerX(), sliderRect.bottom + lineGap,
                        sliderRect.centerX(), totalHeight - (sliderRect.height() >> 1), paint);
            }
        }
    }

    /**
     * Takes GestureDetector-style scroll distances; e1 and e2 are not read, and the first scroll
     * enters dragging mode.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                            float distanceX, float distanceY) {
        if (!dragging) startDragging();

        adjustProgress(distanceX, distanceY);

        return true;
    }

    public void startDragging() {
        dragging = true;
        setAlpha(1f);
    }

    public void stopDragging() {
        dragging = false;
    }
}
