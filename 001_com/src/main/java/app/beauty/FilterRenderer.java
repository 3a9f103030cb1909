/*
 * Draws each incoming frame texture into the view's viewport through a SimpleFilter whose matrix
 * fits the frame to the view and flips it for camera and rotation. The filter is built lazily and
 * rebuilt whenever the camera index or display rotation differs from the values cached at the last
 * build. After each draw the frame goes to the FrameListener, which BeautyFilterController uses to
 * pass the texture on for further processing.
 */
package app.beauty;

import android.content.res.Resources;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.view.Surface;

import app.effect.Filter;
import app.effect.SimpleFilter;
import app.listener.ValueListener;
import app.ui.OrientationHelper;
import com.gardario.android.anywhere.component.ChatSettingView;
import app.util.GlUtil;

public class FilterRenderer implements ValueListener<FrameInfo> {
    private int viewWidth;
    private int viewHeight;
    private Resources resources;
    private Filter filter;
    private int cachedType;
    /**
     * -1 never equals a Surface rotation constant, so the first frame always triggers a build.
     */
    private int cachedState = -1;
    private FrameListener listener;

    public interface FrameListener {
        void onFrameProcessed(FrameInfo frame);
    }

    public FilterRenderer(Resources res) {
        this.resources = res;
    }

    public void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }


    public void release() {
        if (filter != null) {
            filter.destroy();
            filter = null;
        }
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    @Override
    public void accept(FrameInfo frame) {
        if (filter == null || (cachedType != ChatSettingView.currentCameraIndex)
                || cachedState != OrientationHelper.displayRotation) {
            // init filter resources
            if (filter != null) {
                filter.destroy();
            }
            filter = new SimpleFilter(resources);
            filter.init();
            filter.setSize(frame.width, frame.height);
            // The matrix is reset to identity before the fit is computed into it, so rebuilds
            // never stack transforms.
            filter.setMatrix(GlUtil.identityMatrixCopy());
            GlUtil.computeFitMatrix(filter.getMatrix(),
                    frame.width,
                    frame.height,
                    viewWidth,
                    viewHeight);
            int camera = ChatSettingView.currentCameraIndex;
            cachedType = camera;
            int rotation = OrientationHelper.displayRotation;
            // Only 270 degrees counts as inverted. For the front camera, rotation 0 gives flags
            // (true, false) and 270 gives (false, true); for the back camera they are (false,
            // false) and (true, true).
            boolean inverted = rotation == Surface.ROTATION_270;
            cachedState = rotation;
            if (camera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                GlUtil.flipMatrix(filter.getMatrix(), !inverted, inverted);
            } else {
                GlUtil.flipMatrix(filter.getMatrix(), inverted, inverted);
            }
        }
        // The viewport is set to the view here because drawFrame left it at the video size.
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        filter.draw(frame.textureId);
        if (listener != null) {
            listener.onFrameProcessed(frame);
        }
    }
}
