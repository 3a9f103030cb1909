package app.util;

/**
 * Temperatures are shown in degrees Celsius with one decimal.
 */
public class TemperatureUnits {

    public static boolean isIntegerDisplay() {
        return false;
    }

    public static Float convert(int celsius) {
        return (float) celsius;
    }
}
