/*
 * Plays encoded mono voice frames pushed by the engine's data listener. onAudioData copies each
 * frame into a recycled RawFrame and queues it. A background DecodeThread feeds the queued frames
 * to a MediaCodec decoder and writes the decoded PCM to an AudioTrack on the voice-call stream.
 * The constructor builds the decoder and the track and registers the listener. start then runs the
 * track, the codec and the thread, and stop unregisters the listener, joins the thread and
 * releases everything, with the running flag as the thread's only exit signal.
 */
package app.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Process;

import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.engine.TVUEngine;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.util.LogUtil;
import app.util.RawFrame;

public class AudioPlayer {
    private String tag = "SampleAudioPlayer_ifb";

    /**
     * Decoder input and track output must agree: AMR narrowband at 8000 Hz with one channel,
     * decoded to 16-bit PCM.
     */
    private String mimeType = MediaFormat.MIMETYPE_AUDIO_AMR_NB;
    private int bitrate = 12200;
    private int channelCount = 1;
    private int sampleRate = 8000;
    private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Microsecond time of the last once-per-second rate log; frameCount counts the frames received
     * since then.
     */
    private long lastCheckTime = 0;
    private int frameCount;

    private int queueCapacity = 5;

    private Context context;
    private MediaCodec codec;
    private MediaFormat format;
    /**
     * Frames go from onAudioData to the decode thread through pendingFrames and come back through
     * framePool, so buffers are reused instead of allocated for each frame. queueCapacity bounds
     * both queues at five.
     */
    private BlockingQueue<RawFrame> pendingFrames = new LinkedBlockingQueue<>(queueCapacity);
    private BlockingQueue<RawFrame> framePool = new LinkedBlockingQueue<>(queueCapacity);
    private byte[] pcmData = null;
    /**
     * Written by start and stop and read by the decode thread on each loop; volatile, so the
     * thread sees the change.
     */
    private volatile boolean running = false;
    private DecodeThread decodeThread;
    MediaCodec.BufferInfo bufferInfo;

    AudioTrack audioTrack;        // 用于播放的对象
    int minBufferSize = 0;
    int bufferSize = 0;
    char[] charBuffer;
    int charBufferSize = 32;

    private long statsTime = 0;

    public AudioPlayer(Context context) {
        this.decodeThread = new DecodeThread();
        this.bufferInfo = new MediaCodec.BufferInfo();
        this.context = context;
        createDecoder();
        createAudioTrack();
        onInit();
        resetAudioMode();

        // Registered last, after the decoder and track are built; frames from this listener are
        // queued for the decode thread.
        TVUEngine.getInstance().setIfbDataListener(this::onAudioData);
    }

    public void onInit() {

    }

    /**
     * Acts only when the speakerphone is on. It switches the matching device models to
     * communication mode, then turns the speaker off; stop later restores normal mode with the
     * speaker on. Any exception is printed and ignored.
     */
    public void resetAudioMode() {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null && audioManager.isSpeakerphoneOn()) {
                if (Build.MODEL.startsWith("SM-G92")) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    LogUtil.logInfo(tag, "setMode: mode_in_communication");
                }

                audioManager.setSpeakerphoneOn(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createAudioTrack() {
        this.minBufferSize = AudioTrack.getMinBufferSize(this.sampleRate, this.channelConfig, this.audioEncoding);
        this.bufferSize = this.minBufferSize;
        this.charBuffer = new char[this.charBufferSize];
        LogUtil.logInfo(tag, "mAudioMinBufferSize:" + this.minBufferSize);

        try {
            // Stream-mode track with a buffer four times the platform minimum. On
            // IllegalArgumentException, audioTrack stays null.
            this.audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, channelConfig, audioEncoding, bufferSize * 4, AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException e) {
            LogUtil.logDebugWithTag(tag, "new AudioRecord failed.");
            return;
        }
        LogUtil.logInfo(tag, "create AudioTrack:" + audioTrack);
    }

    public void createDecoder() {
        // If creation or configuration throws, the error is only logged, and codec is left null or
        // unconfigured.
        try {
            codec = MediaCodec.createDecoderByType(mimeType);
            format = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
            format.setString(MediaFormat.KEY_MIME, mimeType);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
            codec.configure(format, null, null, 0);
        } catch (Exception e) {
            LogUtil.logDebugWithTag(tag, "codec failed configuration.");
            return;
        }
        LogUtil.logInfo(tag, "Audio Decoder configured with format:" + format);
    }

    /**
     * decodeThread is created once in the constructor, and a Thread can be started only once, so
     * start works once per instance. running is set before the thread starts so that its loop does
     * not exit at once.
     */
    public void start(boolean ifbonly) {
        LogUtil.logInfo(tag, "start()");
        running = true;
        try {
            audioTrack.play();
            codec.start();

            decodeThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop(boolean ifbonly) {
        running = false;

        try {
            // Unregistering first stops new frames from arriving. Joining the thread before
            // stopping the codec means the codec is not released while decodeFrame may still use
            // it. The join returns within about one 200 ms poll plus any decode in progress.
            TVUEngine.getInstance().setIfbDataListener(null);

            decodeThread.join();
            LogUtil.logInfo(tag, "Stop and release resource mAudioCodec");
            codec.stop();
            codec.release();
            codec = null;
            LogUtil.logInfo(tag, "wait audio decoder thread exit successfully");
        } catch (Exception e) {
            LogUtil.logInfo(tag, "Stop audio player got exception");
            e.printStackTrace();
        }
        LogUtil.logInfo(tag, "Stop and release AudioTrack");
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }

        pcmData = null;
    }

    public void onAudioData(byte[] data, int len, int frameRotation) {
        // Timestamps are in microseconds (milliseconds × 1000), the unit queueInputBuffer expects
        // for the presentation time.
        long now = System.currentTimeMillis();
        now *= 1000;

        // Once more than a second has passed, it logs the count and resets it. The first call logs
        // at once because lastCheckTime starts at 0.
        if (now - lastCheckTime > 1000 * 1000) {
            LogUtil.logInfo(tag, "readAudioEncodedData received audio frames = " + frameCount + "/sec");
            lastCheckTime = now;
            frameCount = 0;

        } else {
            frameCount++;
        }

        // Reuses a pooled frame when one is idle and reallocates its buffer only when the length
        // changes, so a run of 32-byte frames keeps one array.
        RawFrame rawFrame = framePool.poll();
        if (rawFrame == null) {
            rawFrame = new RawFrame();
        }
        if (null == rawFrame.inputBuff || rawFrame.inputBuff.length != len) {
            rawFrame.inputBuff = new byte[len];
        }
        rawFrame.timestamp = now;
        // The frame holds its own copy of the first len bytes of data, so data may be reused once
        // this returns.
        System.arraycopy(data, 0, rawFrame.inputBuff, 0, len);

        // offer does not block: when five frames are already waiting, it returns false and this
        // frame is dropped.
        pendingFrames.offer(rawFrame);
    }

    private class DecodeThread extends Thread {
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            try {
                Thread.currentThread().setName("ifbaudiodecoder");
                while (running) {
                    // The 200 ms timeout makes the loop recheck running at least that often, so
                    // the join in stop can return.
                    RawFrame frame = pendingFrames.poll(200, TimeUnit.MILLISECONDS);
                    if (null != frame) {
                        // Decodes unless isJoinSuccess is true and ismSpeakerOn is false; skipped
                        // frames are discarded. In both cases the frame goes back to the pool, or
                        // is dropped if the pool is full.
                        if (!AGApi.getInstance().isJoinSuccess() || AGApi.getInstance().ismSpeakerOn()) {
                            decodeFrame(frame);
                        }
                        framePool.offer(frame);
                    }
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag before the thread ends.
                Thread.currentThread().interrupt();
            } finally {
                LogUtil.logInfo(tag, "Exit Audio Decoder thread");
            }
        }
    }

    private void decodeFrame(RawFrame rawFrame) {
        // MediaCodec dequeue timeouts are in microseconds, so both waits below are 2 ms. If no
        // input buffer frees up in time, the frame is lost.
        Long timeout = 2000L;
        try {
            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();

            int inputBufIndex = codec.dequeueInputBuffer(timeout);
            if (inputBufIndex >= 0) {
                ByteBuffer inputBuf;

                // From API 21, getInputBuffer returns a cleared buffer; a buffer from the older
                // array must be cleared by hand before put.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    inputBuf = codec.getInputBuffer(inputBufIndex);
                } else {
                    inputBuf = codecInputBuffers[inputBufIndex];
                    inputBuf.clear();
                }

                if (inputBuf != null) {
                    inputBuf.put(rawFrame.inputBuff);
                }

                // The size is the whole frame array, because put copied all of it from offset 0.
                codec.queueInputBuffer(inputBufIndex, 0, rawFrame.inputBuff.length, rawFrame.timestamp, 0);

            } else {
                LogUtil.logInfo(tag, "No avaliable audio input buffer");
            }
        } catch (IllegalStateException e) {
            LogUtil.logDebugWithTag(tag, "audio decoder getInputBuffers:exception");
        }

        try {
            ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

            // Drains the output that is ready within the timeout. Any negative index ends the
            // loop, including the format-changed and buffers-changed notices, and later output is
            // picked up on the next frame's call.
            for (; ; ) {
                int outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, timeout);
                if (outputBufIndex < 0) {
                    break;
                }

                ByteBuffer outBuffer = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    outBuffer = codec.getOutputBuffer(outputBufIndex);
                } else {
                    outBuffer = codecOutputBuffers[outputBufIndex];
                }

                if (outBuffer != null) {
                    if (bufferInfo.size <= outBuffer.remaining()) {
                        // Resized whenever the output size changes; get reads exactly
                        // pcmData.length bytes.
                        if (pcmData == null || pcmData.length != bufferInfo.size) {
                            pcmData = new byte[bufferInfo.size];
                        }

                        outBuffer.get(pcmData);
                        audioTrack.write(pcmData, 0, pcmData.length);
                    } else {
                        LogUtil.logDebugWithTag(tag, "audio decoder abnormal decode size:" + bufferInfo.size + " remain size:" + outBuffer.remaining());
                    }

                }

                // Each dequeued index is released whether or not it was written; false because
                // audio output is not rendered to a surface.
                codec.releaseOutputBuffer(outputBufIndex, false);
            }

        } catch (IllegalStateException e) {
            LogUtil.logDebugWithTag(tag, "audio decoder getOutputBuffers:exception");
            e.printStackTrace();
        }
    }
}
