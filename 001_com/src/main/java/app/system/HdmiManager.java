package app.system;

/**
 * HDMI capture input. When a device supports it, the camera code keeps to the Camera1 API. No
 * HDMI capture source is handled in this build, so isSupported is false.
 */
public class HdmiManager {
    private static final HdmiManager instance = new HdmiManager();

    private HdmiManager() {
    }

    public static HdmiManager getInstance() {
        return instance;
    }

    public boolean isSupported() {
        return false;
    }
}
