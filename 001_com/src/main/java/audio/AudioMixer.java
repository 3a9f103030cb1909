/*
 * Mixes two streams of 16-bit PCM samples, or scales one stream by a gain, through a single shared
 * instance. Building that instance stores the platform's native byte order in a static flag and
 * fills a table that maps each volume level to an attenuation factor. mixAudio measures the peak
 * level of the first stream and looks up a factor from that level. It scales the second stream by
 * that factor, sums the samples with clipping and writes them back as bytes. adjustGain instead
 * rewrites a byte array in place, using the gain set through setGain.
 */
package audio;

import app.util.LogUtil;

import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class AudioMixer {
    private float gain = 1.0f;

    /**
     * Scratch samples for adjustGain, reallocated only when the sample count changes between
     * calls, so one array is shared by every call on the singleton.
     */
    private short buffer[];

    /**
     * Set from the native byte order when the instance is built; mixAudio and adjustGain read and
     * write samples in this order.
     */
    public static boolean bigEndian = false;

    private int minVolume = 0;

    private int maxVolume = 60;

    private final Map<Integer, Float> factorMap = new HashMap<>();

    private static class SingletonHolder {
        /**
         * The holder class is initialised on the first call to getInstance, so the mixer and its
         * table are built at that moment.
         */
        private static AudioMixer instance = new AudioMixer();
    }

    private AudioMixer() {
        detectEndian();
        LogUtil.logDebugWithTag("MultiAudioMixApi", "MultiAudioMixApi: isBigEnding = " + bigEndian);
        buildFactorTable();
    }

    public static AudioMixer getInstance() {
        return SingletonHolder.instance;
    }

    private void buildFactorTable() {
        // Keys run from 0 to 60 inclusive. Volume 10 gives 1 - 0.15 = 0.85.
        for (int volume = minVolume; volume <= maxVolume; volume++) {
            // Rounds the factor to two decimal places; volume 20 gives 1 - 0.3 = 0.7, stored as
            // 0.70.
            float factor = (1 - ((float) volume * 0.015f));
            float round = (float) Math.round(factor * 100);
            factor = round / 100;
            factorMap.put(volume, factor);
        }
    }

    /**
     * Get factor from the table according to the input db.
     *
     * @param dbInput input db in range[min, max] 0~60
     * @return The factor of multiply.
     */
    private float getAdjustFactor(int dbInput) {
        // Out-of-range levels are clamped to the table bounds, so 75 reads the entry for 60 (0.1)
        // and -5 reads the entry for 0 (1.0).
        int db = dbInput;
        if (dbInput > maxVolume) {
            db = maxVolume;
        } else if (dbInput < minVolume) {
            db = minVolume;
        }

        Float factor = factorMap.get(db);
        LogUtil.logWarn("MultiAudioMixApi",
                "getAdjustFactorByVolume: factor = " + factor + "--input db = " + db);
        // Missing keys fall back to 1.0, which leaves the sample
        // unscaled.
        if (factor == null) {
            LogUtil.logDebugWithTag("MultiAudioMixApi",
                    "getAdjustFactorByVolume: not found default factor = " + factor + "--input " +
                            "db = " + db);
            factor = 1.0f;
        }

        return factor;
    }

    /**
     * Combine two bytes to one short.
     */
    private static short combineBytes(byte high, byte low, boolean isBigEndian) {
        // In big-endian order the first argument is the high byte; otherwise the second argument
        // is shifted up, so the pair 0x34, 0x12 read little-endian gives 0x1234. Masking with 0xFF
        // stops negative bytes from sign-extending into the other half.
        short value = 0x0000;
        if (isBigEndian) {
            value = (short) (value | (short) (high & 0xFF));
            value = (short) (value << 8);
            value = (short) (value | (short) (low & 0xFF));
        } else {
            value = (short) (value | (short) (low & 0xFF));
            value = (short) (value << 8);
            value = (short) (value | (short) (high & 0xFF));
        }
        return value;
    }

    /**
     * Divide one short into two bytes according to the given bytes order.
     */
    public static byte[] splitShort(short value, boolean isBigEndian) {
        // values[0] is the byte stored first: the high byte for big-endian and the low byte
        // otherwise, mirroring combineBytes.
        byte[] values = new byte[2];
        if (isBigEndian) {
            values[1] = (byte) (value & 0xFF);
            values[0] = (byte) ((short) (value >> 8) & 0xFF);
        } else {
            values[0] = (byte) (value & 0xFF);
            values[1] = (byte) ((short) (value >> 8) & 0xFF);
        }
        return values;
    }

    private static void detectEndian() {
        bigEndian = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
    }

    private static short mixSample(byte dataA, byte dataB, byte dataC, byte dataD,
                                   float volume1, float volume2, boolean isBigEnding) {

        // Sums beyond the 16-bit range are clipped to it.
        float mixed = combineBytes(dataA, dataB,
                isBigEnding) * volume1 + combineBytes(dataC, dataD, isBigEnding) * volume2;

        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed));
    }

    private int measureVolume(byte[] a) {
        // Tracks the largest positive sample only, so a silent or all-negative buffer leaves nMax
        // at 0.
        short nMax = 0;
        for (int i = 0; i < a.length; i += 2) {
            // Reads each pair little-endian whatever bigEndian says: the first byte unsigned as
            // the low part, the second signed as the high part; the loop expects an even length.
            short sh = (short) ((a[i] & 0x00ff) + (short) (a[i + 1]) * 256);
            if (nMax < sh) {
                nMax = sh;
            }
        }

        int db = 0;
        if (nMax < 1) {
            LogUtil.logInfo("MultiAudioMixApi", "nMax < 1");
            db = -60;
        } else {
            // Converts the peak to decibels below full scale: nMax 3277 gives log10(0.1) = -1,
            // then 20 * -1 - 0.5 = -20.5, truncated to -20 and shifted to 40 below.
            double x = (nMax + 0.0) / 32767.0;
            double lgx = Math.log10(x);
            db = (int) (20 * lgx - 0.5);
        }
        // Shifts -60..0 dB to 0..60 to match the factor table keys; quieter peaks, down to about
        // -90 dB for nMax 1, become 0.
        if (db >= -60 && db <= 0) {
            db += 60;
        } else {
            db = db > 0 ? 60 : 0;
        }

        return db;
    }

    /**
     * Get audio gain
     *
     * @return audio gain
     */
    public float getGain() {
        return gain;
    }

    /**
     * Set audio gain
     *
     * @param gain audio gain
     */
    public void setGain(float gain) {
        this.gain = gain;
    }

    public byte[] mixAudio(byte[] audioA, byte[] audioB, boolean needAdjust) {
        // Streams of different lengths give null rather than a mixed array.
        if (audioA.length != audioB.length) {
            LogUtil.logDebugWithTag("MultiAudioMixApi", "the two road stream's length is diff");
            return null;
        }

        float factorA = 1;
        // Only the first stream is measured, and its level picks the factor for the second, so a
        // louder first stream makes the second quieter; level 40 gives 0.4. With needAdjust false,
        // both streams are summed at full scale.
        int dbInput = measureVolume(audioA);
        float factorB = 1;
        if (needAdjust) {
            factorB = getAdjustFactor(dbInput);
        }

        // With an odd length the final byte is not mixed, and the last output byte stays 0.
        short[] strMixed = new short[audioA.length / 2];
        byte[] bMixed = new byte[audioA.length];
        // An exception while mixing is only logged; the array is still returned, with samples from
        // the failure onward left at 0.
        try {
            int i;
            for (i = 0; i < audioA.length / 2; i++) {
                strMixed[i] = mixSample(audioA[i * 2], audioA[i * 2 + 1], audioB[i * 2],
                        audioB[i * 2 + 1], factorA, factorB, bigEndian);
            }
            int nIndexPos = 0;
            for (i = 0; i < strMixed.length; i++) {
                int nCurrentPos = i;
                byte[] byteCurrent = splitShort(strMixed[nCurrentPos], bigEndian);
                bMixed[nIndexPos * 2] = byteCurrent[0];
                bMixed[nIndexPos * 2 + 1] = byteCurrent[1];
                nIndexPos++;
            }
        } catch (Exception e) {
            LogUtil.logDebugWithTag("MultiAudioMixApi", "getMixedAudioSource: " + e.getMessage());
        }

        return bMixed;
    }

    /**
     * Adjust audio gain by volume relative to audio data directly
     *
     * @param audio audio that need to be adjusted
     * @param size  audio data size
     */
    public void adjustGain(byte[] audio, int size) {
        // size counts bytes and must be positive and no larger than the array; only the first size
        // bytes are rewritten, and an odd size leaves the last of them unchanged.
        if ((audio.length < size) || (size <= 0)) {
            LogUtil.logDebugWithTag("MultiAudioMixApi", "adjustAudioGain: fail to adjust audio " +
                    "gain, len = " + audio.length + ", size = " + size);
            return;
        }

        short sTemp = 0;
        int bufferSize = size / 2;

        if ((buffer == null) || (buffer.length != bufferSize)) {
            buffer = new short[bufferSize];
        }
        for (int i = 0; i < bufferSize; i++) {
            sTemp = combineBytes(audio[i * 2], audio[i * 2 + 1], bigEndian);
            // Gains that push samples past the 16-bit range wrap through the narrowing to short.
            buffer[i] = (short) (sTemp * getGain());
        }

        for (int i = 0; i < bufferSize; i++) {
            // Each sample is split twice, once per byte, in the same order that combineBytes read
            // it.
            audio[i * 2] = splitShort(buffer[i], bigEndian)[0];
            audio[i * 2 + 1] = splitShort(buffer[i], bigEndian)[1];
        }
    }
}
