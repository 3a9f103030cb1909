/*
 * Runs two RenderScript intrinsics on bitmaps: a Gaussian blur and a YUV-to-RGBA conversion. Each
 * method creates its own RenderScript context, binds input and output allocations, runs the
 * script, copies the result into a Bitmap and destroys every allocation, the script and the
 * context before returning.
 */
package app.util;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import com.gardario.android.anywhere.AppConfig;

public class BitmapEffects
{
	public static Bitmap blurBitmap(Bitmap bitmap, float r)
	{
		/**
		 * 高斯模糊BitmapEffects
		 */

		Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
		Bitmap outBitmap = Bitmap.createBitmap(scaleBitmap);

		// 创建RenderScript上下文
		RenderScript renderScript = RenderScript.create(AppConfig.getContext());

		// The blur intrinsic is set up for four 8-bit channels per pixel.
		ScriptIntrinsicBlur yuvToRgbIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

		// scaleBitmap作为输入图片
		Allocation in = Allocation.createFromBitmap(renderScript, scaleBitmap);

		// outBitmap作为输出图片
		Allocation out = Allocation.createFromBitmap(renderScript, outBitmap);

		// 设置模糊半径
		yuvToRgbIntrinsic.setRadius(r);

		// 设置ScriptIntrinsic的输入像素
		yuvToRgbIntrinsic.setInput(in);

		// 运行脚本并填充输出图片
		yuvToRgbIntrinsic.forEach(out);

		// 将结果复制到outBitmap中
		out.copyTo(outBitmap);

		// Destroying releases the native RenderScript resources, so only outBitmap, holding the
		// copied result, outlives the call.
		in.destroy();
		out.destroy();
		yuvToRgbIntrinsic.destroy();
		renderScript.destroy();

		return outBitmap;
	}

	public static Bitmap yuvToBitmap(byte[] data, int w, int h)
	{
		RenderScript renderScript = RenderScript.create(AppConfig.getContext());
		ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
		// The input is a one-dimensional byte buffer sized to the whole YUV array, while the
		// output is a w by h grid of RGBA pixels, so w and h must match the frame that produced
		// data.
		Type.Builder tbIn = new Type.Builder(renderScript, Element.U8(renderScript)).setX(data.length);
		Type.Builder tbOut = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(w).setY(h);

		// data存入input中
		Allocation input = Allocation.createTyped(renderScript, tbIn.create(), Allocation.USAGE_SCRIPT);
		Allocation output = Allocation.createTyped(renderScript, tbOut.create(), Allocation.USAGE_SCRIPT);
		input.copyFrom(data);

		yuvToRgbIntrinsic.setInput(input);
		yuvToRgbIntrinsic.forEach(output);

		// output通过bitmap返回
		Bitmap bitmapOut = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// bitmapOut is ARGB_8888 with the same w and h as the output allocation, so copyTo fills
		// it exactly.
		output.copyTo(bitmapOut);

		input.destroy();
		output.destroy();
		yuvToRgbIntrinsic.destroy();
		renderScript.destroy();

		return bitmapOut;
	}

}
