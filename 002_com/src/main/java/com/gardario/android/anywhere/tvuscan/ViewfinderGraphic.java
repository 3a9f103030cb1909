/*
 * Draws a scanning viewfinder: a dimmed mask around a central framing rectangle. Inside the frame
 * it draws a pulsing laser line and a hint text, or frameBitmap when that is non-null. The frame
 * is either set by setManualFramingRect or computed once in getFramingRect as 5/8 of the screen
 * within fixed bounds. Both use the screen size captured in the constructor. Each draw advances
 * the laser opacity one step, so the pulse rate follows the redraw rate.
 */
package com.gardario.android.anywhere.tvuscan;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.util.LogUtils;
import com.gardario.android.anywhere.tvuscan.base.GraphicOverlay;

public class ViewfinderGraphic extends GraphicOverlay.Graphic {

	private final Paint paint;
	private final int maskColor;
	private final int resultColor;
	private final int laserColor;
	/**
	 * Opacity steps for the laser, rising to full and falling back over eight draws.
	 */
	private final static int[] laserAlphas = {0, 64, 128, 192, 255, 192, 128, 64};
	private int laserAlphaIndex = 0;
	private Rect framingRect;
	private Point screenSize;
	private Bitmap frameBitmap;
	private float density;

	public ViewfinderGraphic(GraphicOverlay overlay) {
		super(overlay);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Resources resources = ((View) overlay).getResources();
		density = resources.getDisplayMetrics().density;
		maskColor = resources.getColor(R.color.viewfinder_mask);
		resultColor = resources.getColor(R.color.result_view);
		laserColor = resources.getColor(R.color.viewfinder_laser);
		WindowManager wm = (WindowManager) ((View) overlay).getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point screenResolution = new Point();
		display.getSize(screenResolution);
		// Captured once. Every frame calculation uses this size for the life of the instance.
		screenSize = screenResolution;
	}

	private static int clampDimension(final int base, final int min, final int max) {
		// Takes 5/8 of base, then clamps it: 1080 gives 675, while 1920 gives 1200 and is cut to
		// 675 when max is 675.
		final int clampBase = (base * 5) / 8;
		return clampBase < min ? min : (clampBase > max ? max : clampBase);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect frame = getFramingRect();
		if (frame == null) {
			return;
		}
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// 绘制扫描框四边的阴影
		paint.setColor(frameBitmap != null ? resultColor : maskColor);
		// 阴影区域位于扫描框的上，下，左，右四个部分
		canvas.drawRect(0, 0, width, frame.top, paint);
		// The left, right and bottom bands start past frame.right and frame.bottom, so the frame's
		// right column and bottom row stay unmasked along with its inside.
		canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
		canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
		canvas.drawRect(0, frame.bottom + 1, width, height, paint);

		if (frameBitmap != null) {
			// 需要绘制的位图
			paint.setAlpha(0xA0);
			canvas.drawBitmap(frameBitmap, null, frame, paint);
		} else {
			// 绘制扫描线
			paint.setColor(laserColor);
			paint.setAlpha(laserAlphas[laserAlphaIndex]);
			// After index 7 the index wraps back to 0.
			laserAlphaIndex = (laserAlphaIndex + 1) % laserAlphas.length;
			// The laser is a 3-pixel-tall bar through the frame's middle. For top 100 and height
			// 400, middle is 300 and rows 299 to 301 are filled.
			int middle = frame.height() / 2 + frame.top;
			canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);

			paint.setColor(Color.WHITE);
			paint.setTextSize(density * 16.0f);
			paint.setAlpha(0x80);
			paint.setTypeface(Typeface.DEFAULT);
			String lineDocumentClassify = ((View) overlay).getResources().getText(R.string.msg_default_status).toString();
			float lineDocumentClassifyWidth = paint.measureText(lineDocumentClassify);
			// The text is centered horizontally, with its baseline 30 dp below the frame.
			canvas.drawText(lineDocumentClassify, (width - lineDocumentClassifyWidth) / 2, frame.bottom + density * 30.0f, paint);
		}
	}

	public synchronized void setManualFramingRect(int width, int height) {
		// A request larger than the screen is cut down to the screen size.
		int tmpWidth = width > screenSize.x ? screenSize.x : width;
		int tmpHeight = height > screenSize.y ? screenSize.y : height;

		// Integer division means a size one pixel smaller than the screen still gives a margin of
		// 0. For example, width 1079 on a 1080-wide screen gives (1080-1079)/2 = 0.
		int marginHorizontal = (screenSize.x - tmpWidth) / 2;
		int marginVertical = (screenSize.y - tmpHeight) / 2;

		int leftFrame = marginHorizontal + 0;
		int topFrame = marginVertical + 0;
		int rightFrame = marginHorizontal + tmpWidth;
		int bottomFrame = marginVertical + tmpHeight;

		// 无边距时改用屏幕中心的 400x400 区域
		if (marginHorizontal == 0 || marginVertical == 0) {
			leftFrame = screenSize.x / 2 - 200;
			topFrame = screenSize.y / 2 - 200;
			rightFrame = leftFrame + 400;
			bottomFrame = topFrame + 400;
		}

		// Replaces any earlier frame, and getFramingRect returns this one from then on instead of
		// computing its own.
		framingRect = new Rect(leftFrame, topFrame, rightFrame, bottomFrame);
		LogUtils.debug("TargetViewGraphic", "Calculated manual framing rect: " + framingRect);
	}

	public synchronized Rect getFramingRect() {
		// Computed only when no frame is set yet, then cached. On a 1080x1920 screen, width and
		// height are both 675, and the frame is Rect(202, 622, 877, 1297).
		if (this.framingRect == null) {
			if (screenSize == null) {
				return null;
			}
			int width = clampDimension(screenSize.x, 240, 1200);
			int height = clampDimension(screenSize.y, 240, 675);

			int leftOffset = (screenSize.x - width) / 2;
			int topOffset = (screenSize.y - height) / 2;
			framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
			LogUtils.debug("TargetViewGraphic", "Calculated framing rect: " + framingRect);
		}
		return framingRect;
	}
}
