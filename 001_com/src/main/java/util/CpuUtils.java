package util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class CpuUtils {

    /**
     * The highest maximum frequency over all cores, in GHz; 0 if it cannot be read.
     */
    public static float getMaxCpuFreq() {
        long maxKhz = 0;
        File[] cpus = new File("/sys/devices/system/cpu").listFiles((dir, name) -> name.matches("cpu\\d+"));
        if (cpus != null) {
            for (File cpu : cpus) {
                try (BufferedReader reader = new BufferedReader(new FileReader(new File(cpu, "cpufreq/cpuinfo_max_freq")))) {
                    maxKhz = Math.max(maxKhz, Long.parseLong(reader.readLine().trim()));
                } catch (Exception ignored) {
                }
            }
        }
        return maxKhz / 1000000f;
    }
}
