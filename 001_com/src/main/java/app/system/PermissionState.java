package app.system;

/**
 * Process-wide permission flags, and the messages posted on the EventBus when a permission is
 * denied.
 */
public class PermissionState {
    public static boolean permissionRequested = false;
    public static boolean permissionPending = false;

    public enum PermissionMsgType {
        MSG_TYPE_DENY_CAMERA_PERMISSION,
        MSG_TYPE_DENY_RECORD_AUDIO_PERMISSION
    }
}
