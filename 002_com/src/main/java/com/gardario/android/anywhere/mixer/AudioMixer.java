/*
 * Processes 16-bit PCM byte buffers. Two equal-length streams can be mixed sample by sample,
 * optionally weakening the first stream as the second stream's peak level rises, and one stream
 * can be scaled by a settable volume. A single lazily created instance holds the volume and the
 * output buffers that applyVolume reuses. Sample conversion follows the device's native byte
 * order, detected in the constructor. applyVolume returns that shared array, so its contents are
 * overwritten by the next call.
 */
package com.gardario.android.anywhere.mixer;

import com.gardario.android.anywhere.util.LogUtils;

import java.nio.ByteOrder;

public class AudioMixer {
    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * runs only once, so exactly one instance is created.
     */
    private static class InstanceHolder {
        private static AudioMixer instance = new AudioMixer();
    }

    public static AudioMixer getInstance() {
        return InstanceHolder.instance;
    }

    //当前设定的音量
    private float volume = 1.0f;

    //可以循环使用的字节数组，尽量复用字节数组
    private byte[] scaledBytes;

    //可以循环使用的16位有符号数字，尽量复用16位有符号数字
    private short[] scaledSamples;

    //保存大小字节序
    public static boolean bigEndian = false;

    private AudioMixer() {
        // Must run before any conversion, since every method reads bigEndian.
        detectByteOrder();
        LogUtils.error("MultiAudioMixApi", "MultiAudioMixApi: isBigEnding = " + bigEndian);
    }

    /**
     * Maps the 0–60 level from computePeakDb to a weight for the first stream, lower as the second
     * stream gets louder. A level of 30 gives 0.4, and negative levels match no branch and keep
     * 1.0.
     */
    private float dbToGain(int db){
        LogUtils.error("MultiAudioMixApi", "setMicVolume: db = " + db);
        float factor = 1.0f;
        if (db == 0) {
            factor = 1.0f;
        } else if (db > 0 && db <= 12) {
            factor = 0.7f;
        } else if (db > 12 && db <= 24) {
            factor = 0.5f;
        } else if (db > 24 && db <= 36) {
            factor = 0.4f;
        } else if (db > 36 && db <= 48) {
            factor = 0.3f;
        } else if (db > 48) {
            factor = 0.2f;
        }
        LogUtils.error("MultiAudioMixApi", "setMicVolume: factor = " + factor + "--firstAudioWeight = ");
        return factor;
    }

    /**
    * Convert two bytes to a 16-bit sample in the given byte order.
    */
    private static short bytesToSample(byte b1, byte b2, boolean isBigEnding) {
        short sample = 0x0000;

        if (isBigEnding) {
            // Masking with 0xFF stops sign extension of each byte. In little-endian, b1 0x34 and
            // b2 0x12 give 0x1234.
            sample |= (b1 & 0xFF);
            sample = (short) (sample << 8);
            sample |= (b2 & 0xFF);
        } else {
            sample |= (b2 & 0xFF);
            sample = (short) (sample << 8);
            sample |= (b1 & 0xFF);
        }

        return sample;
    }

    /**
     * Convert one 16-bit sample to two bytes in the given byte order.
     */
    public static byte[] sampleToBytes(short s, boolean isBigEnding) {
        // Inverse of bytesToSample, allocating a fresh two-byte array on each call; 0x1234
        // little-endian gives {0x34, 0x12}.
        byte[] bytes = new byte[2];

        if (isBigEnding == true) {
            bytes[1] = (byte)(s & 0x00FF);
            bytes[0] = (byte)((s >> 8) & 0x00FF);
        } else {
            bytes[0] = (byte)(s & 0x00FF);
            bytes[1] = (byte)((s >> 8) & 0x00FF);
        }
        return bytes;
    }

    private static void detectByteOrder() {
        bigEndian = (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) ? true : false;
    }

    /**
    * 混音
    */
    private static short mixSample(byte byte11, byte byte12, byte byte21, byte byte22, float firstAudioWeight, float secondAudioWeight, boolean bigEndian) {
        short sample1 = bytesToSample(byte11, byte12, bigEndian);
        short sample2 = bytesToSample(byte21, byte22, bigEndian);
        // The weighted sum is computed in float and clamped to the short range, so 30000 plus
        // 10000 yields 32767 instead of wrapping negative.
        float mixed = sample1 * firstAudioWeight + sample2 * secondAudioWeight;
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed));
    }

    /**
     * 返回最近一次调用setVolume设定的音量
     */
    public float getVolume() {
        return volume;
    }

    /**
     * 指定音量调整系数
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    /**
     * 混音
     * 输入输出参数的PCM格式都是16bit
     */
    public byte[] mixStreams(byte[] audioBuf1, byte[] audioBuf2) {
        // Both weights stay 1.0, giving a plain clipped sum.
        return mixStreamsAutoGain(audioBuf1, audioBuf2, false);
    }

    public byte[] mixStreamsAutoGain(byte[] audioBuf1, byte[] audioBuf2, boolean autoGain) {
        // Mismatched lengths return null, which callers have to handle.
        if (audioBuf1.length != audioBuf2.length) {
            LogUtils.error("MultiAudioMixApi", "the two road stream's length is diff");
            return null;
        }

        byte[] mixedAudio = null;
        float fistAudioWeight = 1.0f;
        float secondAudioWeight = 1.0f;

        int db2 = computePeakDb(audioBuf2);
        if (autoGain) {
            fistAudioWeight = dbToGain(db2);
        }

        try {
            // With an odd length the last byte is never written and stays 0 in the output.
            int nLen = audioBuf1.length / 2;
            short[] samples = new short[nLen];
            mixedAudio = new byte[audioBuf1.length];

            //加权混音
            for (int i = 0; i < samples.length; i++) {
                samples[i] = mixSample(audioBuf1[i * 2],audioBuf1[i * 2 + 1],audioBuf2[i * 2],audioBuf2[i * 2 + 1], fistAudioWeight, secondAudioWeight, bigEndian);
            }

            //将混音后的short数组转化为byte数组
            for (int i = 0; i < samples.length; i++) {
                mixedAudio[i * 2] = AudioMixer.sampleToBytes(samples[i], bigEndian)[0];
                mixedAudio[i * 2 + 1] = AudioMixer.sampleToBytes(samples[i], bigEndian)[1];
            }
        } catch (Exception e) {
            LogUtils.error("MultiAudioMixApi", "getMixedAudioSource: " + e.getMessage());
        }
        return mixedAudio;
    }

    private int computePeakDb(byte[] audioData) {
        short nMax = 0;
        int nHeight = 0;

        short nValue;
        for(int i = 0; i < audioData.length; i += 2) {
            // Always assembles the sample low byte first, whatever bigEndian says. The high byte
            // is sign-extended, so only the largest positive sample counts. An odd length reads
            // past the end and throws outside the try in the caller.
            nValue = (short) ((audioData[i] & 0xFF) + (audioData[i + 1] << 8));
            nMax = nMax < nValue ? nValue : nMax;
        }

        if (nMax < 1) {
            LogUtils.debug("MultiAudioMixApi","nMax < 1");
            // Silence, or a buffer with no positive sample, lands on the -60 floor.
            nHeight = -60;
        } else {
            // A peak of 3277 gives 20 * log10(0.1) - 0.5 = -20.5, truncated to -20 and shifted to
            // 40 below, which dbToGain turns into 0.3. A peak of 1 gives about -90 and is clamped
            // to 0.
            nHeight = (int) (20 * Math.log10(nMax/32767.0) - 0.5);
        }

        // Shifts the range -60..0 to 0..60 and clamps anything outside it.
        if (nHeight >= -60 && nHeight <= 0) {
            nHeight += 60;
        } else if (nHeight > 0) {
            nHeight = 60;
        } else {
            nHeight = 0;
        }

        return nHeight;
    }

    /**
     * 对输入音量实现放大和衰减功能
     *
     * @param audioBuf  16bit PCM格式的音频buffer
     * @param audioSampleNum   音频数据的字节数
     * @return  按当前音量调整后的音频数据（复用的字节数组）
     */
    public byte[] applyVolume(byte[] audioBuf, int audioSampleNum) {
        // audioSampleNum counts bytes, not samples. The reusable arrays are reallocated only when
        // that count changes, and a count larger than audioBuf throws.
        int nLen = audioSampleNum / 2;

        if (scaledBytes == null || scaledBytes.length != audioSampleNum) {
            scaledBytes = new byte[audioSampleNum];
        }

        if (scaledSamples == null || scaledSamples.length != nLen) {
            scaledSamples = new short[nLen];
        }

        //音量控制
        for (int i = 0; i < nLen; i++) {
            // Each sample is multiplied by the current volume and truncated to short; at 0.5, a
            // sample of 1000 becomes 500.
            scaledSamples[i] = (short) (bytesToSample(audioBuf[i * 2], audioBuf[i * 2 + 1], bigEndian)  * getVolume());
        }

        //将调整后的short数组转化为byte数组
        for (int i = 0; i < nLen; i++) {
            scaledBytes[i * 2] = AudioMixer.sampleToBytes(scaledSamples[i], bigEndian)[0];
            scaledBytes[i * 2 + 1] = AudioMixer.sampleToBytes(scaledSamples[i], bigEndian)[1];
        }

        return scaledBytes;
    }

}
