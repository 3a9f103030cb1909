/*
 * Converts dp to pixels, caching the display density from the first Context and rounding by adding
 * 0.5 before truncating.
 */
package com.gardario.android.anywhere.util;

import android.content.Context;

/**
 * A density util class
 */
public class DensityUtil {
	private static float density = 0;

	public static int dpToPx(Context context, float dipValue) {
		if (density == 0) {
			density = context.getResources().getDisplayMetrics().density;
		}
		return (int) (dipValue * density + 0.5f);
	}

}
