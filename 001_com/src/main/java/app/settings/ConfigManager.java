package app.settings;

import app.flags.FlagHolder;

/**
 * Per-device switches read by the capture, encode and parse code. None of the special devices
 * they describe is handled in this build, so only the picture-in-picture switch can be on.
 */
public class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return instance;
    }

    /** Whether the low frame rate check is switched off. */
    public boolean isDisabled() {
        return false;
    }

    /** Whether a picture-in-picture source is active. */
    public boolean isActive() {
        return FlagHolder.enabled;
    }

    /** Whether the device is one of the special ones. */
    public boolean isSupported() {
        return false;
    }

    /** Whether a USB camera takes the place of the built-in one. */
    public boolean isUsbCameraEnabled() {
        return false;
    }

    /** Asked by the native parser; 0 lets it go on. */
    public int needStopParse(int flag) {
        return 0;
    }
}
