// Stand-in for the Agora RTC 4.x SDK type io.agora.rtc2.video.VideoCanvas, written from the project's callers.
package io.agora.rtc2.video;

import android.view.View;

/** A view that shows the video of one uid. */
public class VideoCanvas {
    public static final int RENDER_MODE_HIDDEN = 1;

    public View view;
    public int renderMode;
    public int uid;
    public int mirrorMode;
    public int sourceType;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
