/*
 * A View that draws one focus bitmap with its top-left corner at a fixed point. Type 0 picks the
 * focus drawable and any other type picks focus_h. The position and the image are set only by the
 * four-argument constructor.
 */
package com.gardario.android.anywhere.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.util.LogUtils;

public class DrawFocusRect extends View {
	int focusX;
	int focusY;

	private String logTag = "AcmeDrawFocusRect";

	/**
	 * Assigned only in the four-argument constructor; the XML constructor leaves it null.
	 */
	Bitmap bm = null;

	public DrawFocusRect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DrawFocusRect(Context context, int x, int y, int type) {
		this(context, null);
		focusX = x;
		focusY = y;
		try {
			if (type == 0) {
				bm = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.focus);

			} else {
				bm = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.focus_h);

			}
		} catch (ClassCastException e) {
			LogUtils.debug(logTag, "Get ClassCastException when DrawFocusRect");
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// focusX and focusY are the bitmap's left and top in this view's pixel coordinates, drawn
		// without a Paint.
		canvas.drawBitmap(bm, focusX, focusY, null);
	}
}
