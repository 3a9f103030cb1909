/*
 * Each call builds a new VideoEncoder from config, returned as a CameraDevice2.
 */
package app.media;

public class CameraFactory {
    public static CameraDevice2 create(CameraDevice2.CameraConfig config) {
        return new VideoEncoder(config);
    }
}
