/*
 * Draws an image view with a blurred, offset shadow beneath the image, shaped from the alpha of
 * its drawable. The constructor reads radius, offset, colour and blur mode from XML, builds the
 * blur paint, and pads the view by offset plus radius to leave room for the shadow. onMeasure
 * records the view size and marks the shadow matrix stale. The next onDraw finds a bitmap for the
 * drawable, rebuilds the matrix once from the image matrix and sizes, then paints the alpha mask
 * with the shadow paint before the normal image drawing.
 */
package com.gardario.android.anywhere.component;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.gardario.android.anywhere.R;

@SuppressLint("AppCompatCustomView")
public class ShadowImageView extends ImageView {

    private float shadowRadius;
    private float shadowOffset;
    private int shadowColor;
    private BlurMaskFilter.Blur blurType;
    private Paint shadowPaint = new Paint();
    private Matrix shadowMatrix = new Matrix();
    private Matrix imageMatrix = new Matrix();
    private int viewWidth;
    private int viewHeight;
    private boolean isNeedReset = true;
    private float baseX;
    private float baseY;
    private float[] matrixValues = new float[9];
    private Bitmap cachedBitmap;

    public ShadowImageView(Context context) {
        this(context, null);
    }

    public ShadowImageView(Context context, @Nullable AttributeSet attrs) {
        this(context,attrs,0);
    }

    public ShadowImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ShadowImageView);

        // The defaults are 5 for the radius, 3 for the offset, colour 0xff444444, and mode 0,
        // which maps to a normal blur.
        setmShadowRadius(typedArray.getDimension(R.styleable.ShadowImageView_sv_shadow_radius,5.0F));
        setmShadowOffset(typedArray.getDimension(R.styleable.ShadowImageView_sv_shadow_offset,3.0F));
        setmShadowColor(typedArray.getColor(R.styleable.ShadowImageView_sv_shadow_color,0xff444444));
        setmBlurType(typedArray.getInteger(R.styleable.ShadowImageView_sv_shadow_mode,0));

        typedArray.recycle();

        // Blur mask filters are not drawn under hardware acceleration, so the view renders in
        // software for the blur to show.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The paint, base offset and padding are derived only here, so calling the setters after
        // construction changes the stored values but not the shadow that is drawn.
        BlurMaskFilter blurMaskFilter = new BlurMaskFilter(shadowRadius,blurType);
        shadowPaint.setMaskFilter(blurMaskFilter);
        shadowPaint.setColor(shadowColor);

        baseX = baseY = shadowOffset;

        // Padding on every side is offset plus radius, truncated, e.g. 3 + 5 gives 8 px, which
        // leaves room around the image for the shifted blur.
        int padding = (int)(shadowOffset + shadowRadius);
        setPadding(padding,padding,padding,padding);
        requestLayout();
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Bitmap vectorToBitmap(VectorDrawable vectorDrawable) {
        // Renders the vector at its intrinsic size into an ARGB bitmap so its alpha can be
        // extracted like any other bitmap; each call creates a new bitmap.
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }
    public float getmShadowOffset() {
        return shadowOffset;
    }

    public void setmShadowOffset(float shadowOffset) {
        this.shadowOffset = shadowOffset;
    }

    public BlurMaskFilter.Blur getmBlurType() {
        return blurType;
    }

    public void setmBlurType(int blurType) {
        // 0 gives NORMAL, 2 gives OUTER and 3 gives INNER, while 1 and any other value fall
        // through to SOLID.
        switch (blurType) {
            case 0:
                this.blurType = BlurMaskFilter.Blur.NORMAL;
                break;
            case 2:
                this.blurType = BlurMaskFilter.Blur.OUTER;
                break;

            case 3:
                this.blurType = BlurMaskFilter.Blur.INNER;
                break;

            default:
                this.blurType = BlurMaskFilter.Blur.SOLID;
                break;
        }
    }

    public int getmShadowColor() {
        return shadowColor;
    }

    public void setmShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    public float getmShadowRadius() {
        return shadowRadius;
    }

    public void setmShadowRadius(float shadowRadius) {
        this.shadowRadius = shadowRadius;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(null != cachedBitmap){
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        // A new size can change the image matrix, so the next draw rebuilds the shadow matrix.
        isNeedReset = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        Bitmap sourceBitmap = null;
        if(drawable instanceof BitmapDrawable){
            sourceBitmap = ((BitmapDrawable) drawable).getBitmap();
        }else if(drawable instanceof StateListDrawable){
            StateListDrawable stateListDrawable = (StateListDrawable) drawable;
            // mutate gives this view its own drawable state, so changes made here do not reach
            // other users of the same resource.
            stateListDrawable.mutate();
            Drawable.ConstantState constantState = stateListDrawable.getConstantState();
            if (constantState instanceof DrawableContainer.DrawableContainerState) {
                DrawableContainer.DrawableContainerState childrenDrawable = (DrawableContainer.DrawableContainerState) constantState;
                // Each BitmapDrawable child overwrites the previous pick, so the last one in the
                // container is used whatever the current state is; instanceof also passes over any
                // null slots.
                for (Drawable child : childrenDrawable.getChildren()) {
                    if (child instanceof BitmapDrawable) {
                        sourceBitmap = ((BitmapDrawable) child).getBitmap();
                    }
                }
            }
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && drawable instanceof VectorDrawable){
            sourceBitmap = vectorToBitmap((VectorDrawable) drawable);
        }
        if(sourceBitmap != null) {
            //阴影矩阵只在每次测量后的首次绘制时计算
            if(isNeedReset){
                float intrinsicHeight = (float) drawable.getIntrinsicHeight();
                float intrinsicWidth = (float) drawable.getIntrinsicWidth();
                //获取imageView的填充方式：
                imageMatrix = getImageMatrix();
                //获取imageMatrix的值:
                imageMatrix.getValues(matrixValues);
                // Only the x scale is read and then used for both axes, which suits scale types
                // that keep the aspect ratio.
                float scaleX = matrixValues[Matrix.MSCALE_X];
                // Offset that centers the scaled drawable in the view:
                float bitmapDrawableWidth = Math.round((viewWidth - intrinsicWidth * scaleX) * 0.5F);
                float bitmapDrawableHeight = Math.round((viewHeight - intrinsicHeight * scaleX) * 0.5F);
                //设置阴影bitmap的缩放和偏移
                shadowMatrix.setScale(scaleX, scaleX);
                // The translation is applied after scaling, so the offset is in view pixels,
                // e.g. offset 3 at scale 2 moves the shadow 3px.
                shadowMatrix.postTranslate(bitmapDrawableWidth + baseX,
                        bitmapDrawableHeight + baseY);
                //添加拉伸不均匀对阴影产生的影响
                float sourceBitmapWidth = sourceBitmap.getWidth();
                float sourceBitmapHeight = sourceBitmap.getHeight();
                // Maps bitmap pixels to intrinsic units, e.g. a bitmap 200 wide over intrinsic 100
                // scales by 0.5 and one 50 wide scales by 2.
                if (sourceBitmapWidth >= intrinsicWidth) {
                    shadowMatrix.preScale(intrinsicWidth / sourceBitmapWidth, 1f);
                } else {
                    shadowMatrix.preScale(intrinsicWidth / sourceBitmapWidth, 1f);
                }
                if (sourceBitmapHeight >= intrinsicHeight) {
                    shadowMatrix.preScale(1f, intrinsicHeight / sourceBitmapHeight);
                } else {
                    shadowMatrix.preScale(1f, intrinsicHeight / sourceBitmapHeight);
                }
                isNeedReset = false;
            }

            // Without a background the canvas is first cleared to transparent, so no earlier
            // content shows around the shadow.
            if (getBackground() == null) {
                canvas.drawColor(0,PorterDuff.Mode.CLEAR);
            }
            // extractAlpha keeps only the alpha channel, so the paint's colour and blur turn the
            // drawable's outline into the shadow; a new mask bitmap is created on every draw.
            Bitmap bitmap = sourceBitmap.extractAlpha();
            canvas.drawBitmap(bitmap,shadowMatrix,shadowPaint);

        }
        // This runs after the shadow so the image lies on top of it; a drawable with no usable
        // bitmap gets no shadow.
        super.onDraw(canvas);
    }
}
