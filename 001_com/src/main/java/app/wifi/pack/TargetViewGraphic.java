/*
 * Draws the viewfinder for a scanning GraphicOverlay: a rectangle centred on the screen, filled
 * with a semi-transparent bitmap or crossed by a pulsing horizontal laser line. The screen size is
 * captured once in the constructor. getFramingRect builds a default rectangle from it on first use
 * and caches it, while setManualFraming replaces it with one of a requested size. draw fetches the
 * rectangle on every frame and steps the laser brightness, so successive draws make the line
 * pulse.
 */
package app.wifi.pack;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.WindowManager;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.tvuscan.base.GraphicOverlay;

import app.util.LogUtil;

public class TargetViewGraphic extends GraphicOverlay.Graphic {

    /**
     * Alpha ramp from 0 up to 255 and back; draw moves one step per call and wraps after eight.
     */
    private static final int[] laserAlphas = {0, 64, 128, 192, 255, 192, 128, 64};
    private final Paint paint;
    private Bitmap overlayBitmap;
    private final int maskColor;
    private final int resultColor;
    private final int laserColor;

    private Context context;

    private int laserIndex = 0;

    /**
     * Null until getFramingRect or setManualFraming first computes it, then reused by every draw.
     */
    private Rect framingRect;

    private Point displaySize;
    private float density;

    public TargetViewGraphic(GraphicOverlay overlay, Context context) {
        super(overlay);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Resources resources = overlay.getResources();
        density = resources.getDisplayMetrics().density;

        maskColor = resources.getColor(R.color.viewfinder_mask);
        resultColor = resources.getColor(R.color.result_view);
        laserColor = resources.getColor(R.color.viewfinder_laser);
        this.context = context;
        /*Screen size read with the deprecated getDefaultDisplay().getSize()*/
        WindowManager wm = (WindowManager) overlay.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Pixel size at construction; later size changes do not affect the rectangle.
        displaySize = size;
    }

    /**
     * Bounds x to [min, max], e.g. clamp(1350, 240, 1200) gives 1200.
     */
    private static int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect frame = getFramingRect();
        if (frame == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        if (overlayBitmap != null) {
            // 160 of 255 lets the scene show through the overlay bitmap.
            paint.setAlpha(160);
            canvas.drawBitmap(overlayBitmap, null, frame, paint);
        } else {


            paint.setColor(laserColor);
            // setColor also sets alpha from the colour, so setAlpha must come after it to take
            // effect.
            paint.setAlpha(laserAlphas[laserIndex]);
            laserIndex = (laserIndex + 1) % laserAlphas.length;
            int middle = frame.height() / 2 + frame.top;
            // A line about three pixels tall at the frame's vertical centre, e.g. top 100 and
            // height 400 give middle 300 and rows 299 to 302.
            canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);

        }
    }
    /**
     * The requested size is capped at the display size and centred on the screen.
     */
    public synchronized void setManualFraming(int width, int height) {
        if (width > displaySize.x) {
            width = displaySize.x;
        }
        if (height > displaySize.y) {
            height = displaySize.y;
        }
        int leftOffset = (displaySize.x - width) / 2;
        int topOffset = (displaySize.y - height) / 2;
        framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
        // When a side fills the screen, a fixed 400x400 square is used instead, e.g. width 1200 on
        // a 1080x1920 display gives offset 0 and Rect(340, 760, 740, 1160).
        if (leftOffset ==0 || topOffset == 0) {
            leftOffset = (displaySize.x)/2 - 200;
            topOffset = (displaySize.y)/2 - 200;
            framingRect = new Rect(leftOffset, topOffset, leftOffset + 400, topOffset + 400);
        }
        LogUtil.logInfo("TargetViewGraphic","Calculated manual framing rect: " + framingRect);
    }
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            if (displaySize == null) {
                return null;
            }

            // Example for 1080x1920: width 675, height 1200 clamped to 675, offsets 202 and 622,
            // giving Rect(202, 622, 877, 1297).
            int width = clamp((5 * displaySize.x) / 8, 240, 1200);
            int height = clamp((5 * displaySize.y) / 8, 240, 675);
            int leftOffset = (displaySize.x - width) / 2;
            int topOffset = (displaySize.y - height) / 2;
            framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
            LogUtil.logInfo("TargetViewGraphic","Calculated framing rect: " + framingRect);
        }
        return framingRect;
    }

}
