/*
 * Plays incoming AMR-NB voice frames as 8 kHz mono 16-bit PCM on the voice-call stream. The
 * constructor builds the decoder and AudioTrack and registers queueEncodedAudio with TVUEngine,
 * which copies each frame into a pooled RawFrame on pendingFrames. After startPlayback,
 * DecodeThread takes frames from pendingFrames, decodes them when the AGApi check allows, writes
 * the PCM to the track and returns each frame through freeFrames for reuse. stopPlayback
 * unregisters the callback and waits for that thread. It then releases the codec and track and
 * restores normal audio mode with the speakerphone on.
 */
package com.gardario.android.anywhere.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Process;

import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.util.LogUtils;
import com.gardario.android.anywhere.util.RawFrame;
import com.gardario.android.engine.TVUEngine;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioPlayer {

    private String tag = "TVUAudioPlayer_ifb";
    private Context context;
    int charBufferSize = 32;

    private byte[] pcmBuffer = null;
    private long lastLogTime = 0;

    private MediaCodec decoder;

    private String mimeType = MediaFormat.MIMETYPE_AUDIO_AMR_NB;
    private MediaFormat format;

    private int channelCount = 1;
    /**
     * Both the decoder format and the AudioTrack are built from these values, so they describe one
     * stream: 8000 Hz mono 16-bit PCM is 16000 bytes per second.
     */
    private int sampleRate = 8000;
    private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;

    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    private int receivedFrames;
    private int queueCapacity = 5;
    /**
     * Each queue holds at most five frames, and offer on a full queue returns false at once, so
     * neither the callback thread nor the decode thread blocks on them.
     */
    private BlockingQueue<RawFrame> pendingFrames = new LinkedBlockingQueue<>(queueCapacity);
    private BlockingQueue<RawFrame> freeFrames = new LinkedBlockingQueue<>(queueCapacity);

    private volatile boolean running = false;

    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * A Java Thread can be started only once, so each AudioPlayer supports a single start and stop
     * cycle.
     */
    private DecodeThread decodeThread = new DecodeThread();

    AudioTrack audioTrack;
    int minBufferSize = 0;
    int bufferSize = 0;

    /**
     * The listener is registered last, after the decoder and track exist. Frames that arrive
     * before startPlayback wait in pendingFrames until five are queued.
     */
    public AudioPlayer(Context context) {
        this.context = context;
        createDecoder();
        createAudioTrack();
        hook();
        disableSpeakerphone();
        TVUEngine.getInstance().setIfbDataListener(this::queueEncodedAudio);
    }

    public void hook() {

    }

    /**
     * Queues one frame into the codec, then drains each ready output into the track. Timeouts are
     * in microseconds, so each dequeue waits at most 2 ms. Below API 21 the codec's buffer arrays
     * are used and the input buffer is cleared first.
     */
    private void decodeFrame(RawFrame encodedFrame) {

        Long timeout = 2000L;
        try {
            ByteBuffer[] inputBuffers = decoder.getInputBuffers();
            int inputIndex = decoder.dequeueInputBuffer(timeout);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = Build.VERSION.SDK_INT >= 21
                        ? decoder.getInputBuffer(inputIndex)
                        : inputBuffers[inputIndex];
                if (Build.VERSION.SDK_INT < 21) {
                    inputBuffer.clear();
                }
                if (inputBuffer != null) {
                    inputBuffer.put(encodedFrame.inputBuffer);
                }
                decoder.queueInputBuffer(inputIndex, 0, encodedFrame.inputBuffer.length,
                        encodedFrame.timestamp, 0);
            } else {
                LogUtils.debug(tag, "No avaliable audio input buffer");
            }
        } catch (IllegalStateException e) {
            LogUtils.error(tag, "audio decoder getInputBuffers:exception");
        }
        try {
            ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
            MediaCodec mAudioCodec = decoder;
            MediaCodec.BufferInfo bufferInfo = this.bufferInfo;
            while (true) {
                // Any negative status ends the drain, such as no output yet or a format change.
                // Output not ready within 2 ms is collected after a later frame is queued.
                int decoderStatus = mAudioCodec.dequeueOutputBuffer(bufferInfo, timeout);
                if (decoderStatus < 0) {
                    break;
                }
                ByteBuffer outputBuffer = Build.VERSION.SDK_INT >= 21 ? decoder.getOutputBuffer(
                        decoderStatus) : outputBuffers[decoderStatus];
                if (outputBuffer != null) {
                    if (this.bufferInfo.size <= outputBuffer.remaining()) {
                        // AMR-NB yields 160 samples per 20 ms frame, which is 320 bytes here. The
                        // buffer follows each output's size, and get(pcmBuffer) reads exactly
                        // that many bytes.
                        if (pcmBuffer == null || pcmBuffer.length != this.bufferInfo.size) {
                            pcmBuffer = new byte[this.bufferInfo.size];
                        }
                        outputBuffer.get(pcmBuffer);
                        // In streaming mode this write blocks until all bytes are accepted, which
                        // paces the decode thread to playback speed.
                        audioTrack.write(pcmBuffer, 0, pcmBuffer.length);
                    } else {
                        LogUtils.error(tag,
                                "audio decoder abnormal decode size:" + this.bufferInfo.size
                                        + " remain size:" + outputBuffer
                                        .remaining());
                    }
                }
                // Each dequeued index is handed back, played or not, so the codec can reuse it. It
                // is not rendered, because no surface is attached.
                decoder.releaseOutputBuffer(decoderStatus, false);
                mAudioCodec = decoder;
                bufferInfo = this.bufferInfo;
            }
        } catch (IllegalStateException e) {
            LogUtils.error(tag, "audio decoder getOutputBuffers:exception");
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the speakerphone is on. Models starting with SM-G92 first switch to
     * communication mode. Exceptions are printed and ignored.
     */
    public void disableSpeakerphone() {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null && audioManager.isSpeakerphoneOn()) {
                if (Build.MODEL.startsWith("SM-G92")) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    LogUtils.debug(tag, "setMode: mode_in_communication");
                }
                audioManager.setSpeakerphoneOn(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The track gets four times the platform minimum. A 640-byte minimum would give 2560 bytes,
     * which is 160 ms at 16000 bytes per second. If the constructor rejects the arguments,
     * audioTrack stays null.
     */
    public void createAudioTrack() {
        minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioEncoding);
        bufferSize = minBufferSize;
        char[] mCharBuffer = new char[charBufferSize];
        LogUtils.debug(tag, "mAudioMinBufferSize:" + minBufferSize);
        try {
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, channelConfig,
                    audioEncoding,
                    bufferSize * 4, AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException e) {
            LogUtils.error(tag, "new AudioRecord failed.");
            return;
        }
        LogUtils.debug(tag, "create AudioTrack:" + audioTrack);
    }

    /**
     * Configures but does not start the decoder; startPlayback starts it. On any exception the
     * decoder may be null or left unconfigured.
     */
    public void createDecoder() {
        try {
            decoder = MediaCodec.createDecoderByType(mimeType);
            format = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
            format.setString(MediaFormat.KEY_MIME, mimeType);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
            decoder.configure(format, null, null, 0);
        } catch (Exception e) {
            LogUtils.error(tag, "codec failed configuration.");
            return;
        }
        LogUtils.debug(tag, "Audio Decoder configured with format:" + format);
    }

    /**
     * running is set before the thread starts so its loop does not exit at once. The track and
     * codec start first because the thread uses both. If any step throws, the remaining steps are
     * skipped.
     */
    public void startPlayback(boolean useSpeaker) {
        LogUtils.debug(tag, "start()");
        running = true;
        try {
            audioTrack.play();
            decoder.start();
            decodeThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each poll waits at most 200 ms, so a cleared running flag is seen within about that time
     * plus any decode underway. This bounds how long stopPlayback's join waits.
     */
    private class DecodeThread extends Thread {
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            try {
                Thread.currentThread().setName("ifbaudiodecoder");
                while (running) {
                    RawFrame encodedFrame = pendingFrames.poll(200, TimeUnit.MILLISECONDS);
                    if (encodedFrame != null) {
                        // Decodes only while the AGApi join has not succeeded or its speaker flag
                        // is on; otherwise the frame is skipped.
                        if (!AGApi.getInstance().isJoinSuccess() || AGApi.getInstance()
                                .ismSpeakerOn()) {
                            decodeFrame(encodedFrame);
                        }
                        // Played or skipped, the frame goes back to the pool unless freeFrames is
                        // already full.
                        freeFrames.offer(encodedFrame);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } finally {
                LogUtils.debug(tag, "Exit Audio Decoder thread");
            }
        }
    }

    /**
     * Clearing running and the listener first stops new work. The join then ensures the thread no
     * longer uses the codec before it is stopped and released. Frames left in the queues stay
     * there.
     */
    public void stopPlayback(boolean useSpeaker) {
        running = false;
        try {
            TVUEngine.getInstance().setIfbDataListener(null);
            decodeThread.join();
            LogUtils.debug(tag, "Stop and release resource mAudioCodec");
            decoder.stop();
            decoder.release();
            decoder = null;
            LogUtils.debug(tag, "wait audio decoder thread exit successfully");
        } catch (Exception e) {
            LogUtils.debug(tag, "Stop audio player got exception");
            e.printStackTrace();
        }
        LogUtils.debug(tag, "Stop and release AudioTrack");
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
        pcmBuffer = null;
    }

    /**
     * Runs on the engine's callback thread. Timestamps are microseconds (milliseconds times 1000),
     * so the 1000000 threshold logs the rate about once a second. The frame that triggers the log
     * resets the count and is not counted.
     */
    public void queueEncodedAudio(byte[] data, int length, int isKeyframe) {
        long ts = System.currentTimeMillis() * 1000;
        if (ts - lastLogTime > 1000000) {
            LogUtils.debug(tag,
                    "readAudioEncodedData received audio frames = " + receivedFrames + "/sec");
            receivedFrames = 0;
            lastLogTime = ts;
        } else {
            receivedFrames++;
        }
        // A pooled frame is reused when one is free, and its array is kept when the length
        // matches, so a stream of equal-sized frames needs no new arrays.
        RawFrame rawFrame = freeFrames.poll();
        if (rawFrame == null) {
            rawFrame = new RawFrame();
        }
        if (rawFrame.inputBuffer == null || rawFrame.inputBuffer.length != length) {
            rawFrame.inputBuffer = new byte[length];
        }
        rawFrame.timestamp = ts;
        // The frame keeps its own copy of the first length bytes of the caller's array.
        System.arraycopy(data, 0, rawFrame.inputBuffer, 0, length);
        // With five frames already pending, offer fails and this frame is dropped without
        // returning to the pool.
        pendingFrames.offer(rawFrame);
    }
}
