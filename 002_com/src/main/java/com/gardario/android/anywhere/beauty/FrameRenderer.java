/*
 * Draws each FrameData texture to the screen viewport through a DefaultFilter whose matrix fits
 * the frame size to the view size, then notifies a RenderListener. The filter and matrix are
 * rebuilt whenever the camera index in ChatSettingView or the display rotation in
 * OrientationHelper differs from the values last used. For that reason setViewSize must come
 * before the first frame.
 */
package com.gardario.android.anywhere.beauty;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.gardario.android.anywhere.component.ChatSettingView;
import com.gardario.android.anywhere.component.OrientationHelper;
import com.gardario.android.anywhere.callback.ValueCallback;
import com.gardario.android.anywhere.filter.AbstractGlFilter;
import com.gardario.android.anywhere.filter.DefaultFilter;
import com.gardario.android.anywhere.gl.geometry.GlGeometry;

public class FrameRenderer implements ValueCallback<FrameData> {
    private int viewWidth;
    private int viewHeight;
    private int textureUnit = 1;
    private int modeType;
    /**
     * Starts at -1 so it cannot match any rotation value on the first frame.
     */
    private int modeValue = -1;
    private AbstractGlFilter filter;
    private RenderListener listener;
    private Resources resources;

    public FrameRenderer(Resources resources) {
        this.resources = resources;
    }

    public void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public void release() {
        if (this.filter != null) {
            this.filter.onDestroy();
            this.filter = null;
        }
    }

    @Override
    public void accept(FrameData frame) {
        // Rebuild the filter when the display mode or rotation changed.
        if (this.filter == null
                || modeType != ChatSettingView.currentCameraIndex
                || modeValue != OrientationHelper.displayRotation) {
            if (this.filter != null) {
                this.filter.onDestroy();
            }
            this.filter = new DefaultFilter(resources);
            this.filter.onInit();
            this.filter.onSizeChanged(frame.width, frame.height);

            this.filter.setMatrix(GlGeometry.createMatrix());
            GlGeometry.applyGeometry(this.filter.getMatrix(), this.textureUnit, frame.width, frame.height, viewWidth, viewHeight);
            modeType = ChatSettingView.currentCameraIndex;
            // Rotation 3 sets flip, and camera index 1 inverts the first flag: rotation 3 gives
            // flags (false, true) on camera 1 and (true, true) otherwise, while other rotations
            // give (true, false) versus (false, false).
            boolean flip = OrientationHelper.displayRotation == 3;
            modeValue = OrientationHelper.displayRotation;
            if (modeType == 1) {
                GlGeometry.flipGeometry(this.filter.getMatrix(), !flip, flip);
            } else {
                GlGeometry.flipGeometry(this.filter.getMatrix(), flip, flip);
            }
        }
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        filter.onDraw(frame.textureId);
        // The listener runs after the screen draw with the same frame, so BeautyPipeline reads
        // back the texture just shown.
        if (listener != null) {
            listener.onFrameRendered(frame);
        }
    }

    public void setRenderListener(RenderListener listener) {
        this.listener = listener;
    }

    public interface RenderListener {
        void onFrameRendered(FrameData frame);
    }
}
