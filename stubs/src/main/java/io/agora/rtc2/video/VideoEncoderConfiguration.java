// Stand-in for the Agora RTC 4.x SDK type io.agora.rtc2.video.VideoEncoderConfiguration, written from the project's callers.
package io.agora.rtc2.video;

/** Size, frame rate and bitrate the engine encodes local video with; bitrate 0 lets the engine choose. */
public class VideoEncoderConfiguration {
    public static class VideoDimensions {
        public int width;
        public int height;

        public VideoDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static final VideoDimensions VD_160x120 = new VideoDimensions(160, 120);
    public static final VideoDimensions VD_320x180 = new VideoDimensions(320, 180);
    public static final VideoDimensions VD_320x240 = new VideoDimensions(320, 240);
    public static final VideoDimensions VD_640x360 = new VideoDimensions(640, 360);
    public static final VideoDimensions VD_640x480 = new VideoDimensions(640, 480);
    public static final VideoDimensions VD_1280x720 = new VideoDimensions(1280, 720);

    public enum FRAME_RATE { FRAME_RATE_FPS_1, FRAME_RATE_FPS_7, FRAME_RATE_FPS_10, FRAME_RATE_FPS_15, FRAME_RATE_FPS_24, FRAME_RATE_FPS_30 }

    public enum DEGRADATION_PREFERENCE { MAINTAIN_FRAMERATE }

    public VideoDimensions dimensions = VD_640x360;
    public int frameRate = 15;
    public int bitrate;
    public DEGRADATION_PREFERENCE degradationPrefer;
}
