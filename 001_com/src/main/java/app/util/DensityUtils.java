/*
 * Converts dp to pixels with the display density, read from the first Context passed in and
 * cached.
 */
package app.util;

import android.content.Context;

/***********************************************************************************************************************
 * 根据手机像素缩放的工具类
 **********************************************************************************************************************/
public class DensityUtils
{
	private static float density;

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dpToPx(Context context, float dp)
	{
		if (density == 0)
		{
			density = context.getResources().getDisplayMetrics().density;
		}

		// Adding 0.5 rounds to the nearest pixel: 10 dp at density 2.625 gives 26.75, truncated to
		// 26.
		return (int) (dp * density + 0.5f);
	}
}
