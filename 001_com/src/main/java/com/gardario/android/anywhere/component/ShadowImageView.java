package com.gardario.android.anywhere.component;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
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

/**
 * A highly customizable ImageView for Android that draws shadow around images.
 * <p>Shadow colors, radius, offset, modes can be customized by developer.</p>
 */
@SuppressLint("AppCompatCustomView")
public class ShadowImageView extends ImageView {
    /**
     * Default shadow draw radius: 5px.
     */
    private final float defaultShadowRadius = 5.0f;
    /**
     * Default shadow color, gray.
     * Can be customized in xml with following attribute: sv_shadow_color
     */
    private final int defaultShadowColor = 0xFF444444;
    /**
     * Default type of shadow, not hollow.
     * Can be customized in xml with following attribute: sv_shadow_mode
     * Available values: [0,1,2,3]
     * 0: Normal. Shadow displays in the rectangle around image
     * 1: Solid. Solid inside the image, blurred outside
     * 2: Outer. Shadow displays out of the image
     * 3: Inner. Shadow displays in the image
     */
    private final int defaultBlurMode = 0;
    /**
     * Radius of shadow
     * Can be customized in xml with following attribute: sv_shadow_radius
     */
    private float shadowRadius;
    /**
     * Color of shadow.
     */
    private int shadowColor;
    /**
     * Offset of shadow to the center of the image.
     * Can be customized in xml with following attribute: sv_shadow_offset.
     */
    private float shadowOffset;
    /**
     * Bitmaps of shadow.
     */
    private Bitmap shadowBitmap;
    /**
     * Matrix of shadow Bitmap
     */
    private Matrix shadowMatrix;
    /**
     * Last image matrix.
     */
    private Matrix lastImageMatrix;
    /**
     * X offset counting paddings
     */
    private float offsetX;
    /**
     * Y offset counting paddings
     */
    private float offsetY;
    /**
     * Current View width
     */
    private int viewWidth;
    /**
     * Current View height
     */
    private int viewHeight;
    /**
     * Whether the shadow matrix still needs to be computed
     */
    private boolean needsMatrixUpdate = true;
    /**
     * Blur style of the shadow mask filter.
     */
    private BlurMaskFilter.Blur blurType;
    /**
     * Holder of shadow painting styles.
     */
    private Paint shadowPaint = new Paint();
    /**
     * Scratch array reused by Matrix.getValues on each matrix update.
     */
    private float[] matrixValues = new float[9];

    public ShadowImageView(Context context) {
        this(context, null);
    }

    public ShadowImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ShadowImageView);
        // Initialize Shadow properties
        setmShadowRadius(styledAttributes.getDimension(R.styleable.ShadowImageView_sv_shadow_radius, defaultShadowRadius));
        setmShadowOffset(styledAttributes.getDimension(R.styleable.ShadowImageView_sv_shadow_offset, 3.0f));
        setmShadowColor(styledAttributes.getColor(R.styleable.ShadowImageView_sv_shadow_color, defaultShadowColor));
        setmBlurType(styledAttributes.getInteger(R.styleable.ShadowImageView_sv_shadow_mode, defaultBlurMode));
        styledAttributes.recycle();
        // Self field initializations
        shadowMatrix = new Matrix();
        lastImageMatrix = new Matrix();
        // BlurMaskFilter only takes effect with software rendering, so this view opts out of
        // hardware acceleration.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Set the mask filter
        BlurMaskFilter blurMaskFilter = new BlurMaskFilter(shadowRadius, blurType);
        shadowPaint.setMaskFilter(blurMaskFilter);
        shadowPaint.setColor(shadowColor);
        // Set the offsetX and offsetY
        this.offsetX = this.offsetY = shadowOffset;
        // Padding is offset plus radius, truncated to int, so the shadow fits inside the bounds.
        // With the defaults that is 3 + 5 = 8px on every side.
        int p = (int) (shadowOffset + shadowRadius);
        setPadding(p, p, p, p);
        requestLayout();
    }

    @TargetApi(21)
    private static Bitmap vectorToBitmap(VectorDrawable vectorDrawable) {
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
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
        switch (blurType) {
            case 0:
                this.blurType = BlurMaskFilter.Blur.NORMAL;
                break;
            case 1:
                this.blurType = BlurMaskFilter.Blur.SOLID;
                break;
            case 2:
                this.blurType = BlurMaskFilter.Blur.OUTER;
                break;
            case 3:
                this.blurType = BlurMaskFilter.Blur.INNER;
                break;
            // Values outside 0..3 fall back to SOLID, not to the NORMAL default.
            default:
                this.blurType = BlurMaskFilter.Blur.SOLID;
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
        if (shadowBitmap != null) {
            shadowBitmap.recycle();
            shadowBitmap = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        needsMatrixUpdate = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        Bitmap opaqueBitmap = null;
        // Extract bitmap from drawable
        if (drawable instanceof BitmapDrawable) {
            opaqueBitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof StateListDrawable) {
            StateListDrawable stateListDrawable = (StateListDrawable) drawable;
            // Mutated so reading its state does not touch other drawables that share it. The loop
            // keeps the last BitmapDrawable child, which may not be the state being shown.
            stateListDrawable.mutate();
            Drawable.ConstantState constantState = stateListDrawable.getConstantState();

            if (constantState instanceof DrawableContainer.DrawableContainerState) {
                DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) constantState;
                for (Drawable child : drawableContainerState.getChildren()) {
                    if (child instanceof BitmapDrawable) {
                        opaqueBitmap = ((BitmapDrawable) child).getBitmap();
                    }
                }
            }
        } else if (Build.VERSION.SDK_INT >= 21 && drawable instanceof VectorDrawable) {
            // Creates a new bitmap on every draw.
            opaqueBitmap = vectorToBitmap((VectorDrawable) drawable);
        }
        // Draw shadow
        if (opaqueBitmap != null) {
            // The shadow matrix is computed on the first draw that has a bitmap, and again after a
            // measure or when the image matrix has changed.
            if (needsMatrixUpdate || !getImageMatrix().equals(lastImageMatrix)) {
                float drawableHeight = drawable.getIntrinsicHeight();
                float drawableWidth = drawable.getIntrinsicWidth();
                Matrix imageMatrix = getImageMatrix();
                lastImageMatrix.set(imageMatrix);
                // Obtain the scaled size of image
                imageMatrix.getValues(matrixValues);
                // Only the X scale is read and used for both axes, which assumes uniform scaling.
                // Example: a 100x50 drawable at scale 2 in a 300x200 view leaves 100 px spare each
                // way, so left and top are both 50.
                float scaledX = matrixValues[0];
                float extraHorizontalSpace = viewWidth - drawableWidth * scaledX;
                float extraVerticalSpace = viewHeight - drawableHeight * scaledX;
                float newLeft = Math.round(extraHorizontalSpace * 0.5F);
                float newTop = Math.round(extraVerticalSpace * 0.5F);
                // Set the shadow location
                shadowMatrix.setScale(scaledX, scaledX);
                // The translation is applied after scaling, so the offset is in view pixels.
                // An offset of 3 at scale 2 moves the shadow by 3 px.
                shadowMatrix.postTranslate(newLeft + offsetX, newTop + offsetY);
                // Adjust blurType
                float shadowHeight = opaqueBitmap.getHeight();
                float shadowWidth = opaqueBitmap.getWidth();
                // The factor is the drawable size over the bitmap size. A 200 px bitmap for a
                // 100 px drawable shrinks by 2; equal sizes give 1.
                if (shadowWidth >= drawableWidth) {
                    shadowMatrix.preScale(drawableWidth / shadowWidth, 1);
                } else {
                    shadowMatrix.preScale(drawableWidth / shadowWidth, 1);
                }
                if (shadowHeight >= drawableHeight) {
                    shadowMatrix.preScale(1, drawableHeight / shadowHeight);
                } else {
                    shadowMatrix.preScale(1, drawableHeight / shadowHeight);
                }
                needsMatrixUpdate = false;
            }
            // An alpha-only copy lets the paint's color and blur form the shadow. It is allocated
            // on every draw.
            Bitmap alphaBitmap = opaqueBitmap.extractAlpha();
            // Clears the canvas when there is no background, so the shadow sits beneath the image
            // that super.onDraw draws next.
            if (getBackground() == null) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }
            canvas.drawBitmap(alphaBitmap, shadowMatrix, shadowPaint);
        }
        super.onDraw(canvas);
    }
}
