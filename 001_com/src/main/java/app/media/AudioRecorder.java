/*
 * Captures stereo 16-bit PCM from the microphone, smooths its timestamps, can mix in far-end
 * audio, and encodes it to AAC for TVUEngine. It also hands raw and mono copies of each frame to
 * other consumers. A capture thread fills pooled 3840-byte buffers (20 ms at 48 kHz stereo) and
 * routes them to captureQueue or sourceQueue. An encoder thread drains them through encodeAudio,
 * which mixes from mixQueue, feeds MediaCodec and forwards each encoded frame. Routing between the
 * built-in mic, a wired headset and Bluetooth SCO is driven by device callbacks and a broadcast
 * receiver, tracked in activeChannels and the static currentChannel, and applied by restarting the
 * AudioRecord with a matching source; startCapture follows construction, and stopCapture joins
 * both threads before releasing the recorder and codec.
 */
package app.media;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import androidx.annotation.NonNull;

import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.audio.LevelListener;
import com.gardario.android.anywhere.channel.StatusCallback;
import com.gardario.android.anywhere.engine.MediaEngine;
import com.gardario.android.anywhere.stats.ParseSettings;
import com.gardario.android.anywhere.uvccamera.TVUUVCCameraManager;
import com.gardario.android.engine.TVUEngine;

import app.util.LogUtil;
import app.common.PermissionUtil;
import app.util.TimedBuffer;
import app.system.EventBusHolder;
import app.system.PermissionState;
import app.ui.NamedValue;
import com.gardario.android.anywhere.component.ChatSettingView;
import app.settings.ConfigManager;
import app.flags.SyncFeature;
import app.lazy.LazyFeature;
import flags.FeatureFlags;
import audio.AudioMixer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.voiceengine.WebRtcAudioTrack;

/**
 * Receives played-out audio buffers through onAudioDataPlayed, which may turn them into frames on
 * mixQueue.
 */
public class AudioRecorder implements WebRtcAudioTrack.AudioCallBack {

    /**
     * Per-second capture statistics published by updateFpsStats: the frames counted in the last
     * window and the reads in it that returned an error code.
     */
    public static long lastAudioFrames = 0, lastAudioErrors = 0;
    /**
     * Mean absolute deviation of the capture interval from 20 ms, in whole milliseconds, over the
     * last one-second window.
     */
    public static double averageOffset = 0;
    /**
     * Snapshot of captureQueue's size, taken on each pass of the encoder loop.
     */
    public static int encoderQueueSize = 0;

    /**
     * Encoded output buffers counted in the last one-second window; updated in encodeAudio and
     * zeroed by stopCapture.
     */
    public static int captureFps = 0;
    /**
     * Stays 0 unless enableEchoCanceler fails: 1 when the effect is unavailable, 2 when creation
     * returned null, 3 when enabling it did not return success.
     */
    public static int echoCancelerError = 0;
    public static boolean echoCancelerEnabled = false;

    /**
     * Set true at the end of a successful startCapture and cleared by stopCapture.
     */
    public static boolean running = false;
    /**
     * Mono copy of each successful capture frame, holding one 16-bit channel at half the stereo
     * length. The capacity is 5, and offer drops new frames while the queue is full.
     */
    public static BlockingQueue<TimedBuffer> pcmFrameQueue = new LinkedBlockingQueue<>(5);

    /**
     * Static, so getCurrentChannel reflects the last route applied by any instance; the code here
     * sets it only to "channel_mic", "channel_headset" or "channel_bluetooth".
     */
    private static String currentChannel = "channel_mic";
    private String tag = "TVUAudioRecorder";
    private int sampleRate = 48000;
    /**
     * Two, matching CHANNEL_IN_STEREO capture and the channel count given to the encoder format.
     */
    private final int channelCount = 2;
    private int minBufferSize = 0;
    private AudioRecord audioRecord;
    private long fpsFrameCount = 0;
    /**
     * Failed reads in the current one-second window; published to lastAudioErrors and then reset.
     */
    private long errorCount = 0;
    private double offsetSum = 0;

    private int captureFpsCount = 0;

    private long lastCaptureFpsTime = 0;
    private long lastFrameTime = 0, lastFpsTime = 0;
    private MediaCodec audioCodec = null;
    private String mimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
    private final int bitrate = 128000;
    private AudioCaptureThread captureThread;
    private final int bufferCount = 5;
    /**
     * Capture hands full buffers to the encoder through this queue, and the encoder offers each
     * one back to freeBufferPool after encoding, so both queues circulate the same buffer objects.
     */
    private BlockingQueue<TimedBuffer> captureQueue = new LinkedBlockingQueue<>(bufferCount);
    private BlockingQueue<TimedBuffer> freeBufferPool = new LinkedBlockingQueue<>(bufferCount);
    /**
     * Loop condition of the capture thread; volatile so a change made by the controlling thread is
     * seen before it joins the thread.
     */
    private volatile boolean capturing = false;
    /**
     * Loop condition of the encoder thread, cleared by stopCapture before it joins that thread.
     */
    public volatile boolean encoding = false;
    /**
     * Reused by every encodeAudio call, so it belongs to the encoder thread alone.
     */
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private final AudioEncoderThread encoderThread = new AudioEncoderThread();
    /**
     * Ring of the last four frame intervals, in nanoseconds, averaged by adjustTimestamp.
     */
    private final int[] timestampDeltas = new int[4];
    private long lastTimestamp = 0;
    private int deltaIndex = 0;
    /**
     * Smoothed timeline in nanoseconds; lastAdjustedTimestamp is the base to which the next
     * averaged interval is added.
     */
    private long adjustedTimestamp = 0, lastAdjustedTimestamp = 0;
    private Context context;
    private int audioSessionId;
    private AcousticEchoCanceler echoCanceler;
    private NoiseSuppressor noiseSuppressor;
    private AutomaticGainControl gainControl;
    private AudioManager audioManager;
    /**
     * Sequence number written into each capture buffer's width field; reset by stopCapture.
     */
    private int captureIndex = 0;
    /**
     * Set only by startBluetoothSco; stopBluetoothSco does nothing unless it is true.
     */
    private boolean scoRequested = false;
    /**
     * Time of the last level report, in the same microsecond units as the value updateLevel
     * receives.
     */
    private long lastLevelTime = 0;
    private LevelListener levelListener;
    private final int maxQueueSize = 5;
    /**
     * Frames captured while muted. mixAndEncodePip consumes them together with pipSourceQueue, and
     * the encoder thread clears them on its normal path.
     */
    private BlockingQueue<TimedBuffer> sourceQueue = new LinkedBlockingQueue<>(maxQueueSize);
    private BlockingQueue<TimedBuffer> pipSourceQueue = new LinkedBlockingQueue<>(maxQueueSize);
    private final int pipQueueSize = 5;
    /**
     * Far-end audio to mix into outgoing frames. onAudioDataPlayed and enqueueAgoraAudio fill it,
     * encodeAudio polls one frame per captured frame, and routing changes and timestamp resets
     * clear it.
     */
    private BlockingQueue<TimedBuffer> mixQueue = new LinkedBlockingQueue<>(pipQueueSize);
    /**
     * Routes that are currently available, held as channel strings; the device callback, the
     * Bluetooth paths and checkHeadset add and remove entries.
     */
    private Set<String> activeChannels = new HashSet<>(3);
    /**
     * Written only while speakerMode is true; it decides whether enableMicChannel uses
     * communication mode.
     */
    private boolean headsetActive;
    private boolean speakerMode;
    /**
     * Target spacing between reads, recomputed by initAudioRecord; 20 ms for 3840-byte stereo
     * 16-bit frames at 48 kHz.
     */
    private long mDesiredAudioCaptureIntervalNanoSec = 20 * 1000000L;
    /**
     * Mirror of the connected devices, kept only by the device callback; isWiredHeadsetConnected
     * scans it.
     */
    private List<AudioDeviceInfo> devices = new ArrayList<>();
    private AudioDeviceCallback deviceCallback;
    /**
     * Presentation time in microseconds of the last frame encodeAudio accepted; frames stamped
     * earlier are dropped.
     */
    private long lastEncodeTimestamp = 0;
    private long mLastAudioCaptureTimeNanoSec = 0;
    /**
     * A read that completes less than 5 ms after the previous one makes captureFrame sleep.
     */
    private final long mMinimaAudioCaptureTimeNanoSec = 5 * 1000000L;
    /**
     * Scratch arrays for onAudioDataPlayed: the two halves of a playback pair and their
     * concatenation before interleaving.
     */
    private byte[] pipBufferA, pipBufferB, mixBuffer;
    /**
     * Flips on each playback callback to choose which half buffer is filled next.
     */
    private boolean pipToggle;


    /**
     * Builds the recorder and encoder and starts watching audio devices. Speaker mode uses the
     * DEFAULT source, otherwise VOICE_COMMUNICATION. Nothing is captured until startCapture.
     */
    public AudioRecorder(Context context, boolean isSpeakerMode) {
        this.context = context;
        this.speakerMode = isSpeakerMode;
        int audioSource = isSpeakerMode ? MediaRecorder.AudioSource.DEFAULT : MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        TVUEngine.getInstance().setEnableStereoEncode(true);
        initAudioRecord(audioSource, sampleRate, channelConfig, audioFormat);
        // 3840 bytes is one 20 ms frame: 960 samples × 2 channels × 2 bytes at 48 kHz, the same
        // size captureFrame reads.
        initEncoder(mimeType, sampleRate, channelCount, bitrate, 3840);
        Arrays.fill(timestampDeltas, 1 / sampleRate * 1_000_000_000);
        audioSessionId = audioRecord.getAudioSessionId();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        MediaEngine.getInstance().setAudioParams(bitrate, sampleRate, channelConfig);

        // The callback keeps devices current and reacts only to edges. Plugged runs only when the
        // headset channel is not already active, and unplugged only when it is, so repeated
        // notifications for the same state do nothing.
        audioManager.registerAudioDeviceCallback(deviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                super.onAudioDevicesAdded(addedDevices);
                LogUtil.logInfo(tag, "onAudioDevicesAdded: " + addedDevices.length);
                devices.addAll(Arrays.asList(addedDevices));
                boolean connect = isWiredHeadsetConnected();
                if (!activeChannels.contains("channel_headset") && connect)
                    onHeadsetPlugged();
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                super.onAudioDevicesRemoved(removedDevices);
                LogUtil.logInfo(tag, "onAudioDevicesRemoved: " + removedDevices.length);
                devices.removeAll(Arrays.asList(removedDevices));
                boolean connect = isWiredHeadsetConnected();
                if (activeChannels.contains("channel_headset") && !connect)
                    onHeadsetUnplugged();

            }
        }, null);
    }

    /**
     * Adds bufferCount buffers of len bytes. Once the pool holds five, offer returns false, so
     * extra buffers from repeated calls are discarded.
     */
    private void allocateBuffers(int len) {
        for (int i = 0; i < bufferCount; i++) {
            TimedBuffer buf = new TimedBuffer();
            buf.data = new byte[len];
            freeBufferPool.offer(buf);
        }
    }

    /**
     * Changes only the audio source and keeps the current rate, channel mask and format; does
     * nothing before any recorder exists.
     */
    private void restartWithSource(int mode) {
        if (audioRecord == null)
            return;
        restartAudioRecorder(mode, audioRecord.getSampleRate(), audioRecord.getChannelConfiguration(), audioRecord.getAudioFormat());
    }

    /**
     * Replaces the AudioRecord only when a parameter differs; without RECORD_AUDIO it posts a
     * denial message and changes nothing. Example: current source VOICE_COMMUNICATION, requested
     * CAMCORDER, with the same rate, mask and format, so it stops the capture thread, rebuilds the
     * recorder and restarts capture.
     */
    private void restartAudioRecorder(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat) {
        synchronized (this) {
            if (!PermissionUtil.hasPermission(context, Manifest.permission.RECORD_AUDIO)) {
                EventBus mBus = EventBusHolder.getInstance().getBus();
                if (mBus != null) {
                    mBus.post(PermissionState.PermissionMsgType.MSG_TYPE_DENY_RECORD_AUDIO_PERMISSION);
                }
                return;
            }

            if (audioRecord == null)
                return;

            int mCurrentAudioSource = audioRecord.getAudioSource();
            int mCurrentSampleRate = audioRecord.getSampleRate();
            int mCurrentChannelConfig = audioRecord.getChannelConfiguration();
            int mCurrentAudioFormat = audioRecord.getAudioFormat();

            boolean exist_record_param = ((audioSource == mCurrentAudioSource) && (sampleRateInHz == mCurrentSampleRate) && (channelConfig == mCurrentChannelConfig) && (audioFormat == mCurrentAudioFormat));
            // All four values match, so it returns without interrupting capture; repeated route
            // calls rely on this.
            if (exist_record_param) {
                return;
            }

            LogUtil.logInfo(tag, "restartAudioRecorder: audio source = " + audioSource + ", sampleRate = " + sampleRateInHz
                    + ", channelConfig = " + channelConfig + ", audio format = " + audioFormat);

            // The capture thread reads from audioRecord on every pass. Clearing capturing and
            // joining the thread ensures it has exited before the recorder is released.
            capturing = false;

            try {
                // Drops frames from the old recorder that are still waiting for the encoder.
                captureQueue.clear();
                if (captureThread != null) {
                    captureThread.join();
                    captureThread = null;
                }
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
                initAudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat);

                int retry = 0;
                // An AudioRecord can be constructed yet not initialized, so the state is polled.
                // Up to nine more constructions run 100 ms apart, about one second in all. On the
                // tenth check a sticky message is posted and the method returns with capturing
                // false and no capture thread.
                while (audioRecord != null && audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    Thread.sleep(100);
                    retry++;
                    if (retry >= 10) {
                        EventBus bus = EventBusHolder.getInstance().getBus();
                        if (bus != null) {
                            bus.postSticky(new NamedValue("Can not init audio record!"));
                        }
                        return;
                    }
                    LogUtil.logInfo(tag, "restartAudioRecorder: init audioRecorder failed, retry: " + (retry));
                    initAudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat);
                }
                // If construction threw, audioRecord is null: recording is skipped but a capture
                // thread still starts, and captureFrame then produces 20 ms silent frames.
                if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
                    audioRecord.startRecording();
                capturing = true;
                captureThread = new AudioCaptureThread();
                captureThread.start();

            } catch (InterruptedException exception) {
                // An interrupt during the join or a retry sleep ends the restart with capture
                // stopped.
                exception.printStackTrace();
            }
        }
    }

    /**
     * Runs on the encoder thread. It smooths the frame's timestamp, drops the frame if time went
     * backwards, mixes in one far-end frame if one is queued, sends the PCM to AGApi, queues it to
     * MediaCodec, then drains every ready output buffer to TVUEngine.
     */
    private void encodeAudio(TimedBuffer timedBuffer) {
        if (audioCodec == null) {
            LogUtil.logInfo(tag, "audioEncode: restart audio encoder");
            return;
        }

        TimedBuffer modifyDataBuffer = adjustTimestamp(timedBuffer);
        final long presentationTimeUs = modifyDataBuffer.timestamp;


        // Equal timestamps pass and only a strictly earlier one is dropped, which keeps encoder
        // input time monotonic.
        if (lastEncodeTimestamp > presentationTimeUs) {
            LogUtil.logDebugWithTag(tag, "audioEncode: timestamp is error timestamp: " + lastEncodeTimestamp);
            return;
        }
        lastEncodeTimestamp = presentationTimeUs;
        // At most one far-end frame is used per captured frame. If mixing returns null, the
        // captured frame is dropped as well.
        TimedBuffer mixBuffer = mixQueue.poll();

        if (mixBuffer != null) {
            byte[] mixData = AudioMixer.getInstance().mixAudio(modifyDataBuffer.data, mixBuffer.data, mixBuffer.height == 5);
            if (mixData == null) {
                LogUtil.logDebugWithTag(tag, "handlePIPAudio: source data length: " + modifyDataBuffer.data.length + ", mix data length: " + mixBuffer.data.length);
                return;
            } else {
                modifyDataBuffer.data = mixData;
            }
        }

        // AGApi receives the PCM, mixed or not, before encoding, with its time converted from
        // microseconds to milliseconds.
        AGApi.getInstance().sendAudioFrame(modifyDataBuffer.data, presentationTimeUs / 1000);

        // Input capture buffers
        try {
            ByteBuffer[] encoderInputBuffers = audioCodec.getInputBuffers();
            // Waits at most 2 ms for an input slot; if none is free, this frame's PCM is not
            // encoded.
            int inputBufferIndex = audioCodec.dequeueInputBuffer(2000);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = null;
                // From API 21, getInputBuffer returns a cleared buffer for the index; older
                // releases use the array, which must be cleared explicitly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    inputBuffer = audioCodec.getInputBuffer(inputBufferIndex);
                } else {
                    inputBuffer = encoderInputBuffers[inputBufferIndex];
                    inputBuffer.clear();
                }
                if (null != inputBuffer) {
                    inputBuffer.put(modifyDataBuffer.data);
                }
                // The time is already in microseconds, as MediaCodec expects, because
                // adjustTimestamp divided nanoseconds by 1000.
                audioCodec.queueInputBuffer(inputBufferIndex, 0, modifyDataBuffer.data.length, presentationTimeUs, 0);
            } else {
                LogUtil.logDebugWithTag(tag, "No available audio input buffer");
            }
        } catch (Exception exception) {
            LogUtil.logDebugWithTag(tag, "audio encoder getInputBuffers:exception");
        }
        // Output encoded buffers
        try {
            ByteBuffer encoderOutputBuffers[] = audioCodec.getOutputBuffers();
            // Loops until dequeueOutputBuffer returns a negative code, each wait lasting up to 2
            // ms, so one input can yield zero or several outputs.
            while (true) {
                int encoderIndex = audioCodec.dequeueOutputBuffer(bufferInfo, 2000);
                if (encoderIndex >= 0) {
                    ByteBuffer outputBuffer = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        outputBuffer = audioCodec.getOutputBuffer(encoderIndex);
                    } else {
                        outputBuffer = encoderOutputBuffers[encoderIndex];
                    }
                    if (outputBuffer != null) {
                        // Codec config data is released and skipped. The continue keeps the same
                        // index from being released again at the end of the loop.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            LogUtil.logInfo(tag, "audioEncode: ignore the config buffer");
                            audioCodec.releaseOutputBuffer(encoderIndex, false);
                            continue;
                        }
                        // Sends the encoded bytes with a millisecond timestamp; the last argument
                        // is 1 when AppConfig.sendFlag is set.
                        TVUEngine.getInstance().sendFrame(outputBuffer, bufferInfo.size, bufferInfo.offset,
                                bufferInfo.presentationTimeUs / 1000, 0, AppConfig.sendFlag ? 1 : 0);

                        // Wall-clock milliseconds minus the frame's millisecond time; it is only
                        // logged, and only when zero or negative.
                        long coding_time = System.currentTimeMillis() - bufferInfo.presentationTimeUs / 1000;
                        if (coding_time <= 0) {
                            LogUtil.logDebugWithTag(tag, "modifyFrameTimestamp: " + timedBuffer.width + " encode presentationTimeUs:"
                                    + bufferInfo.presentationTimeUs / 1000 + " coding time(ms):" + coding_time);
                        }

                        long curtime = System.currentTimeMillis();
                        // Counts output frames per second, and the frame that closes a window is
                        // not counted in the new one. At 20 ms per frame, about 49 increments fall
                        // between two rollovers, so captureFps reads about 49.
                        if (curtime - lastCaptureFpsTime >= 1000) {
                            lastCaptureFpsTime = curtime;
                            captureFps = captureFpsCount;
                            captureFpsCount = 0;
                        } else {
                            captureFpsCount++;
                        }
                    }
                    audioCodec.releaseOutputBuffer(encoderIndex, false);
                } else {
                    break;
                }
            }
        } catch (Exception exception) {
            LogUtil.logDebugWithTag(tag, "audio encoder getOutputBuffers:exception");
        }
    }

    /**
     * Mix with PIP
     */
    private void mixAndEncodePip() {
        // Waits up to 20 ms on each queue in turn, so one call can block for about 40 ms. If both
        // frames arrive, source and pip are mixed and encoded. A lone source frame is dropped, a
        // lone pip frame is encoded as it is, and when neither arrives it sleeps 5 ms.
        try {
            TimedBuffer pipBuffer = pipSourceQueue.poll(20, TimeUnit.MILLISECONDS);
            TimedBuffer sourceBuffer = sourceQueue.poll(20, TimeUnit.MILLISECONDS);

            if (pipBuffer != null && sourceBuffer != null) {
                byte[] mixData = AudioMixer.getInstance().mixAudio(sourceBuffer.data, pipBuffer.data, pipBuffer.height == 2);
                if (mixData == null) {
                    LogUtil.logDebugWithTag(tag, "handlePIPAudio: " + pipBuffer.data.length + ",    " + sourceBuffer.data.length);
                    return;
                } else {
                    // The mix is encoded in the pip buffer, so it carries the pip frame's
                    // timestamp rather than the source frame's.
                    pipBuffer.data = mixData;
                    encodeAudio(pipBuffer);
                }
            } else if (sourceBuffer != null) {
                return;
            } else if (pipBuffer != null) {
                encodeAudio(pipBuffer);
            } else {
                Thread.sleep(5);
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Called once per unmuted capture frame. Times come from the millisecond wall clock scaled to
     * nanoseconds, so intervals have 1 ms resolution. Once a second has passed, it publishes the
     * counters and resets them; otherwise it adds |interval − 20 ms|. Example: frames 23 ms apart
     * each add 3, so 50 of them give averageOffset 3.0.
     */
    private void updateFpsStats() {
        long currentTimestamp = System.currentTimeMillis() * 1000 * 1000;
        if (currentTimestamp - lastFpsTime >= 1000 * 1000 * 1000) {
            // Logs only when the window had both frames and errors.
            if (fpsFrameCount > 0 && errorCount > 0) {
                LogUtil.logDebugWithTag(tag, "Audio FPS:" + fpsFrameCount + ":" + errorCount
                        + ", offsetAvg:" + averageOffset);
            }
            lastFpsTime = currentTimestamp;
            lastAudioFrames = fpsFrameCount;
            lastAudioErrors = errorCount;
            // When no frame was counted, the division is skipped and averageOffset keeps its
            // previous value.
            if (fpsFrameCount > 0) {
                averageOffset = (offsetSum / fpsFrameCount);
            }
            fpsFrameCount = 0;
            errorCount = 0;
            offsetSum = 0;
        } else {
            // The frame that closes a window does not update lastFrameTime, so the next interval
            // spans two frames, about 40 ms at the normal rate.
            long frameInterval = (currentTimestamp - lastFrameTime);
            lastFrameTime = currentTimestamp;
            offsetSum += Math.abs(frameInterval / 1000000 - 20);
            fpsFrameCount++;
        }
    }

    /**
     * Reports the peak level as 0..60 to levelListener, at most every 250 ms. time_ms receives
     * buf.timestamp/1000, which is microseconds, so 250 * 1000 means 250 ms. Only positive samples
     * can raise the peak, and the whole array is scanned.
     */
    private void updateLevel(byte[] raw, int len, long time_ms) {
        //250ms interval
        if (time_ms - lastLevelTime < 250 * 1000) {
            return;
        }
        lastLevelTime = time_ms;

        int offset = 0;
        int maxAmplitude = 0;
        while (offset < raw.length) {
            // Little-endian decode: the low byte is masked to unsigned and the high byte keeps its
            // sign, which gives the signed 16-bit sample.
            short value = (short) ((raw[offset] & 0xff) + ((int) raw[offset + 1] << 8));
            if (maxAmplitude < value) {
                maxAmplitude = value;
            }
            offset += 2;
        }

        int db = 0;
        if (maxAmplitude < 1) {
            db = -60;
        } else {
            // Level in dBFS relative to 32767, minus 0.5, and the cast truncates toward zero.
            // Example: a peak of 3277 gives log10 ≈ −1, so −20.5, which becomes −20.
            db = (int) (20 * Math.log10(((0.0 + maxAmplitude) / 32767)) - 0.5);
        }
        // Maps −60..0 dBFS onto 0..60; below −60 reads 0 and above 0 is clamped to 60. Example:
        // −20 becomes 40, and silence (peak < 1, so −60) becomes 0.
        if (db < -60) {
            db = 0;
        } else if (db <= 0) {
            db += 60;
        } else {
            db = 60;
        }
        if (levelListener != null) {
            levelListener.onLevelChanged(db);
        }
    }

    /**
     * Replaces the frame's wall-clock nanosecond stamp with a smoothed one and stores it back in
     * microseconds. The average of the last four intervals is added to the previous smoothed time.
     * Example: with 20, 20, 20 ms in the ring and a new 24 ms interval, delta = (20+20+20+24)/4 =
     * 21 ms, adjusted = previous + 21 ms, and that slot then holds 21 ms.
     */
    private TimedBuffer adjustTimestamp(TimedBuffer curBuf) {
        long intervalNS = 20000000;

        final long currentTimestamp = curBuf.timestamp;
        final int AVERAGE_SIZE = timestampDeltas.length;
        deltaIndex++;

        // Reset the smoothing state when the frame interval is too large
        if (currentTimestamp - lastTimestamp > 100 * 1000 * 1000) {// 100ms
            // This branch also runs on the first frame, because lastTimestamp starts at 0. After a
            // reset the new slot records a 0 ms interval, so delta is (3×20+0)/4 = 15 ms and the
            // frame lands 5 ms before its raw time. mixQueue is cleared so far-end audio queued
            // before the gap is not mixed in afterwards.
            LogUtil.logDebugWithTag(tag, "reset timestamp when frame interval exceed 100ms");
            lastTimestamp = currentTimestamp;
            lastAdjustedTimestamp = currentTimestamp - intervalNS;
            for (int i = 0; i < AVERAGE_SIZE; i++) {
                timestampDeltas[i] = (int) intervalNS;
            }
            clearMixQueue();
        }

        // deltaIndex is incremented before the modulo, so slots are written in the order 1, 2, 3,
        // 0, 1, and so on.
        deltaIndex %= AVERAGE_SIZE;

        // Intervals above 100 ms take the reset branch, so a stored delta stays far inside int
        // range, and so does the sum of four.
        timestampDeltas[deltaIndex] = (int) (currentTimestamp - lastTimestamp);

        int sum = 0;
        for (int i = 0; i < AVERAGE_SIZE; i++) sum += timestampDeltas[i];
        int delta = sum / AVERAGE_SIZE;

        adjustedTimestamp = lastAdjustedTimestamp + delta;
        // 30ms-10ms
        if (delta > 30 * 1000 * 1000 || delta < 10 * 1000 * 1000) {
            LogUtil.logDebugWithTag(tag,
                    "modifyFrameTimestamp curT: " + currentTimestamp
                            + " laT:" + lastTimestamp
                            + " diff:" + (currentTimestamp - lastTimestamp) / 1000000
                            + " MT:" + adjustedTimestamp
                            + " ltMT:" + lastAdjustedTimestamp
                            + " interval:" + (adjustedTimestamp - lastAdjustedTimestamp) / 1000000
                            + " offset:" + (adjustedTimestamp - currentTimestamp) / 1000000);
        }
        lastTimestamp = currentTimestamp;
        lastAdjustedTimestamp = adjustedTimestamp;
        // Storing the average instead of the raw interval damps jitter further, because each later
        // average builds on earlier averages.
        timestampDeltas[deltaIndex] = delta;
        // convert to us
        curBuf.timestamp = adjustedTimestamp / 1000;

        return curBuf;
    }

    /**
     * Drops the headset route and falls back to Bluetooth if that channel is still active,
     * otherwise to the mic route, then notifies the listener. stopCapture also calls it to restore
     * routing. headsetActive is cleared only in speaker mode.
     */
    private void onHeadsetUnplugged() {
        LogUtil.logInfo(tag, "STATE_UNPLUGGED");
        checkSpecialDevice();
        activeChannels.remove("channel_headset");
        if (speakerMode) {
            headsetActive = false;
        }
        if (activeChannels.contains("channel_bluetooth")) {
            enableBluetoothChannel();
        } else {
            enableMicChannel();
        }
        if (channelListener != null)
            channelListener.onStatusChanged("channel_headset", false);
    }

    /**
     * Records the headset as available and routes to it. With a USB camera connected it returns
     * after setting headsetActive, leaving the channel set and the listener untouched.
     */
    private void onHeadsetPlugged() {
        LogUtil.logInfo(tag, "STATE_PLUGGED: ");
        checkSpecialDevice();
        if (speakerMode) {
            headsetActive = true;
        }
        if (TVUUVCCameraManager.getInstance().IsUSBDeviceConnected()) {
            return;
        }
        activeChannels.add("channel_headset");
        // While Bluetooth is the current route, the headset is only recorded as available and
        // routing stays on Bluetooth, except for the manufacturer case below.
        if (!currentChannel.equals("channel_bluetooth")) {
            enableWiredHeadset();
        } else if (Build.MANUFACTURER.equals("samsung")) {
            // re-enable bluetooth on samsung devices
            enableBluetoothChannel();
        }
        if (channelListener != null)
            channelListener.onStatusChanged("channel_headset", true);
    }

    /**
     * Sets specialDeviceFound when any USB headset or USB device input has a product name that,
     * upper-cased, contains either of the two name strings; enableWiredHeadset reads the flag.
     * Below API 23 the flag stays false.
     */
    private void checkSpecialDevice() {
        if (audioManager == null) {
            return;
        }
        specialDeviceFound = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (AudioDeviceInfo audioDeviceInfo : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                LogUtil.logInfo(tag, "STATE_PLUGGED: id: " + audioDeviceInfo.getId());
                LogUtil.logInfo(tag, "STATE_PLUGGED: productName: " + audioDeviceInfo.getProductName());
                LogUtil.logInfo(tag, "STATE_PLUGGED: type: " + audioDeviceInfo.getType());
                if ((audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_USB_HEADSET
                        || audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_USB_DEVICE)
                        && (audioDeviceInfo.getProductName().toString().toUpperCase().contains("RØDE")
                        || audioDeviceInfo.getProductName().toString().toUpperCase().contains("WIRELESS GO"))) {
                    LogUtil.logInfo(tag, "checkSpecialDevice: find special RØDE Device! ");
                    specialDeviceFound = true;
                    return;
                }
            }
        }
    }

    /**
     * Seconds waited so far by the A2DP polling thread; reset to 0 when the wait ends.
     */
    private int a2dpWaitSeconds;
    /**
     * Most actions are only logged. ACL connected starts the A2DP wait. ACL disconnected, adapter
     * off and SCO error call stopBluetoothSco, which acts only if SCO was requested through
     * startBluetoothSco.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                LogUtil.logInfo(tag, "device found");
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                LogUtil.logInfo(tag, "device is now connected");
                waitForBluetoothA2dp();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                LogUtil.logInfo(tag, "searching started");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                LogUtil.logInfo(tag, "searching done");
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                LogUtil.logInfo(tag, "connection state changed");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                LogUtil.logInfo(tag, "device is about to disconnect");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                LogUtil.logInfo(tag, "device has disconnected");
                stopBluetoothSco();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if (state == BluetoothAdapter.STATE_TURNING_ON) {
                    LogUtil.logInfo(tag, "local Bluetooth adapter is turning on");
                } else if (state == BluetoothAdapter.STATE_ON) {
                    LogUtil.logInfo(tag, "local Bluetooth adapter is on");
                } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    LogUtil.logInfo(tag, "local Bluetooth adapter is turning off");
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    LogUtil.logInfo(tag, "local Bluetooth adapter is off");
                    stopBluetoothSco();
                }
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    LogUtil.logInfo(tag, "AudioManager.SCO_AUDIO_STATE_CONNECTED");
                } else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                    LogUtil.logInfo(tag, "AudioManager.SCO_AUDIO_STATE_CONNECTING");
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    LogUtil.logInfo(tag, "AudioManager.SCO_AUDIO_STATE_DISCONNECTED");
                } else if (state == AudioManager.SCO_AUDIO_STATE_ERROR) {
                    LogUtil.logInfo(tag, "AudioManager.SCO_AUDIO_STATE_ERROR");
                    stopBluetoothSco();
                }
            }
        }
    };
    private final String specialDeviceName = "RØDE";
    private final String wirelessGoName = "WIRELESS GO";
    /**
     * Reset and possibly set by checkSpecialDevice; when true, enableWiredHeadset may choose the
     * CAMCORDER source.
     */
    private boolean specialDeviceFound = false;

    /**
     * Polls A2DP once a second on a background thread for up to ten seconds. Then, on the main
     * thread, it starts SCO if A2DP is on, or drops the Bluetooth channel and falls back to the
     * mic. Example: A2DP comes up after 3 s, the loop exits with a2dpWaitSeconds at 3, the counter
     * is reset to 0 and startBluetoothSco is posted.
     */
    private void waitForBluetoothA2dp() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (a2dpWaitSeconds < 10 && !audioManager.isBluetoothA2dpOn()) {
                    LogUtil.logInfo(tag, "thread wait " + a2dpWaitSeconds + "s for bluetooth a2dp on...");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException exception) {
                        exception.printStackTrace();
                    }
                    a2dpWaitSeconds++;

                    // The counter equals 1 only on the first pass, so this switch is posted once
                    // per wait. It runs on the main looper because enableMicChannel changes
                    // AudioManager and may restart the recorder.
                    if (a2dpWaitSeconds == 1) {
                        //启动蓝牙线程后，切换到扬声器
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!"channel_headset".equals(currentChannel)) {
                                    enableMicChannel();
                                }
                            }
                        });
                    }
                }

                a2dpWaitSeconds = 0;

                // Read on the worker thread and captured as final for the posted Runnable.
                final boolean a2dpOn = audioManager.isBluetoothA2dpOn();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (a2dpOn) {
                            LogUtil.logInfo(tag, "is bluetooth a2dp on");
                            startBluetoothSco();
                        } else {
                            activeChannels.remove("channel_bluetooth");
                            if (!"channel_headset".equals(currentChannel)) {
                                enableMicChannel();
                            }
                            LogUtil.logInfo(tag, "is bluetooth a2dp not on");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Does nothing if SCO is already on or a USB camera is connected. Otherwise it records the
     * request so stopBluetoothSco can undo it, marks Bluetooth available, routes to it and
     * notifies the listener.
     */
    private void startBluetoothSco() {
        if (!audioManager.isBluetoothScoOn() && !TVUUVCCameraManager.getInstance().IsUSBDeviceConnected()) {
            LogUtil.logInfo(tag, "is bluetooth not sco on, start sco on");
            scoRequested = true;
            activeChannels.add("channel_bluetooth");
            enableBluetoothChannel();
            if (channelListener != null)
                channelListener.onStatusChanged("channel_bluetooth", true);
        } else {
            LogUtil.logInfo(tag, "is bluetooth sco on");
        }
    }

    /**
     * Undoes only what startBluetoothSco set up. The fallback is the headset when its channel is
     * active, otherwise the mic, and the listener is told which route became active.
     */
    private void stopBluetoothSco() {
        if (!scoRequested) {
            return;
        }
        LogUtil.logInfo(tag, "stop bluetooth sco");
        scoRequested = false;
        activeChannels.remove("channel_bluetooth");
        if (activeChannels.contains("channel_headset")) {
            enableWiredHeadset();
            if (channelListener != null)
                channelListener.onStatusChanged("channel_headset", true);
        } else {
            enableMicChannel();
            if (channelListener != null)
                channelListener.onStatusChanged("channel_mic", true);
        }
    }


    /**
     * Rebuilds the headset entry of activeChannels from devices without changing routing.
     */
    private void checkHeadset() {
        boolean isConnectWireHeadset = isWiredHeadsetConnected();
        LogUtil.logDebugWithTag(tag, "checkHeadset: isConnectWireHeadset = " + isConnectWireHeadset);
        if (isConnectWireHeadset) {
            activeChannels.add("channel_headset");
        } else {
            activeChannels.remove("channel_headset");
        }
    }

    /**
     * USB devices and USB headsets count as wired here, so any attached USB audio device makes
     * this true.
     */
    private boolean isWiredHeadsetConnected() {
        for (AudioDeviceInfo device : devices) {
            final int type = device.getType();

            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_USB_DEVICE // wired
                    || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns AudioManager to normal mode with SCO, speaker and wired routing off. It clears
     * mixQueue so far-end audio queued under the old route is not mixed into the new one. A null
     * manager skips only the AudioManager calls.
     */
    private void resetAudioRouting(AudioManager manager) {
        if (manager != null) {
            manager.setMode(AudioManager.MODE_NORMAL);
            manager.stopBluetoothSco();
            manager.setBluetoothScoOn(false);
            manager.setSpeakerphoneOn(false);
            manager.setWiredHeadsetOn(false);
        }
        clearMixQueue();
    }

    public static String getCurrentChannel() {
        return currentChannel;
    }


    private void setAudioMode(int mode) {
        if (audioManager == null)
            return;
        audioManager.setMode(mode);
    }

    private void setSpeakerphone(boolean on) {
        if (audioManager == null)
            return;
        audioManager.setSpeakerphoneOn(on);
    }

    /**
     * Creates and enables the effect once per instance and reuses it on later calls, returning
     * whether it reports enabled. Each failure sets echoCancelerError to 1, 2 or 3. The session id
     * ties the effect to the recorder it was taken from.
     */
    public boolean enableEchoCanceler(int audioSession) {
        if (!AcousticEchoCanceler.isAvailable()) {
            echoCancelerError = 1;
            LogUtil.logInfo(tag, "AcousticEchoCanceler is not available");
            return false;
        }
        LogUtil.logInfo(tag, "AcousticEchoCanceler is available, audioSession id = " + audioSession);
        if (echoCanceler == null) {
            echoCanceler = AcousticEchoCanceler.create(audioSession);
            if (echoCanceler == null) {
                echoCancelerError = 2;
                return false;
            }
            if (echoCanceler.setEnabled(true) != AudioEffect.SUCCESS) {
                echoCancelerError = 3;
            }
        }
        return echoCanceler.getEnabled();
    }

    /**
     * Same pattern as enableEchoCanceler without an error code; a failed setEnabled shows only
     * through the getEnabled result.
     */
    public boolean enableNoiseSuppressor(int audioSession) {
        if (!NoiseSuppressor.isAvailable()) {
            LogUtil.logInfo(tag, "NoiseSuppressor is not available");
            return false;
        }
        LogUtil.logInfo(tag, "NoiseSuppressor is available, audioSession id = " + audioSession);
        if (noiseSuppressor == null) {
            noiseSuppressor = NoiseSuppressor.create(audioSession);
            if (noiseSuppressor == null) {
                return false;
            }
            noiseSuppressor.setEnabled(true);
        }
        return noiseSuppressor.getEnabled();
    }

    /**
     * Same create-once pattern for automatic gain control; the return value is the effect's
     * reported enabled state.
     */
    public boolean enableGainControl(int audioSession) {
        if (!AutomaticGainControl.isAvailable()) {
            LogUtil.logInfo(tag, "AutomaticGainControl is not available");
            return false;
        }
        LogUtil.logInfo(tag, "AutomaticGainControl is available, audioSession id = " + audioSession);
        if (gainControl == null) {
            gainControl = AutomaticGainControl.create(audioSession);
            if (gainControl == null) {
                return false;
            }
            gainControl.setEnabled(true);
        }
        return gainControl.getEnabled();
    }

    /**
     * Disables before release, and the null reset lets a later enableEchoCanceler create a new
     * effect.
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
     * Constructs the AudioRecord with twice the minimum buffer, refills the buffer pool and
     * recomputes the read interval. If the constructor throws, audioRecord keeps whatever it held
     * before the call. A recorder built without an exception may still be uninitialized, which
     * restartAudioRecorder checks through getState.
     */
    public void initAudioRecord(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat) {
        minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        LogUtil.logInfo(tag, "AudioRecord min buffer size:" + minBufferSize);
        try {
            audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, minBufferSize * 2);
        } catch (IllegalArgumentException exception) {
            LogUtil.logDebugWithTag(tag, "new AudioRecord failed.");
            return;
        }
        allocateBuffers(3840);
        int bitsPerSample = audioFormat == AudioFormat.ENCODING_PCM_16BIT ? 16 : 8;
        // Example: 1e9 × 1920 / 48000 / 16 = 2,500,000, and times 8 gives 20,000,000 ns, the
        // length of one 3840-byte stereo 16-bit frame. Any format other than 16-bit counts as 8
        // bits, which doubles the result.
        mDesiredAudioCaptureIntervalNanoSec = 8 * (1000000000L * 1920 / sampleRateInHz / bitsPerSample);
        mLastAudioCaptureTimeNanoSec = 0;
        LogUtil.logInfo(tag, "create AudioRecord:source " + audioSource
                + " SampleRate:" + sampleRateInHz
                + " ChannelConfig:" + channelConfig
                + " AudioFormat:" + audioFormat
                + " BufferSize:" + minBufferSize
                + " mDesiredAudioCaptureIntervalNanoSec: " + mDesiredAudioCaptureIntervalNanoSec);
    }

    /**
     * Configures AAC LC with the given rate, channel count, bit rate and maximum input size; the
     * codec is started only in startCapture. If configure throws, the method logs and returns.
     */
    public void initEncoder(String mimeType, int sampleRate, int channelCount, int bitRate, int maxInputSize) {
        audioCodec = AppConfig.createCodecByType(mimeType);
        MediaFormat format = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
        try {
            audioCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IllegalStateException exception) {
            LogUtil.logDebugWithTag(tag, "codec failed configuration.");
            return;
        }
        LogUtil.logInfo(tag, "Audio encoder configured with format:" + format);
    }

    /**
     * Requires RECORD_AUDIO, otherwise it posts the denial event and returns. It enables the three
     * effects on the session taken at construction and sets both loop flags before starting the
     * threads so their loops run. A capture thread is created only if restartAudioRecorder has not
     * already started one.
     */
    public void startCapture() {
        synchronized (this) {
            if (!PermissionUtil.hasPermission(context, android.Manifest.permission.RECORD_AUDIO)) {
                EventBus mBus = EventBusHolder.getInstance().getBus();
                if (mBus != null) {
                    mBus.post(PermissionState.PermissionMsgType.MSG_TYPE_DENY_RECORD_AUDIO_PERMISSION);
                }
                return;
            }
            LogUtil.logInfo(tag, "start()");
            echoCancelerEnabled = enableEchoCanceler(audioSessionId);
            enableNoiseSuppressor(audioSessionId);
            enableGainControl(audioSessionId);
            capturing = true;
            encoding = true;
            try {
                // Drops far-end audio queued before capture began.
                clearMixQueue();
                audioRecord.startRecording();
                audioCodec.start();

                if (captureThread == null) {
                    captureThread = new AudioCaptureThread();
                    captureThread.start();
                }
                encoderThread.start();

                running = true;
            } catch (Exception exception) {
                exception.printStackTrace();
                LogUtil.logInfo(tag, "Exception occur in the start method of TVUAudioRecorder:" + exception.getMessage());
            }
        }
    }

    /**
     * Order matters. Routing is restored first, which may restart the recorder. Then the flags are
     * cleared and both threads joined before the recorder and codec they use are stopped and
     * released, and device callbacks are unregistered.
     */
    public void stopCapture() {
        synchronized (this) {
            // Runs while capturing is still true, so any recorder restart it triggers is covered
            // by the join below.
            onHeadsetUnplugged();
            captureIndex = 0;
            captureFps = 0;
            capturing = false;
            running = false;
            encoding = false;
            try {
                if (captureThread != null)
                    captureThread.join();
                captureThread = null;
                LogUtil.logInfo(tag, "wait audio capture thread exit successfully");
                encoderThread.join();
                LogUtil.logInfo(tag, "wait audio encoder thread exit successfully");

                LogUtil.logInfo(tag, "Stop and release resource mAudioRecorder");
                // stop is skipped for a recorder that never initialized, but release still runs.
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
                    audioRecord.stop();
                audioRecord.release();
                audioRecord = null;

                LogUtil.logInfo(tag, "Stop and release resource mAudioCodec");

                audioCodec.stop();
                audioCodec.release();
                audioCodec = null;

                clearMixQueue();
            } catch (Exception exception) {
                exception.printStackTrace();
                LogUtil.logInfo(tag, "Exception occur in the stop method of TVUAudioRecorder:" + exception.getMessage());
            }
            running = false;
            releaseEchoCanceler();
            releaseNoiseSuppressor();
            releaseGainControl();
            audioManager.unregisterAudioDeviceCallback(deviceCallback);

            if (activeChannels != null) {
                activeChannels.clear();
            }
            if (freeBufferPool != null) {
                freeBufferPool.clear();
            }
            if (captureQueue != null) {
                captureQueue.clear();
            }
        }
    }

    /**
     * Playback callback. It acts only when option Z (flag on, API 29+) does not apply, legacy mode
     * with a joined session does not apply, and extra logging is on. Callbacks are paired: one
     * fills A, the next fills B, then A+B are concatenated, each 16-bit sample is doubled by
     * interleave, and the frame is stamped in wall-clock nanoseconds and offered to mixQueue with
     * height 3. Example: two 960-byte callbacks give 1920 bytes, then a 3840-byte frame, the size
     * of one capture frame.
     */
    @Override
    public void onAudioDataPlayed(ByteBuffer audioData) {
        boolean isZEnable = ChatSettingView.optionZ && FeatureFlags.isEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        boolean isYEnable = ChatSettingView.enableLegacyMode && AGApi.getInstance().isJoinSuccess();
        if (!isZEnable && !isYEnable && ChatSettingView.enableExtraLog) {
            // Sized once from the first buffer's capacity; get then reads exactly that many bytes
            // from the buffer's position on each call.
            if (pipBufferA == null) {
                pipBufferA = new byte[audioData.capacity()];
                pipBufferB = new byte[audioData.capacity()];
            }

            // pipToggle starts false, so the first callback fills B and emits a frame while A is
            // still all zeros. After that, callbacks alternate between fill-A and fill-B-and-emit.
            if (pipToggle) {
                audioData.get(pipBufferA);
            } else {
                audioData.get(pipBufferB);

                if (mixBuffer == null || mixBuffer.length != (pipBufferA.length + pipBufferB.length)) {
                    mixBuffer = new byte[pipBufferA.length + pipBufferB.length];
                }
                System.arraycopy(pipBufferA, 0, mixBuffer, 0, pipBufferA.length);
                System.arraycopy(pipBufferB, 0, mixBuffer, pipBufferA.length, pipBufferB.length);

                TimedBuffer timedBuffer = new TimedBuffer();
                timedBuffer.timestamp = System.currentTimeMillis() * 1000 * 1000;
                timedBuffer.data = interleave(mixBuffer, timedBuffer.data);
                timedBuffer.height = 3;
                // offer drops the frame while mixQueue already holds five.
                mixQueue.offer(timedBuffer);
            }
            pipToggle = !pipToggle;
        }
    }

    /**
     * Returns when option Z applies or legacy mode is off. The whole array is copied, so a later
     * reuse of mixData by the caller cannot change the queued frame, and height 4 marks this
     * source.
     */
    public void enqueueAgoraAudio(byte[] mixData, int offsetInBytes, int sizeInBytes, int sampleRate, int channelCount) {

        // skipped while option Z is active
        boolean isZEnable = ChatSettingView.optionZ && FeatureFlags.isEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (isZEnable)
            return;

        if (!ChatSettingView.enableLegacyMode) {
            return;
        }

        // When the queue is full it is emptied entirely, so the newest frame always fits and older
        // far-end audio is discarded.
        if (mixQueue.remainingCapacity() == 0) {
            LogUtil.logDebugWithTag(tag, "onAgoraAudioPlayed: clear queue ");
            clearMixQueue();
        }

        byte[] mix = new byte[mixData.length];
        System.arraycopy(mixData, 0, mix, 0, mixData.length);
        TimedBuffer timedBuffer = new TimedBuffer();
        timedBuffer.timestamp = System.currentTimeMillis() * 1000 * 1000;
        timedBuffer.data = mix;
        timedBuffer.height = 4;
        mixQueue.offer(timedBuffer);

    }

    /**
     * Runs once per capture-loop pass. It takes a pooled buffer, or allocates one of size bytes,
     * reads from the recorder and paces the reads. The frame then fans out: MediaEngine gets the
     * raw bytes, pcmFrameQueue a mono copy, the level meter a peak, and either sourceQueue (muted)
     * or captureQueue the buffer itself.
     */
    public void captureFrame(int size, AudioRecord audioRecord) {
        long timestamp = System.currentTimeMillis() * 1000 * 1000;
        TimedBuffer buf = freeBufferPool.poll();
        if (buf == null) {
            buf = new TimedBuffer();
            buf.data = new byte[size];
        }
        buf.width = captureIndex++;
        buf.timestamp = timestamp;
        int rc = 0;

        if (audioRecord != null) {
            rc = audioRecord.read(buf.data, 0, size);
            long  systemTime = System.nanoTime();
            long  actualDelta = systemTime - mLastAudioCaptureTimeNanoSec;
            mLastAudioCaptureTimeNanoSec = systemTime;

            // Only a read that returns within 5 ms of the previous one is paced, by sleeping the
            // rest of the desired interval. Example: a 2 ms gap with a 20 ms target sleeps 18 ms.
            // The first read is measured against 0 and is never paced.
            if (actualDelta < mMinimaAudioCaptureTimeNanoSec) {
                try {
                    long sleepNano = mDesiredAudioCaptureIntervalNanoSec - actualDelta;
                    Thread.sleep(sleepNano / 1000000, (int)(sleepNano % 1000000));
                    // Re-stamped after the sleep, so the next gap is measured from the end of the
                    // pause.
                    mLastAudioCaptureTimeNanoSec = System.nanoTime();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            AudioMixer.getInstance().adjustGain(buf.data, rc);
            MediaEngine.getInstance().pushData(buf.data);
        } else {
            // Without a recorder, a silent frame is produced every 20 ms so the downstream cadence
            // continues.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Arrays.fill(buf.data, (byte) 0);
        }

        // Muted when the settings delay is non-zero, ConfigManager is active or the engine flag
        // reports muted. Muted frames skip the fps statistics and go to sourceQueue instead of
        // captureQueue.
        boolean mute = ParseSettings.getInstance().newSettings().delayNanos != 0 || ConfigManager.getInstance().isActive() || media.engine.FeatureFlags.getInstance().isMuted();

        if (!mute) {
            updateFpsStats();
        }

        // A failed read still queues the buffer below; only the mono copy and the level update are
        // skipped.
        if (rc < 0) {
            errorCount++;
            LogUtil.logDebugWithTag(tag, "getting audio raw data failed");
        } else {
            TimedBuffer mediaCodecParcel = new TimedBuffer();
            // Half the length, because deinterleave keeps one of the two channels.
            mediaCodecParcel.data = new byte[buf.data.length >> 1];
            mediaCodecParcel.data = deinterleave(buf.data, mediaCodecParcel.data);
            mediaCodecParcel.timestamp = buf.timestamp;
            pcmFrameQueue.offer(mediaCodecParcel);
            updateLevel(buf.data, rc, buf.timestamp / 1000);
        }

        // offer drops the frame when the target queue is full. Buffers that are dropped or sent to
        // sourceQueue do not return to freeBufferPool, so later frames may be allocated fresh.
        if (mute) {
            sourceQueue.offer(buf);
        } else {
            // With option A active on API 29+, the frame is not queued for encoding at all.
            boolean isAEnable = ChatSettingView.optionA && FeatureFlags.isEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            if (!isAEnable)
                captureQueue.offer(buf);
        }
    }

    // Duplicates each 16-bit mono sample into both stereo channels
    public byte[] interleave(@NonNull byte[] data, byte[] out) {
        // Requires an even input length because each sample is read as a byte pair. Example: bytes
        // [a,b,c,d] (two samples) become [a,b,a,b,c,d,c,d]. out is reused only when its length is
        // exactly twice the input; otherwise a new array is returned.
        int len = data.length << 1;
        if (out == null || out.length != len) {
            out = new byte[len];
        }
        for (int i = 0; i < data.length; i++) {
            if (i % 2 == 0) {
                out[i * 2] = data[i];
                out[i * 2 + 1] = data[i + 1];
            } else {
                out[i * 2] = data[i - 1];
                out[i * 2 + 1] = data[i];
            }
        }
        return out;
    }

    // Keeps the first 16-bit channel of each stereo frame
    public byte[] deinterleave(@NonNull byte[] data, byte[] out) {
        // Example: [a,b,c,d,e,f,g,h] becomes [a,b,e,f]. For odd i, index 2i−1 picks the high byte
        // of the sample taken at the previous step. The input length should be a multiple of four.
        int len = data.length >> 1;
        if (out == null || out.length != len) {
            out = new byte[len];
        }
        for (int i = 0; i < out.length; i++) {
            if (i % 2 == 0) {
                out[i] = data[i * 2];
            } else {
                out[i] = data[i * 2 - 1];
            }
        }
        return out;
    }


    /**
     * Runs at urgent-audio priority, reading 3840-byte frames until capturing is cleared. It reads
     * the audioRecord field on every pass, so the recorder must not be released while the thread
     * runs.
     */
    private class AudioCaptureThread extends Thread {
        private AudioCaptureThread() {

        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            Thread.currentThread().setName("Thread-AudioCapture");
            while (capturing) {
                captureFrame(3840, audioRecord);
            }
            LogUtil.logInfo(tag, "Exit audio capture thread");
        }
    }

    /**
     * Drains captureQueue into encodeAudio until encoding is cleared; the 200 ms poll bounds how
     * long it takes to notice. In the muted sync or lazy mode it instead discards live frames and
     * encodes through mixAndEncodePip.
     */
    public class AudioEncoderThread extends Thread {
        public AudioEncoderThread() {

        }

        @Override
        public void run() {
            Thread.currentThread().setName("Thread-AudioEncoder");
            try {
                while (encoding) {

                    encoderQueueSize = captureQueue.size();
                    boolean enable = ChatSettingView.optionA && FeatureFlags.isEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
                    boolean mute = ParseSettings.getInstance().newSettings().delayNanos != 0 || ConfigManager.getInstance().isActive();
                    // The pip path needs mute, option A off and at least one of the two features
                    // enabled. On the normal path the pip and source queues are emptied so they
                    // hold no old frames when the pip path resumes.
                    if (mute && !enable && (SyncFeature.getInstance().isEnabled() || LazyFeature.getInstance().isEnabled())) {
                        if (encoderQueueSize != 0) {
                            captureQueue.clear();
                        }

                        mixAndEncodePip();
                        continue;
                    }
                    if (pipSourceQueue.size() != 0) {
                        pipSourceQueue.clear();
                    }

                    if (sourceQueue.size() != 0) {
                        sourceQueue.clear();
                    }

                    TimedBuffer buf = captureQueue.poll(200, TimeUnit.MILLISECONDS);
                    if (buf != null) {
                        encodeAudio(buf);
                        // Returning the buffer lets captureFrame reuse it; offer drops it if the
                        // pool is already full.
                        freeBufferPool.offer(buf);
                    }
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } finally {
                LogUtil.logInfo(tag, "Exit Audio Encoder thread");
            }
        }
    }

    /**
     * The receiverRegistered flag keeps this from registering twice. It starts an A2DP wait right
     * away, then listens for ACL, adapter, discovery and SCO updates.
     */
    public void registerBluetoothReceiver() {
        if (!receiverRegistered) {
            waitForBluetoothA2dp();
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            context.registerReceiver(bluetoothReceiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * Resets routing to normal before unregistering so no SCO or speaker setting is left behind.
     */
    public void unregisterBluetoothReceiver() {
        if (receiverRegistered) {
            resetAudioRouting(audioManager);
            context.unregisterReceiver(bluetoothReceiver);
            receiverRegistered = false;
        }
    }

    public void setLevelListener(LevelListener listener) {
        levelListener = listener;
    }

    /**
     * Brings activeChannels back in line with scoRequested and the wired-headset check without
     * rerouting; skipped entirely while a USB camera is connected.
     */
    public void updateBluetoothState() {
        if (TVUUVCCameraManager.getInstance().IsUSBDeviceConnected()) {
            return;
        }
        if (scoRequested) {
            activeChannels.add("channel_bluetooth");
        } else {
            activeChannels.remove("channel_bluetooth");
        }
        checkHeadset();
    }

    /**
     * Tracks receiver registration so register and unregister each act only once in turn.
     */
    private boolean receiverRegistered = false;

    public void clearMixQueue() {
        mixQueue.clear();
    }

    /**
     * Resets routing, uses communication mode for one manufacturer and turns SCO on. It then
     * restarts capture with VOICE_COMMUNICATION, which does nothing if that is already the source.
     */
    public void enableBluetoothChannel() {
        currentChannel = "channel_bluetooth";
        resetAudioRouting(audioManager);
        if (Build.MANUFACTURER.equals("samsung")) {
            setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        if (audioRecord != null)
            restartWithSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        LogUtil.logInfo(tag, "enableBluetooth: mCurrentAudioChannel = " + currentChannel);
    }

    /**
     * Routes to the wired headset in communication mode. The source is VOICE_COMMUNICATION unless
     * checkSpecialDevice found a matching USB device and the manufacturer is one of two listed, in
     * which case CAMCORDER is used.
     */
    public void enableWiredHeadset() {
        currentChannel = "channel_headset";
        resetAudioRouting(audioManager);
        setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setWiredHeadsetOn(true);
        if (audioRecord != null) {
            int headsetSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            String mBrand = Build.MANUFACTURER;
            if (specialDeviceFound && (mBrand.equals("samsung") || mBrand.equals("ZTE"))) {
                headsetSource = MediaRecorder.AudioSource.CAMCORDER;
            }
            restartWithSource(headsetSource);
        }
        LogUtil.logInfo(tag, "enableWireHeadSet: mCurrentAudioChannel = " + currentChannel);
    }

    /**
     * With a USB camera it defers to enableUvcSource. Otherwise it resets routing and turns the
     * speaker on, in communication mode except in speaker mode without a headset, where the reset
     * leaves normal mode. It then restarts with VOICE_COMMUNICATION.
     */
    public void enableMicChannel() {
        currentChannel = "channel_mic";
        if (TVUUVCCameraManager.getInstance().IsUSBDeviceConnected()) {
            enableUvcSource();
            LogUtil.logInfo(tag, "enableUVCSource: ");
        } else {
            if (speakerMode) {
                if (headsetActive) {
                    resetAudioRouting(audioManager);
                    setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
                    setSpeakerphone(true);
                    LogUtil.logInfo(tag, "enableSpeaker: HEADSET");
                } else {
                    resetAudioRouting(audioManager);
                    setSpeakerphone(true);
                    LogUtil.logInfo(tag, "enableSpeaker: UNPLUGGED");
                }
            } else {
                resetAudioRouting(audioManager);
                setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
                setSpeakerphone(true);
                LogUtil.logInfo(tag, "enableSpeaker: " + audioManager.isSpeakerphoneOn());
            }
            restartWithSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        }
    }

    /**
     * Normal mode with every route off and the VOICE_COMMUNICATION source; enableMicChannel has
     * already set currentChannel to the mic.
     */
    public void enableUvcSource() {
        resetAudioRouting(audioManager);
        setAudioMode(AudioManager.MODE_NORMAL);
        if (audioRecord != null) {
            restartWithSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        }
    }

    /**
     * Called with a channel string and true or false as routes change; while null, no
     * notifications are sent.
     */
    private StatusCallback channelListener;

    /**
     * Returns the live set, not a copy, so callers see later changes and any change they make
     * affects routing decisions.
     */
    public Set<String> getActiveChannels() {
        return activeChannels;
    }

    public void setChannelListener(StatusCallback channelListener) {
        this.channelListener = channelListener;
    }

    /**
     * Re-applies the saved route: the mic route only when a USB camera is connected, otherwise
     * Bluetooth or headset per currentChannel. For "channel_mic" without a camera, nothing
     * happens.
     */
    public void reapplyChannel(boolean needReapplyChannel) {
        if (!needReapplyChannel) {
            return;
        }

        if (TVUUVCCameraManager.getInstance().IsUSBDeviceConnected()) {
            enableMicChannel();
        } else if ("channel_bluetooth".equals(currentChannel)) {
            enableBluetoothChannel();
        } else if ("channel_headset".equals(currentChannel)) {
            enableWiredHeadset();
        }
    }
}
