/*
 * Captures microphone PCM with AudioRecord, encodes it to stereo AAC with MediaCodec and hands
 * encoded frames to TVUEngine, while also switching audio routing between speaker, wired headset
 * and Bluetooth SCO. A capture thread reads fixed-size chunks, stamps them in nanoseconds, smooths
 * the stamps and queues them; an encoder thread drains that queue, mixes in any queued playback
 * audio, sends the raw PCM to AGApi and the encoded AAC to the engine. While PIP is active, chunks
 * go to a separate queue and are mixed with a secondary stream before encoding. The frame pool,
 * the queues and the running and recording flags are shared by the two threads; startCapture
 * follows construction, and stopCapture clears the flags and joins both threads before releasing
 * the record and codec. A broadcast receiver reacts to Bluetooth and headset events by
 * reconfiguring AudioManager.
 */
package com.gardario.android.anywhere.audio;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Process;

import androidx.annotation.NonNull;

import com.gardario.android.anywhere.AppFlags;
import com.gardario.android.anywhere.EventBusHelper;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.TvuAnywhereUtils;
import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.channel.StatusCallback;
import com.gardario.android.anywhere.component.ChatSettingView;
import com.gardario.android.anywhere.engine.MediaEngine;
import com.gardario.android.anywhere.mixer.AudioMixer;
import com.gardario.android.anywhere.pip.Flags;
import com.gardario.android.anywhere.stats.DeviceProfile;
import com.gardario.android.anywhere.stats.ParseSettings;
import com.gardario.android.anywhere.uvccamera.TVUUVCCameraManager;
import com.gardario.android.anywhere.util.FrameChunk;
import com.gardario.android.anywhere.util.FrameHandler;
import com.gardario.android.anywhere.util.LogUtils;
import com.gardario.android.anywhere.util.PermissionUtils;
import com.gardario.android.engine.TVUEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.voiceengine.WebRtcAudioTrack;

/**
 * Implements WebRtcAudioTrack.AudioCallBack so that audio played by the WebRTC track arrives in
 * onAudioDataPlayed, where it may be queued for mixing into the outgoing stream.
 */
public class AudioRecorder implements WebRtcAudioTrack.AudioCallBack {

    private final String TAG = "TVUAudioRecorder";
    /**
     * Used by the record, the encoder format and MediaEngine; the 20 ms figures in updateFps,
     * adjustTimestamp and captureFrame are fixed constants and are not derived from this rate.
     */
    private int sampleRate = 48000;
    private int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Set by createAudioRecord from AudioRecord.getMinBufferSize; audioBufferSize copies it, and
     * each capture chunk is half of it.
     */
    private int minBufferSize = 0;

    private AudioRecord audioRecord;

    private AudioCaptureThread captureThread = new AudioCaptureThread();
    private long lastTimestamp = 0;
    private long lastFpsTimestamp = 0;
    private long accumulatedBytes = 0;
    /**
     * Derived in createAudioRecord, where bytes per sample frame is bitsPerSample * channelCount /
     * 8: 16-bit stereo gives 4, so a 3840-byte minimum buffer would give 960 frames.
     */
    private int audioPeriodInFrames = 0;
    private int audioBufferSize = 0;
    private int bitsPerSample = 0;
    private int channelCount = 0;
    /**
     * Per-second capture statistics kept by updateFps; captureFrame increments underrunCount on
     * failed reads, and all of these reset at each one-second rollover.
     */
    private long fpsCounter = 0;
    private long underrunCount = 0;
    private double offsetSum = 0;
    /**
     * encodedFrameCount counts output buffers within the current second of encodeFrame;
     * lastEncodeCheckTime marks the start of that second in milliseconds.
     */
    private int encodedFrameCount = 0;
    private long lastEncodeCheckTime = 0;


    // encoder config
    private MediaCodec audioEncoder = null;
    private String mimeType = "audio/mp4a-latm";
    private MediaFormat mediaFormat;
    /**
     * Applied to the AAC encoder format and also reported to MediaEngine by the constructor.
     */
    private int bitrate = 128000;       //bps

    /**
     * Static statistics read by other classes: updateFps writes lastFps and averageOffset, the
     * encoder thread writes queuedInputs, encodeFrame writes encodedFramesPerSecond, and
     * startCapture stores the result of enableEchoCanceler in echoCancelEnabled.
     */
    public static long lastFps = 0;
    public static double averageOffset = 0;
    public static int queuedInputs = 0;
    public static int encodedFramesPerSecond = 0;
    public static boolean echoCancelEnabled = false;

    // data buffers
    // number of data buffers
    private int queueCapacity = 5;
    public static boolean capturing = false;
    /**
     * Receives a left-channel copy of each successful capture; offer drops new chunks once five
     * are waiting. The queue is static, so every instance shares it.
     */
    public static BlockingQueue<FrameChunk> captureQueue = new LinkedBlockingQueue<>(5);
    /**
     * encodeQueue carries capture chunks to the encoder thread when PIP is not active; freeFrames
     * takes chunks back after encoding so captureFrame can reuse them instead of allocating.
     */
    private BlockingQueue<FrameChunk> encodeQueue = new LinkedBlockingQueue<>(queueCapacity);
    private BlockingQueue<FrameChunk> freeFrames = new LinkedBlockingQueue<>(queueCapacity);

    /**
     * running ends the capture loop and recording ends the encoder loop; both are volatile because
     * stopCapture writes them from another thread before joining.
     */
    private volatile boolean running = false;
    public volatile boolean recording = false;
    public static volatile boolean muted = false;

    /**
     * Reused for every dequeueOutputBuffer call; only code running on the encoder thread touches
     * it.
     */
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private AudioEncoderThread encoderThread = new AudioEncoderThread();

    private boolean dumpEnabled = false;
    private FileOutputStream dumpStream = null;

    /**
     * Ring of the last four frame intervals in nanoseconds, averaged by adjustTimestamp; after
     * each frame, the slot just written is overwritten with the computed average.
     */
    private int[] frameIntervals = new int[4];      //nanoseconds
    private long lastFrameTimestamp = 0;
    private int frameIndex = 0;
    /**
     * Smoothed nanosecond time of the latest frame; adjustTimestamp places each new frame one
     * averaged interval after lastAdjustedTimestamp.
     */
    private long adjustedTimestamp = 0;
    private long lastAdjustedTimestamp = 0;
    private Context context;
    private int audioSessionId;
    private AcousticEchoCanceler echoCanceler;
    private NoiseSuppressor noiseSuppressor;
    private AutomaticGainControl gainControl;
    private AudioManager audioManager;

    /**
     * Set only when startBluetoothSco switches to SCO, so stopBluetoothSco undoes only routing it
     * started and ignores other disconnects.
     */
    private boolean bluetoothScoRequested = false;
    /**
     * Microsecond time of the last level report; updateMicLevel reports at most once per 250 ms.
     */
    private long lastLevelTimestamp = 0;
    private LevelListener levelListener;

    private int audioSource = MediaRecorder.AudioSource.DEFAULT;

    private int queueSize = 5;
    /**
     * primaryQueue holds capture chunks while PIP is active; secondaryQueue supplies the second
     * stream that mixPendingFrames combines with them.
     */
    private BlockingQueue<FrameChunk> primaryQueue = new LinkedBlockingQueue<>(queueSize);
    private BlockingQueue<FrameChunk> secondaryQueue = new LinkedBlockingQueue<>(queueSize);

    private int agoraQueueSize = 5;
    /**
     * Playback audio waiting to be mixed into outgoing frames; encodeFrame takes at most one chunk
     * per frame it encodes, and clearEncodeQueue empties this queue.
     */
    private BlockingQueue<FrameChunk> agoraPlaybackQueue = new LinkedBlockingQueue<>(agoraQueueSize);

    /**
     * Names of the audio routes currently available; synchronized because the receiver, the A2DP
     * wait thread and stopCapture all modify it from different threads.
     */
    private Set<String> activeChannels = Collections.synchronizedSet(new HashSet<String>(3));

    /**
     * Route last selected by an enable method; it is static, so every AudioRecorder instance
     * shares it.
     */
    private static String currentAudioChannel = "channel_mic";
    private boolean headsetPlugged;
    private boolean pipMode;

    /**
     * Scratch buffers for onAudioDataPlayed: two consecutive playback callbacks are joined into
     * mergedBuffer before being expanded to stereo.
     */
    private byte[] firstHalfBuffer;
    private byte[] secondHalfBuffer;
    private byte[] mergedBuffer;
    private boolean halfToggle;
    /**
     * Last secondary chunk that mixPendingFrames received; it is reused when only a primary chunk
     * arrives and Flags.enabled is false.
     */
    private FrameChunk lastSecondaryFrame;

    private StatusCallback channelListener;

    /**
     * Seconds the A2DP wait thread has polled so far; guarded by bluetoothWaitLock and reset to
     * zero when each wait ends.
     */
    private int bluetoothWaitSeconds;
    private final Object bluetoothWaitLock = new Object();
    private long lastCallTimestamp = 0;
    /**
     * Sequence number copied into FrameChunk.count for each capture; stopCapture resets it to
     * zero.
     */
    private int frameSequence = 0;
    private boolean paused = false;

    /**
     * Stereo encoding is switched on in TVUEngine before the record and encoder exist;
     * audioSessionId is read from the new record so that the effects enabled in startCapture
     * attach to its session.
     */
    public AudioRecorder(Context context, boolean isPipMode) {
        this.context = context;
        this.pipMode = isPipMode;

        setStereoEncoding(true);        //always enable stereo

        // createAudioRecord runs before channelConfig is assigned in each branch, so the record is
        // created with the value the field already holds. The value set here is what
        // setAudioParams receives.
        if (isPipMode) {
            createAudioRecord(MediaRecorder.AudioSource.DEFAULT);
            channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        } else {
            createAudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            channelConfig = AudioFormat.CHANNEL_IN_MONO;
        }
        configureEncoder();

        // adjustTimestamp refills every slot with 20 ms on its first frame, because
        // lastFrameTimestamp starts at zero and that first gap exceeds 100 ms.
        for (int i = 0; i < frameIntervals.length; i++) {
            frameIntervals[i] = (1 / sampleRate) * 1000 * 1000 * 1000;
        }
        audioSessionId = audioRecord.getAudioSessionId();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // channelConfig here is the value set in the branch above: mono outside PIP, stereo in
        // PIP.
        MediaEngine.getInstance().setAudioParams(bitrate, sampleRate, channelConfig);
    }

    private void setStereoEncoding(boolean enable) {
        TVUEngine.getInstance().setEnableStereoEncode(enable);
    }

    /**
     * Offers queueCapacity new chunks of bufferSize bytes to freeFrames; because that queue is
     * bounded at five, extra chunks from repeated calls are dropped rather than growing the pool.
     */
    private void initFramePool(int bufferSize) {
        for (int i = 0; i < queueCapacity; i++) {
            FrameChunk frame = new FrameChunk();
            frame.data = new byte[bufferSize];
            freeFrames.offer(frame);
        }
    }

    /**
     * Runs on the encoder thread: mixes in one queued playback chunk if available, forwards the
     * PCM to AGApi, queues it into the AAC encoder and then drains every ready encoded buffer to
     * TVUEngine. The chunk is dropped, with only a log, when mixing fails, the encoder is null or
     * no input buffer frees up within 2 ms.
     */
    private void encodeFrame(FrameChunk data) {

        // audioEncoder is null after stopCapture releases it; the frame is skipped in that case.
        if (audioEncoder == null) {
            LogUtils.debug(TAG, "audioEncode: restart audio encoder");
            return;
        }

        FrameChunk playbackFrame;
        if ((playbackFrame = agoraPlaybackQueue.poll()) != null) {
            // On success data.data is replaced by the mixed array, so the chunk that later returns
            // to freeFrames may hold a different array from the one it started with.
            byte[] bytes = AudioMixer.getInstance().mixStreams(data.data, playbackFrame.data);
            if (bytes != null) {
                data.data = bytes;
            } else {
                LogUtils.error(TAG, "handlePIPAudio: " + data.data.length + ", " + "   " + playbackFrame.data.length);
                return;
            }
        }
        // Divides the frame timestamp by 1000; for chunks that passed through adjustTimestamp,
        // this turns microseconds into milliseconds.
        AGApi.getInstance().sendAudioFrame(data.data, data.timestamp/1000);

        // Dequeue timeout in microseconds for both input and output, 2 ms, so a busy codec holds
        // up the encoder thread only briefly.
        Long timeoutUs = 2000L;

        int inputBufferIndex;
        ByteBuffer inputBuffer = null;
        ByteBuffer[] inputBuffers = null;

        try {
            inputBuffers = audioEncoder.getInputBuffers();
            inputBufferIndex = audioEncoder.dequeueInputBuffer(timeoutUs);
            // A negative index means no input buffer came free within the timeout; the frame is
            // then dropped, not retried.
            if (inputBufferIndex >= 0) {
                // From Lollipop, getInputBuffer returns a cleared buffer for the index; older
                // releases use the buffer array, which has to be cleared by hand before writing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    inputBuffer = audioEncoder.getInputBuffer(inputBufferIndex);
                } else {
                    inputBuffer = inputBuffers[inputBufferIndex];
                    inputBuffer.clear();
                }

                if (inputBuffer != null)
                    inputBuffer.put(data.data);
                // The frame timestamp becomes the presentation time in microseconds, which the
                // encoder carries through to bufferInfo.presentationTimeUs.
                audioEncoder.queueInputBuffer(inputBufferIndex, 0,
                        data.data.length,
                        data.timestamp,
                        0);
            } else {
                LogUtils.error(TAG, "No avaliable audio input buffer");
            }
        } catch (Exception e) {
            LogUtils.error(TAG, "audio encoder getInputBuffers:exception");
        }


        try {
            int outputBufferIndex;
            ByteBuffer outputBuffer = null;
            ByteBuffer[] outputBuffers = audioEncoder.getOutputBuffers();

            // Drains until dequeueOutputBuffer returns a negative code, which covers
            // try-again-later, format-changed and buffers-changed, so one input can release
            // several encoded frames.
            do {
                outputBufferIndex = audioEncoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
                if (outputBufferIndex >= 0) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        outputBuffer = audioEncoder.getOutputBuffer(outputBufferIndex);
                    else
                        outputBuffer = outputBuffers[outputBufferIndex];

                    if (outputBuffer != null) {

                        long encodeAudioOffset = 0;

                        // Wall-clock milliseconds minus the presentation time in milliseconds;
                        // with encodeAudioOffset at zero, the frame is sent only when this
                        // difference is positive.
                        long currentTimestamp = System.currentTimeMillis() - bufferInfo.presentationTimeUs/1000L;

                        //make sure pts gets into engine is always positive
                        if (currentTimestamp > encodeAudioOffset) {
                            // Sends the encoded bytes starting at bufferInfo.offset with the pts
                            // in milliseconds; the last argument is 1 when TvuAnywhereUtils.flagI
                            // is set.
                            TVUEngine.getInstance().sendFrame(
                                    outputBuffer,
                                    bufferInfo.size,
                                    bufferInfo.offset,
                                    bufferInfo.presentationTimeUs/1000,
                                    0,
                                    TvuAnywhereUtils.flagI ? 1 : 0);
                        } else {
                            LogUtils.error(TAG, "modifyFrameTimestamp: " + data.count + " encode presentationTimeUs:" +
                                    bufferInfo.presentationTimeUs/1000 + " coding time(ms):" + currentTimestamp);
                        }

                        long now = System.currentTimeMillis();
                        // Once a second the running count is published to encodedFramesPerSecond
                        // and restarted; the frame that triggers the rollover is not counted.
                        if (now - lastEncodeCheckTime >= 1000) {
                            lastEncodeCheckTime = now;
                            encodedFramesPerSecond = encodedFrameCount;
                            encodedFrameCount = 0;
                        } else {
                            encodedFrameCount++;
                        }

                    }
                    // Every dequeued output buffer is released, even one that could not be mapped,
                    // so the codec keeps its full set of output buffers.
                    audioEncoder.releaseOutputBuffer(outputBufferIndex, false);

                }
            } while (outputBufferIndex >= 0);

        } catch (Exception e) {
            LogUtils.error(TAG, "audio encoder getOutputBuffers:exception");
        }

    }

    /**
     * Used by the encoder thread while PIP bypass is active: waits briefly for one primary and one
     * secondary chunk, mixes them and encodes the result. If only the primary arrives, it is mixed
     * with the previous secondary chunk when Flags.enabled is false and one exists, and otherwise
     * encoded alone; a lone secondary chunk, or no chunk at all, ends the call without encoding.
     */
    private void mixPendingFrames() {
        try {
            // Sleeping 20 ms, about one frame, before polling gives a lagging queue time to fill;
            // each poll then waits up to another 20 ms, so one call can take about 60 ms.
            if (primaryQueue.isEmpty() || secondaryQueue.isEmpty()) {
                Thread.sleep(20);
            }
            FrameChunk primaryFrame = primaryQueue.poll(20, TimeUnit.MILLISECONDS);
            FrameChunk secondaryFrame = secondaryQueue.poll(20, TimeUnit.MILLISECONDS);

            if (primaryFrame == null || secondaryFrame == null) {
                if (secondaryFrame != null) {
                    return;
                }
                if (primaryFrame == null) {
                    return;
                }
                if (!Flags.enabled && lastSecondaryFrame != null) {
                    secondaryFrame = lastSecondaryFrame;
                } else {
                    encodeFrame(primaryFrame);
                    return;
                }
            } else {
                // Remembered so that a later call with no secondary chunk can repeat it.
                lastSecondaryFrame = secondaryFrame;
            }

            byte[] bytes = AudioMixer.getInstance().mixStreams(primaryFrame.data, secondaryFrame.data);
            if (bytes != null) {
                primaryFrame.data = bytes;
            } else {
                LogUtils.error(TAG, "handlePIPAudio: " + primaryFrame.data.length + ", " + "   " + secondaryFrame.data.length);
                return;
            }

            encodeFrame(primaryFrame);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects capture timing over one-second windows measured from lastFpsTimestamp. Within a
     * window it counts calls and adds up how far each interval is from 20 ms; calls 23 ms and 18
     * ms apart, for example, add 3 and 2. The first call one second or more after the window start
     * publishes lastFps and averageOffset, resets the counters and opens a new window without
     * counting itself.
     */
    private void updateFps(int numBytes) {
        // currentTimeMillis scaled to nanoseconds, so this value only changes in 1 ms steps.
        long now = System.currentTimeMillis() * 1000 * 1000;        // nanoseconds

        if (now - lastFpsTimestamp < 1000 * 1000 * 1000) {
            long correctInterval = now - lastTimestamp;
            lastTimestamp = now;
            // Integer division truncates the interval to whole milliseconds before its distance
            // from 20 is taken.
            offsetSum += Math.abs(correctInterval / 1000 / 1000 - 20);
            accumulatedBytes += numBytes;
            fpsCounter++;

        } else {
            // Logs only windows that saw underruns; at that point averageOffset still holds the
            // previous window's value, because it is updated below.
            if (fpsCounter > 0 && underrunCount > 0) {
                LogUtils.error(TAG, "Audio FPS:" + fpsCounter + ":" + underrunCount + ", offsetAvg:" + averageOffset);
            }

            accumulatedBytes = 0;
            lastFpsTimestamp = now;

            lastFps = fpsCounter;
            if (fpsCounter > 0)
                averageOffset = offsetSum / fpsCounter;

            fpsCounter = 0;
            underrunCount = 0;
            offsetSum = 0;
        }

        lastCallTimestamp = now;

    }

    /**
     * Turns the loudest positive 16-bit sample into a level from 0 to 60 for levelListener, at
     * most once every 250 ms; timestamp is in microseconds. It scans the whole data array as
     * little-endian samples, taking the length from data rather than numChunks, so the length must
     * be even. Example: a peak of 3277 gives 20·log10(3277/32767) − 0.5 ≈ −20.5, which is cast to
     * −20 and reported as 40.
     */
    private void updateMicLevel(byte[] data, int numChunks, long timestamp) {
        if (timestamp - lastLevelTimestamp < 250 * 1000) {
            return;
        }
        lastLevelTimestamp = timestamp;

        short nMax = 0;
        for (int i = 0; i < data.length;) {
            // The low byte is masked to stay unsigned while the high byte keeps its sign, so
            // negative samples never raise nMax.
            short val = (short) ((data[i++] & 0xFF) | (data[i++] << 8));
            if (nMax < val)
                nMax = val;
        }

        int level = 0;
        // Silence or an all-negative chunk leaves nMax at 0; it maps to −60 here and then to level
        // 0 below.
        if (nMax < 1) {
            LogUtils.debug(TAG, "nMax < 1");
            level = -60;
        } else {
            double dB = 20 * Math.log10((nMax + 0.0) / Short.MAX_VALUE) - 0.5;
            level = (int) dB;
        }

        // Maps −60 to 0 dB onto 0 to 60; anything below −60 also becomes 0, and anything above 0
        // dB is capped at 60.
        if (level < -60) {          //dB
            level = 0;
        } else if (level <= 0) {
            level += 60;
        } else {
            level = 60;
        }

        if (levelListener != null) {
            levelListener.onLevelChanged(level);
        }
    }

    /**
     * Replaces the raw capture time with a smoothed one: the new stamp is the previous smoothed
     * stamp plus the mean of the last four intervals, and that mean is written back into the ring.
     * Example: a ring of 20, 20, 20, 20 ms and a raw interval of 24 ms give a mean of 21 ms, so
     * the frame is placed 21 ms after the previous one and its slot stores 21. The result goes
     * into frame.timestamp converted from nanoseconds to microseconds.
     */
    private FrameChunk adjustTimestamp(FrameChunk frame) {
        long originalTimestamp = frame.timestamp;
        long modifiedTimestamp;
        int totalSamples = frameIntervals.length;
        frameIndex++;

        int ts4Mean = 0;
        int average;

        // A gap over 100 ms, including the very first frame, restarts smoothing: the ring is
        // refilled with 20 ms, the previous smoothed stamp is set 20 ms before the raw time, and
        // queued playback audio is cleared. The new raw interval is then zero, so the mean is 15
        // ms and this frame lands 5 ms before its raw time.
        if (originalTimestamp - lastFrameTimestamp > 100 * 1000 * 1000) {
            LogUtils.error(TAG ,"reset timestamp when frame interval exceed 100ms");
            lastFrameTimestamp = originalTimestamp;
            lastAdjustedTimestamp = originalTimestamp;
            lastAdjustedTimestamp -= 20 * 1000 * 1000;      //make sure the interval is correct
            for (int i = 0; i < totalSamples; i++) {
                frameIntervals[i] = 20 * 1000 * 1000;
            }

            clearEncodeQueue();
        }

        // frameIndex is incremented before the modulo, so the slots are written in the order 1, 2,
        // 3, 0; intervals reaching here are at most 100 ms.
        frameIndex = frameIndex % totalSamples;
        frameIntervals[frameIndex] = Long.valueOf(originalTimestamp - lastFrameTimestamp).intValue();

        for (int idx = 0; idx < totalSamples; idx++) {
            ts4Mean += frameIntervals[idx];
        }
        average = ts4Mean/totalSamples;
        modifiedTimestamp = lastAdjustedTimestamp + Integer.valueOf(average).longValue();

        //in nanoseconds
        if (average > 30 * 1000 * 1000 || average < 10 * 1000 * 1000) {
            LogUtils.error(TAG, "modifyFrameTimestamp curT: " + originalTimestamp
                    + " laT:" + lastFrameTimestamp + " diff:" + (originalTimestamp - lastFrameTimestamp)/1000/1000
                    + " MT:" + modifiedTimestamp + " ltMT:" + lastAdjustedTimestamp
                    + " interval:" + (modifiedTimestamp - lastAdjustedTimestamp)/1000/1000
                    + " offset:" + (modifiedTimestamp - originalTimestamp)/1000/1000);
        }
        lastFrameTimestamp = originalTimestamp;
        adjustedTimestamp = modifiedTimestamp;
        lastAdjustedTimestamp = modifiedTimestamp;
        // Storing the mean instead of the raw interval shrinks a spike: a 40 ms gap in a ring of
        // 20 ms values is kept as 25.
        frameIntervals[frameIndex] = average;
        frame.timestamp = adjustedTimestamp/1000;      //nanoseconds to microseconds
        return frame;
    }

    /**
     * Starts a background thread that polls isBluetoothA2dpOn once a second for up to 10 seconds.
     * If A2DP comes on it switches to Bluetooth SCO; otherwise it drops the Bluetooth channel and
     * falls back to the speaker. Holding bluetoothWaitLock makes overlapping calls take turns, so
     * the shared counter serves one wait at a time.
     */
    private void checkBluetoothA2dp() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (bluetoothWaitLock) {
                    while (bluetoothWaitSeconds < 10 && !audioManager.isBluetoothA2dpOn()) {
                        LogUtils.debug(TAG, "thread wait " + bluetoothWaitSeconds + "s for bluetooth a2dp on...");
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        bluetoothWaitSeconds++;
                        // After the first second without A2DP, the speaker is selected as an
                        // interim route unless the wired headset is the current route.
                        if (bluetoothWaitSeconds == 1 && !"channel_headset".equals(currentAudioChannel)) {
                            enableSpeakerphone();
                        }
                    }
                    // Reset so that the next check starts its own 10-second budget.
                    bluetoothWaitSeconds = 0;
                    if (audioManager.isBluetoothA2dpOn()) {
                        LogUtils.debug(TAG, "is bluetooth a2dp on");
                        startBluetoothSco();
                    } else {
                        activeChannels.remove("channel_bluetooth");
                        if (!"channel_headset".equals(currentAudioChannel)) {
                            enableSpeakerphone();
                        }
                        LogUtils.debug(TAG, "is bluetooth a2dp not on");
                    }
                }
            }
        }).start();


    }

    /**
     * Acts only when SCO is not already on and no USB device is attached: marks SCO as requested,
     * adds the Bluetooth channel, switches routing and notifies channelListener.
     */
    private void startBluetoothSco() {
        if (!audioManager.isBluetoothScoOn() && !TVUUVCCameraManager.getInstance().IsUSBDeviceConnected()) {
            LogUtils.debug(TAG, "is bluetooth not sco on, start sco on");
            bluetoothScoRequested = true;
            activeChannels.add("channel_bluetooth");
            enableBluetoothMic();
            if (channelListener != null) {
                channelListener.onStatusChanged("channel_bluetooth", true);
            }
        } else {
            LogUtils.debug(TAG, "is bluetooth sco on");
        }
    }

    /**
     * Undoes startBluetoothSco: the wired headset takes over if it is in activeChannels, otherwise
     * the speaker, and channelListener is told which route is now active.
     */
    private void stopBluetoothSco() {
        if (!bluetoothScoRequested) {
            return;
        }

        LogUtils.debug(TAG, "stop bluetooth sco");
        bluetoothScoRequested = false;
        activeChannels.remove("channel_bluetooth");
        if (activeChannels.contains("channel_headset")) {
            enableWiredHeadset();
            if (channelListener != null) {
                channelListener.onStatusChanged("channel_headset", true);
            }
        } else {
            enableSpeakerphone();
            if (channelListener != null) {
                channelListener.onStatusChanged("channel_mic", true);
            }
        }
    }

    /**
     * Returns routing to a baseline of normal mode with SCO, speakerphone and wired headset off,
     * then clears queued playback audio; each enable method calls it first so that settings from
     * the previous route do not stack. A null manager skips only the routing part.
     */
    private void resetAudioManager(AudioManager audioManager) {
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setWiredHeadsetOn(false);

        }
        clearEncodeQueue();

    }

    /**
     * registerBluetoothReceivers registers this receiver for Bluetooth connection, adapter, SCO
     * and headset-plug broadcasts; most actions are only logged, while ACL connect, ACL
     * disconnect, adapter off, SCO error and headset plug change the routing.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                LogUtils.debug(TAG, "device found");
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                LogUtils.debug(TAG, "device is now connected");
                checkBluetoothA2dp();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                LogUtils.debug(TAG, "searching started");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                LogUtils.debug(TAG, "searching done");
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                LogUtils.debug(TAG, "connection state changed");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                LogUtils.debug(TAG, "device is about to disconnect");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                LogUtils.debug(TAG, "device has disconnected");
                stopBluetoothSco();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Defaults to STATE_OFF when the extra is missing, which also stops SCO.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if (state == BluetoothAdapter.STATE_TURNING_ON) {
                    LogUtils.debug(TAG, "local Bluetooth adapter is turning on");
                } else if (state == BluetoothAdapter.STATE_ON) {
                    LogUtils.debug(TAG, "local Bluetooth adapter is on");
                } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    LogUtils.debug(TAG, "local Bluetooth adapter is turning off");
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    LogUtils.debug(TAG, "local Bluetooth adapter is off");
                    stopBluetoothSco();
                }
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                // The default of −1 matches none of the SCO states, so a missing extra is ignored.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    LogUtils.debug(TAG, "AudioManager.SCO_AUDIO_STATE_CONNECTED");
                } else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                    LogUtils.debug(TAG, "AudioManager.SCO_AUDIO_STATE_CONNECTING");
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    LogUtils.debug(TAG, "AudioManager.SCO_AUDIO_STATE_DISCONNECTED");
                } else if (state == AudioManager.SCO_AUDIO_STATE_ERROR) {
                    LogUtils.debug(TAG, "AudioManager.SCO_AUDIO_STATE_ERROR");
                    stopBluetoothSco();
                }
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // Headset-plug broadcasts carry state 0 for unplugged and 1 for plugged; any other
                // value is only logged.
                int state = intent.getIntExtra("state", 0);
                switch (state) {
                    case 0:
                        LogUtils.error(TAG, "STATE_UNPLUGGED");
                        activeChannels.remove("channel_headset");
                        // headsetPlugged is tracked only in PIP mode, where enableSpeakerphone
                        // uses it to choose the audio mode.
                        if (pipMode) {
                            headsetPlugged = false;
                        }
                        if (activeChannels.contains("channel_bluetooth")) {
                            enableBluetoothMic();
                        } else {
                            enableSpeakerphone();
                        }
                        if (channelListener != null) {
                            channelListener.onStatusChanged("channel_headset", false);
                        }
                        break;
                    case 1:
                        LogUtils.error(TAG, "STATE_PLUGGED");
                        if (pipMode) {
                            headsetPlugged = true;
                        }
                        // With a USB device attached, the plug is recorded in headsetPlugged, but
                        // the headset is neither added to activeChannels nor announced.
                        if (TVUUVCCameraManager.getInstance().IsUSBDeviceConnected())
                            return;
                        activeChannels.add("channel_headset");
                        // If Bluetooth is the current route it stays; on Samsung devices SCO is
                        // set up again.
                        if (!currentAudioChannel.equals("channel_bluetooth")) {
                            enableWiredHeadset();
                            postChannelIcon(R.drawable.ic_headset_mic);

                        } else {
                            if (Build.MANUFACTURER.equals("samsung")) {
                                enableBluetoothMic();
                            }
                        }
                        if (channelListener != null) {
                            channelListener.onStatusChanged("channel_headset", true);
                        }

                        break;
                    default:
                        LogUtils.error(TAG, "Invalid state");
                }
            }
        }
    };

    /**
     * Posts the drawable id on the app EventBus so the audio channel icon can change; does nothing
     * when no bus is available.
     */
    private void postChannelIcon(int res) {
        EventBus eventBus = EventBusHelper.getInstance().getEventBus();
        if (eventBus != null) {
            eventBus.post(new AudioMessage(AudioMessageType.AUDIO_MESSAGE_TYPE_CHANGE_AUDIO_CHANNEL_ICON, res));
        }
    }

    /**
     * Creates the effect once for the given session and enables it; later calls reuse the existing
     * instance, even for another session id, and report its current enabled state. Returns false
     * when the platform lacks the effect or creation fails.
     */
    public boolean enableEchoCanceler(int audioSession) {
        if (!AcousticEchoCanceler.isAvailable()) {
            LogUtils.debug(TAG, "AcousticEchoCanceler is not available");
            return false;
        } else {
            LogUtils.debug(TAG, "AcousticEchoCanceler is available, audioSession id = " + audioSession);
            if (echoCanceler == null) {
                echoCanceler = AcousticEchoCanceler.create(audioSession);

                if (echoCanceler == null) {
                    return false;
                }

                echoCanceler.setEnabled(true);
            }
        }

        return echoCanceler.getEnabled();
    }

    /**
     * Follows the same create-once pattern as enableEchoCanceler, for the noise suppressor.
     */
    public boolean enableNoiseSuppressor(int audioSession) {
        if (!NoiseSuppressor.isAvailable()) {
            LogUtils.debug(TAG, "NoiseSuppressor is not available");
            return false;
        } else {
            LogUtils.debug(TAG, "NoiseSuppressor is available, audioSession id = " + audioSession);
            if (noiseSuppressor == null) {
                noiseSuppressor = NoiseSuppressor.create(audioSession);

                if (noiseSuppressor == null) {
                    return false;
                }

                noiseSuppressor.setEnabled(true);
            }
        }

        return noiseSuppressor.getEnabled();
    }

    /**
     * Follows the same create-once pattern as enableEchoCanceler, for automatic gain control.
     */
    public boolean enableGainControl(int audioSession) {
        if (!AutomaticGainControl.isAvailable()) {
            LogUtils.debug(TAG, "AutomaticGainControl is not available");
            return false;
        } else {
            LogUtils.debug(TAG, "AutomaticGainControl is available, audioSession id = " + audioSession);
            if (gainControl == null) {
                gainControl = AutomaticGainControl.create(audioSession);

                if (gainControl == null) {
                    return false;
                }

                gainControl.setEnabled(true);
            }
        }

        return gainControl.getEnabled();
    }

    /**
     * Disables and releases the effect, then clears the field so the next enable call creates a
     * fresh one; does nothing when no effect exists.
     */
    public void releaseEchoCanceler() {
        if (echoCanceler != null) {
            echoCanceler.setEnabled(false);
            echoCanceler.release();
            echoCanceler = null;
        }
    }

    public void releaseNoiseSuppressor() {
        if (noiseSuppressor != null) {
            noiseSuppressor.setEnabled(false);
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
    }

    public void releaseGainControl() {
        if (gainControl != null) {
            gainControl.setEnabled(false);
            gainControl.release();
            gainControl = null;
        }
    }

    /**
     * Builds an AudioRecord from the current sampleRate, channelConfig and audioFormat with twice
     * the minimum buffer size, then fills the frame pool with chunks of half the minimum buffer.
     * If the constructor throws, audioRecord and audioSource keep their previous values and the
     * pool is not filled.
     */
    public void createAudioRecord(int audioSource) {

        minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

        LogUtils.debug(TAG, "AudioRecord min buffer size:" + minBufferSize);

        // 16 bit each sample
        if (audioFormat == AudioFormat.ENCODING_PCM_16BIT)
            bitsPerSample = 16;
        else
            bitsPerSample = 8;

        // The input and output mono constants both count as one channel; any other config,
        // including the default stereo, counts as two.
        if (
                (channelConfig == AudioFormat.CHANNEL_IN_MONO)
                || (channelConfig == AudioFormat.CHANNEL_OUT_MONO))
            // mono mic
            channelCount = 1;
        else
            // stereo mics
            channelCount = 2;

        audioPeriodInFrames = minBufferSize / (bitsPerSample * channelCount / 8);

        audioBufferSize = minBufferSize;

        LogUtils.debug(TAG, "Modify to mAudioPeriodInFrames:" + audioPeriodInFrames + " " +
                "mAudioBuffSize" + audioBufferSize);


        try {
            // The record buffer is twice the minimum, which holds four capture chunks of
            // audioBufferSize / 2 bytes.
            audioRecord = new AudioRecord(
                    audioSource,
                    sampleRate,
                    channelConfig,
                    audioFormat,
                    audioBufferSize * 2);
            this.audioSource = audioSource;
        } catch (IllegalArgumentException e) {
            LogUtils.error(TAG, "new AudioRecord failed.");
            return;
        }

        LogUtils.debug(TAG, "create AudioRecord:source " + this.audioSource + " SampleRate:" + sampleRate + " " +
                "ChannelConfig:" + channelConfig + " AudioFormat:" + audioFormat +
                " BufferSize:" + audioBufferSize);

        // The chunk size matches the read size captureFrame uses, audioBufferSize / 2.
        initFramePool(audioBufferSize / 2);

    }

    /**
     * Sets up an AAC-LC encoder for 48 kHz stereo at bitrate bps, with inputs of up to 5000 bytes;
     * startCapture starts the codec later. If configuration fails it only logs, leaving
     * audioEncoder created but unconfigured.
     */
    public void configureEncoder() {

        audioEncoder = TvuAnywhereUtils.createEncoder(mimeType);

        // create format for MediaCodec
        mediaFormat = MediaFormat.createAudioFormat(mimeType, sampleRate, 2);
        mediaFormat.setString(MediaFormat.KEY_MIME, mimeType);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);

        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);    // stereo;

        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 5000);   //max input size in bytes

        try {
            audioEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IllegalStateException e) {
            LogUtils.error(TAG, "codec failed configuration.");
            return;
        }

        LogUtils.debug(TAG, "Audio encoder configured with format:" + mediaFormat);
    }

    /**
     * Returns early, posting a denial message, when RECORD_AUDIO is not granted. Otherwise it
     * enables the audio effects on the record's session, sets the loop flags, starts the record
     * and the encoder, and then launches the capture and encoder threads; capturing becomes true
     * only if every step succeeds. useNativeInterface affects only logging.
     */
    public void startCapture(boolean useNativeInterface) {

        if (!PermissionUtils.hasPermission(context, Manifest.permission.RECORD_AUDIO)) {
            EventBus eventBus = EventBusHelper.getInstance().getEventBus();
            if (eventBus != null) {
                eventBus.post(AppFlags.PermissionMessageType.MSG_TYPE_DENY_RECORD_AUDIO_PERMISSION);
            }
            return;
        }

        if (useNativeInterface) {
            LogUtils.debug(TAG, "Do not need native_audio_start");
        }

        LogUtils.debug(TAG, "start()");

        if (dumpEnabled)
            try {
                dumpStream = new FileOutputStream(new File("/mnt/sdcard/tvu_audio_samples_" + System.currentTimeMillis() + ".aac"));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        echoCancelEnabled = enableEchoCanceler(audioSessionId);
        enableNoiseSuppressor(audioSessionId);
        enableGainControl(audioSessionId);

        // The flags have to be true before the threads start, because each thread loop exits as
        // soon as it reads its flag as false.
        running = true;
        recording = true;

        try {

            clearEncodeQueue();

            audioRecord.startRecording();

            audioEncoder.start();

            // captureThread and encoderThread are created with the instance, and a Thread can be
            // started only once, so a second start on the same instance throws here and is caught
            // below.
            captureThread.start();
            encoderThread.start();

            capturing = true;

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.debug(TAG, "Exception occur in the start method of TVUAudioRecorder:" + e.getMessage());
        }
    }

    /**
     * Clears the loop flags, waits for the capture thread and then the encoder thread, and only
     * then stops and releases the record and codec, so neither thread uses them after release.
     * Afterwards it releases the effects and clears the active channels, the free pool and the
     * encode queue; destroy changes only logging.
     */
    public void stopCapture(boolean destroy) {

        frameSequence = 0;
        encodedFramesPerSecond = 0;
        running = false;
        capturing = false;
        recording = false;

        if (!destroy)
            LogUtils.debug(TAG, "Begin to stop and release JNI layer components");

        try {

            captureThread.join();
            LogUtils.debug(TAG, "wait audio capture thread exit successfully");

            // The encoder loop checks recording at least every 200 ms while idle, which keeps this
            // join short.
            encoderThread.join();
            LogUtils.debug(TAG, "wait audio encoder thread exit successfully");

            LogUtils.debug(TAG, "Stop and release resource mAudioRecorder");
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;

            LogUtils.debug(TAG, "Stop and release resource mAudioCodec");
            audioEncoder.stop();
            audioEncoder.release();
            audioEncoder = null;

            clearEncodeQueue();

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.debug(TAG, "Exception occur in the stop method of TVUAudioRecorder:" + e.getMessage());
        }

        if (dumpEnabled) {
            try {
                dumpStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        capturing = false;
        releaseEchoCanceler();
        releaseNoiseSuppressor();
        releaseGainControl();
        if (activeChannels != null) {
            activeChannels.clear();
        }
        if (freeFrames != null) {
            freeFrames.clear();
        }
        if (encodeQueue != null) {
            encodeQueue.clear();
        }
    }

    /**
     * Receives audio the WebRTC track has played. It acts only when legacy mode is off or AGApi
     * has not joined successfully, and only while ChatSettingView.enableExtraLog is set: it pairs
     * two consecutive callbacks into one buffer, expands it to stereo with interleaveStereo and
     * offers it to agoraPlaybackQueue for encodeFrame to mix. halfToggle starts false, so the
     * first callback fills the second half and is sent out with a zeroed first half.
     */
    @Override
    public void onAudioDataPlayed(ByteBuffer playedData) {
        if (!ChatSettingView.enableLegacyMode || !AGApi.getInstance().isJoinSuccess()) {
            if (ChatSettingView.enableExtraLog) {
                if (firstHalfBuffer == null) {
                    // get(byte[]) reads a full array, so each later buffer needs at least the
                    // first buffer's capacity remaining.
                    firstHalfBuffer = new byte[playedData.capacity()];
                    secondHalfBuffer = new byte[playedData.capacity()];
                }
                if (halfToggle) {
                    playedData.get(firstHalfBuffer);
                } else {
                    playedData.get(secondHalfBuffer);
                    mergedBuffer = new byte[firstHalfBuffer.length + secondHalfBuffer.length];
                    System.arraycopy(firstHalfBuffer, 0, mergedBuffer, 0, firstHalfBuffer.length);
                    System.arraycopy(secondHalfBuffer, 0, mergedBuffer, firstHalfBuffer.length, secondHalfBuffer.length);

                    FrameChunk frame = new FrameChunk();
                    frame.timestamp = System.currentTimeMillis() * 1000 * 1000;
                    // frame.data is null on a new chunk, so interleaveStereo allocates the doubled
                    // array.
                    frame.data = interleaveStereo(mergedBuffer, frame.data);
                    // offer drops the frame when five are already waiting.
                    agoraPlaybackQueue.offer(frame);
                }
                halfToggle = !halfToggle;
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Legacy-mode path for playback audio: copies data into a new array, so the queued chunk
     * shares nothing with the caller's buffer, and offers it to agoraPlaybackQueue with a
     * wall-clock nanosecond stamp. A full queue is emptied first, so old playback is discarded
     * rather than the new chunk; the format parameters are not consulted.
     */
    public void onAgoraAudioData(byte[] data, int samplesPerSec, int bytesPerSample, int channels, int channelMask) {
        if (!ChatSettingView.enableLegacyMode) {
            return;
        }

        if (agoraPlaybackQueue.remainingCapacity() == 0) {
            LogUtils.error(TAG, "onAgoraAudioPlayed: clear queue ");
            clearEncodeQueue();
        }

        byte[] temp = new byte[data.length];
        System.arraycopy(data, 0, temp, 0, data.length);

        FrameChunk frame = new FrameChunk();
        frame.timestamp = System.currentTimeMillis() * 1000 * 1000;
        frame.data = temp;
        agoraPlaybackQueue.offer(frame);
    }

    /**
     * One pass of the capture loop: reads numBytes into a pooled or new chunk, stamps it with
     * wall-clock nanoseconds, applies mute or volume, publishes a left-channel copy to
     * captureQueue, updates the statistics and the level, smooths the timestamp outside PIP and
     * queues the chunk for encoding. With no recorder it sleeps 20 ms and produces silence, so
     * downstream timing keeps going.
     */
    public void captureFrame(int numBytes, AudioRecord recorder) {
        if (paused) {
            return;
        }

        long now = System.currentTimeMillis() * 1000 * 1000;        // nanoseconds
        int bytesRead = 0;

        FrameChunk frame = freeFrames.poll();      // take a free frame chunk container if one is available

        if (frame == null) {
            frame = new FrameChunk();
            frame.data = new byte[numBytes];
        }
        frame.count = frameSequence++;
        frame.timestamp = now;

        if (recorder != null) {
            if (muted) {
                // The read still happens while muted, so the record keeps draining; only the data
                // is zeroed.
                bytesRead = recorder.read(frame.data, 0, numBytes);
                Arrays.fill(frame.data, (byte) 0x00);
            } else {
                bytesRead = recorder.read(frame.data, 0, numBytes);
                // The array returned by applyVolume replaces frame.data and is also pushed to
                // MediaEngine.
                frame.data = AudioMixer.getInstance().applyVolume(frame.data, bytesRead);
                MediaEngine.getInstance().pushData(frame.data);
            }
        } else {
            // if recorder is null, fill data with 0
            try {
                Thread.sleep(20);   // comply with the actual frame interval
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Arrays.fill(frame.data, (byte) 0x00);
        }
        // PIP counts as active when a PIP source id is configured or the device profile reports
        // it; the encoder thread repeats the same test on every loop.
        boolean isPip = ParseSettings.getInstance().newSettings().pipSourceId != 0 || DeviceProfile.getInstance().isPipActive();

        if (!isPip) {
            updateFps(numBytes);
        }

        // A negative read counts as an underrun for updateFps; the chunk is still queued for
        // encoding below, but without a captureQueue copy or a level update.
        if (bytesRead < 0) {
            underrunCount++;
            LogUtils.error(TAG, "getting audio raw data failed");
        } else {

            // Both branches keep only the left channel: each 4-byte stereo frame contributes its
            // first 2 bytes, halving the length.
            if (!pipMode) {
                FrameChunk frame1 = new FrameChunk();
                frame1.data = new byte[frame.data.length >> 1];
                frame1.data = deinterleaveStereo(frame.data, frame1.data);
                frame1.timestamp = frame.timestamp;
                captureQueue.offer(frame1);
            } else {
                FrameChunk frame1 = new FrameChunk();
                frame1.data = new byte[frame.data.length >> 1];
                frame1.data = deinterleaveStereo(frame.data, frame1.data);
                frame1.timestamp = frame.timestamp;
                captureQueue.offer(frame1);
            }

            // The level is computed on the full interleaved chunk, with the timestamp converted
            // from nanoseconds to microseconds for the 250 ms throttle.
            updateMicLevel(frame.data, bytesRead, frame.timestamp / 1000);
        }


        // Smoothing is skipped in PIP, where the chunk keeps its raw nanosecond time.
        if (!isPip) {
            adjustTimestamp(frame);
        }

        // Both arms of the conditional give isPip, so chunks go to primaryQueue during PIP and to
        // encodeQueue otherwise; a full queue drops the chunk.
        if (pipMode ? isPip : isPip) {
            primaryQueue.offer(frame);
        } else {
            encodeQueue.offer(frame);
        }
    }

    /**
     * Copies each 16-bit mono sample into both left and right, doubling the length; destination is
     * reused only if it already has exactly that size. Example: bytes a,b,c,d become
     * a,b,a,b,c,d,c,d. source must have an even length, because each even index also reads the
     * byte after it.
     */
    public byte[] interleaveStereo(@NonNull byte[] source, byte[] destination) {
        int expectedSize = source.length << 1;
        if (destination == null || destination.length != expectedSize) {
            destination = new byte[expectedSize];
        }
        for (int i = 0; i < source.length; i++) {
            if (i % 2 == 0) {
                destination[2 * i] = source[i];
                destination[2 * i + 1] = source[i + 1];
            } else {
                destination[2 * i] = source[i-1];
                destination[2 * i + 1] = source[i];
            }
        }

        return destination;
    }

    /**
     * Keeps the first 16-bit sample of every 4-byte stereo frame, giving half as many bytes;
     * destination is reused only if its length already matches. Example:
     * L0a,L0b,R0a,R0b,L1a,L1b,R1a,R1b becomes L0a,L0b,L1a,L1b.
     */
    public byte[] deinterleaveStereo(@NonNull byte[] source, byte[] destination) {
        int expectedSize = source.length >> 1;
        if (destination == null || destination.length != expectedSize) {
            destination = new byte[expectedSize];
        }
        int i = 0;
        while (i < destination.length) {
            if (i % 2 == 0) {
                destination[i] = source[i * 2];
            } else {
                destination[i] = source[i * 2 - 1];
            }
            i++;
        }

        return destination;
    }

    /**
     * Registers bluetoothReceiver once until the next unregister, first starting an A2DP check so
     * that a device already connected before registration is picked up too.
     */
    public void registerBluetoothReceivers() {
        if (!receiversRegistered) {
            checkBluetoothA2dp();
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
            IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            IntentFilter filter4 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            IntentFilter filter5 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            IntentFilter filter6 = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            filter6.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            IntentFilter filter7 = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            IntentFilter filter8 = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            // The same receiver is registered under nine filters; a single unregisterReceiver call
            // removes all of them.
            context.registerReceiver(bluetoothReceiver, filter);
            context.registerReceiver(bluetoothReceiver, filter1);
            context.registerReceiver(bluetoothReceiver, filter2);
            context.registerReceiver(bluetoothReceiver, filter3);
            context.registerReceiver(bluetoothReceiver, filter4);
            context.registerReceiver(bluetoothReceiver, filter5);
            context.registerReceiver(bluetoothReceiver, filter6);
            context.registerReceiver(bluetoothReceiver, filter7);
            context.registerReceiver(bluetoothReceiver, filter8);

            receiversRegistered = true;
        }
    }
    /**
     * Guards both registration and unregistration, so neither runs twice in a row.
     */
    private boolean receiversRegistered = false;

    /**
     * Routing is returned to the baseline before the receiver stops listening.
     */
    public void unregisterBluetoothReceivers() {
        if (receiversRegistered) {
            resetAudioManager(audioManager);
            context.unregisterReceiver(bluetoothReceiver);
            receiversRegistered = false;
        }
    }

    /**
     * Loops while recording is true. Outside PIP, or in PIP when neither bypass flag is set, it
     * empties the PIP queues and encodes chunks from encodeQueue, returning each one to
     * freeFrames; while PIP bypass is active it empties encodeQueue and mixes primary and
     * secondary chunks instead.
     */
    public class AudioEncoderThread extends Thread {

        @Override
        public void run() {

            Thread.currentThread().setName("Thread-AudioEncoder");

            try {
                while (recording) {

                    queuedInputs = encodeQueue.size();

                    boolean isPip = ParseSettings.getInstance().newSettings().pipSourceId != 0 || DeviceProfile.getInstance().isPipActive();
                    // Reads as !isPip || (!bypassPipeline && !isBypassEnabled()), because && binds
                    // tighter than ||.
                    if (!isPip || !FrameHandler.bypassPipeline && !FrameHandler.isBypassEnabled()) {

                        // Emptying the PIP queues here means chunks left over from an earlier PIP
                        // period are not mixed when bypass starts again.
                        if (primaryQueue.size() != 0) {
                            primaryQueue.clear();
                        }
                        if (secondaryQueue.size() != 0) {
                            secondaryQueue.clear();
                        }
                        // The 200 ms timeout lets the loop see recording turn false even when no
                        // chunks arrive.
                        FrameChunk frame = encodeQueue.poll(200, TimeUnit.MILLISECONDS);
                        if (frame != null) {

                            encodeFrame(frame);
                            freeFrames.offer(frame);
                        }
                        continue;
                    }
                    if (queuedInputs != 0) {
                        encodeQueue.clear();
                    }
                    mixPendingFrames();
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } finally {
                LogUtils.debug(TAG, "Exit Audio Encoder thread");
            }

        }
    }

    /**
     * Reads chunks of audioBufferSize / 2 bytes at urgent-audio priority until running is cleared;
     * the blocking AudioRecord.read sets the pace of the loop.
     */
    private class AudioCaptureThread extends Thread {

        private AudioCaptureThread() {
        }

        @Override
        public void run() {

            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            Thread.currentThread().setName("Thread-AudioCapure");

            while (running) {
                captureFrame(audioBufferSize / 2, audioRecord);
            }

            LogUtils.debug(TAG, "Exit audio capture thread");
        }
    }

    public void setLevelListener(LevelListener listener) {
        this.levelListener = listener;
    }

    /**
     * Empties only agoraPlaybackQueue, dropping queued playback audio; encodeQueue is left as is.
     */
    public void clearEncodeQueue() {
        agoraPlaybackQueue.clear();
    }

    /**
     * Routes audio through the Bluetooth headset over SCO after the baseline reset; only Samsung
     * devices are put into communication mode first.
     */
    public void enableBluetoothMic() {
        currentAudioChannel = "channel_bluetooth";
        resetAudioManager(audioManager);
        if (Build.MANUFACTURER.equals("samsung")) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        LogUtils.debug(TAG, "enableBluetooth: mCurrentAudioChannel = " + currentAudioChannel);
    }

    /**
     * Selects the wired headset in communication mode after the baseline reset.
     */
    public void enableWiredHeadset() {
        currentAudioChannel = "channel_headset";
        resetAudioManager(audioManager);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setWiredHeadsetOn(true);
        LogUtils.debug(TAG, "enableWireHeadSet: mCurrentAudioChannel = " + currentAudioChannel);
    }

    /**
     * Records channel_mic as the current route, then chooses: with a USB device attached, the UVC
     * source in normal mode; in PIP, speakerphone, with communication mode only while a headset is
     * plugged; otherwise, speakerphone in communication mode.
     */
    public void enableSpeakerphone() {
        currentAudioChannel = "channel_mic";
        if (TVUUVCCameraManager.getInstance().IsUSBDeviceConnected()) {
            enableUvcSource();
            LogUtils.debug(TAG, "enableUVCSource: ");
        } else if (pipMode) {
            if (headsetPlugged) {
                resetAudioManager(audioManager);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(true);
                LogUtils.debug(TAG, "enableSpeaker: HEADSET");
            } else {
                resetAudioManager(audioManager);
                audioManager.setSpeakerphoneOn(true);
                LogUtils.debug(TAG, "enableSpeaker: UNPLUGGED");
            }
        } else {
            resetAudioManager(audioManager);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);
            LogUtils.debug(TAG, "enableSpeaker: " + audioManager.isSpeakerphoneOn());
        }
    }

    /**
     * Leaves routing at the baseline in normal mode; enableSpeakerphone chooses this when a USB
     * device is attached.
     */
    public void enableUvcSource() {
        resetAudioManager(audioManager);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Switches only the AudioManager mode, leaving the speaker, headset and SCO settings
     * unchanged.
     */
    public void setCommunicationMode(boolean isOn) {
        if (isOn) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }
}
