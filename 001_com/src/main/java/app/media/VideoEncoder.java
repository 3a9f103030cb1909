/*
 * Encodes raw YUV camera frames to H.264 or H.265 with MediaCodec and sends both the encoded
 * stream and the raw frames on to other components. The constructor picks the codec type, the
 * color format and the encoder, and configures it. start then runs the codec and a worker thread.
 * onReceivedFrame fills a pooled RawFrame from freeQueue and puts it on inputQueue; the worker
 * encodes it through encodeFrame and returns it to freeQueue, so no more than five frames are ever
 * in flight. Encoded output and parameter sets go to the engine's sendFrame, setBitrate and
 * setIFrameRequest adjust the live encoder, and stop releases the encoder and empties both queues.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.gardario.android.anywhere.component.ChatSettingView;
import app.util.FrameProcessor;
import app.util.LogUtil;
import app.util.RawFrame;
import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.engine.TVUEngine;
import app.settings.ConfigManager;
import flags.FeatureFlags;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * VideoEncoder use MediaCodec to encode YUV data
 */

public class VideoEncoder extends BaseCamera {

    /**
     * Static value that getModelIndex overwrites for each known model string. An unknown model
     * keeps whatever value is already here, which starts at 7.
     */
    public static int deviceIndex = 7;

    private String logTag = "AcmeRecordWithCodec";

    /**
     * Only one encoder is ever built (encoderCount is 1), and encoderIndex always ends up as 0
     * after prepareEncoder. Every later call goes through encoders[encoderIndex].
     */
    private MediaCodec[] encoders = new MediaCodec[1];
    private int encoderCount = 1;
    /**
     * Written by setBitrate as bits per second shifted right by 10. For example, 2,097,152 becomes
     * 2048.
     */
    public static int bitrateKbps = 50;
    private int encoderIndex = 0;
    /**
     * Sync-frame interval in seconds. It is used when the REQUEST_IFRAME preference is off, and
     * always in the pre-KitKat encoder rebuild inside setBitrate.
     */
    private int iFrameInterval = 1;
    public static String mimeAvc = "video/avc";
    public static String mimeHevc = "video/hevc";
    /**
     * Static flag that is true from start until stop begins.
     */
    public static boolean encoding = false;
    /**
     * Recomputed for each encoder built in prepareEncoder, by a different rule on the mirror path
     * than on the normal path.
     */
    public static boolean softwareCodec = false;

    // This lock is only used below API 19
    private byte[] syncLock = new byte[0];

    /**
     * Stays -1 until getPredefinedColorFormat, chooseColorFormat, findCodecInfo or the fallback in
     * prepareEncoder sets it. Whatever value is here is written into the encoder's format.
     */
    private int colorFormat = -1;

    /**
     * Sets both the queue bounds and the pool size, so inputQueue can never hold more frames than
     * the pool owns.
     */
    private int queueCapacity = 5;

    /**
     * Holds filled frames waiting for the worker thread. It is fed only by onReceivedFrame and
     * drained only by EncoderThread.
     */
    private BlockingQueue<RawFrame> inputQueue = new LinkedBlockingQueue<RawFrame>(queueCapacity);
    /**
     * Pool of reusable RawFrame holders. fillFramePool fills it once, onReceivedFrame takes from
     * it, the worker puts frames back, and stop clears it.
     */
    private BlockingQueue<RawFrame> freeQueue = new LinkedBlockingQueue<RawFrame>(queueCapacity);
    /**
     * Reused by every dequeueOutputBuffer call. Those calls happen only inside encodeFrame, which
     * runs on the worker thread.
     */
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    int frameSize = 0;

    /**
     * Volatile because the worker thread reads it on each loop pass while start and stop write it
     * from another thread.
     */
    private volatile boolean running = false;

    private Context context;

    private EncoderThread encoderThread = new EncoderThread();
    /**
     * Maps a Build.MODEL string, or one of two fixed keys, to a MediaCodec color format. Filled
     * once by initColorFormatTable.
     */
    private Hashtable<String, Integer> modelColorFormats = new Hashtable<String, Integer>();

    public long frameTimeOffset = 0;
    public boolean flushRequested = false;

    /**
     * Stays null unless prepareEncoder builds it. When set, encodeFrame crops each frame through
     * it, and a null crop result drops that frame.
     */
    private ViewCropper yuvCropper;

    // 0 = H.264, 1 = H.265
    public int codecType = 0;
    /**
     * Keeps the first HEVC parameter-set buffer seen, so an identical buffer later on is not sent
     * again.
     */
    private ByteBuffer hevcParamSets;
    /**
     * Keeps the first H.264 parameter-set buffer seen, with the same repeat check as the HEVC one.
     */
    private ByteBuffer avcParamSets;

    // sent instead of the camera frame while the video is muted
    private byte[] blackFrame;

    // set when the encoder's slice height is larger than the frame height
    private boolean specialInputFormat = false;
    /**
     * Encoder input slice height read in checkSpecialInputFormat. It is only meaningful while
     * specialInputFormat is true.
     */
    private int sliceHeight = 0;
    /**
     * Padded frame buffer reused for every frame. The gap rows between the Y and UV planes are
     * never written, so they stay zero.
     */
    private byte[] specialInputBuffer;

    /**
     * Presentation time of the last output buffer, in microseconds. Zero means no output has been
     * seen yet, and the gap check is skipped while it is zero.
     */
    private long lastPresentationUs = 0;

    // performance related
    public static int errorCount = 0;
    /**
     * Start, in wall-clock milliseconds, of the one-second window that encodeFrame uses to count
     * frames into lastFps.
     */
    private long fpsWindowStartMs = 0;
    private int frameCountInWindow = 0;
    public static int lastFps = 0;

    /**
     * Timestamp of the newest frame accepted by encodeFrame. Frames with a smaller timestamp are
     * discarded; equal timestamps pass.
     */
    private long lastFrameTimestamp = 0;
    /**
     * Toggle that lets only every second frame reach consumeVideoFrame when the frame rate is
     * above the default.
     */
    private boolean frameDropped = false;

    /**
     * The table must be filled before init, because init reaches getPredefinedColorFormat through
     * chooseColorFormat, and that method reads the table. init then builds and configures the
     * encoder, so the object is ready for start as soon as the constructor returns.
     */
    public VideoEncoder(CameraDevice2.CameraConfig config) {
        super(config);
        this.context = AppConfig.getContext();
        initColorFormatTable();
        init();
    }

    /**
     * Predefined table formats win. Otherwise every encoder for the MIME type is scanned in list
     * order. Within one encoder, semi-planar is preferred, then planar, then four packed or vendor
     * formats in that order. The first encoder that yields any of these ends the scan. If none
     * does, colorFormat stays -1 and only a debug line is logged. The local codecType shadows the
     * field of the same name.
     */
    private void chooseColorFormat(int selectedCodecIndex) {
        int numCodecs = MediaCodecList.getCodecCount();

        MediaCodecInfo codecInfo = null;
        String codecType = mimeAvc;
        if (selectedCodecIndex == 1) {
            codecType = mimeHevc;
        }
        colorFormat = getPredefinedColorFormat();
        // The colorFormat < 0 test skips the scan when the table has already supplied a format,
        // and ends it once a later pass sets one.
        for (int i = 0; i < numCodecs && colorFormat < 0; i++) {
            LogUtil.logInfo(logTag, "codec index:" + i);
            codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            LogUtil.logInfo(logTag, "get codec name:" + codecInfo.getName());

            boolean foundCodec = false;
            String[] supportedTypes = codecInfo.getSupportedTypes();
            for (int j = 0; j < supportedTypes.length; j++) {
                if (supportedTypes[j].equalsIgnoreCase(codecType)) {
                    LogUtil.logInfo(logTag, "Found codec:" + codecType);
                    foundCodec = true;
                    break;
                }
            }
            if (!foundCodec) {
                continue;
            }
            MediaCodecInfo.CodecCapabilities capabilities =
                    codecInfo.getCapabilitiesForType(codecType);
            for (int j = 0; j < capabilities.colorFormats.length; j++) {
                LogUtil.logWarn(logTag,
                        "dump supported CodecCapabilities.colorFormats:"
                                + capabilities.colorFormats[j]);
            }
            // Returning here also skips the capability dumps for later encoders. The format is
            // taken from the first encoder that offers it.
            for (int j = 0; j < capabilities.colorFormats.length; j++) {
                if (capabilities.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                    LogUtil.logInfo(logTag, "found colorformat:color_formatyuv420semiplanar");
                    return;
                }
            }
            for (int j = 0; j < capabilities.colorFormats.length; j++) {
                if (capabilities.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
                    LogUtil.logInfo(logTag, "found colorformat:color_formatyuv420planar");
                    return;
                }
            }
            for (int j = 0; j < capabilities.colorFormats.length; j++) {
                LogUtil.logInfo(logTag,
                        "CodecCapabilities.colorFormats:" + capabilities.colorFormats[j]);
                if (capabilities.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar) {
                    colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;
                    break;
                } else if (capabilities.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar) {
                    colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar;
                    break;
                } else if (capabilities.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar) {
                    colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
                    break;
                } else if (capabilities.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar) {
                    colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
                    break;
                }
            }

            // Only the packed or vendor pass reaches this point with a value. A format found here
            // stops the outer scan just as the early returns do.
            if (colorFormat > 0) {
                LogUtil.logInfo(logTag, "Found colorFormats:" + colorFormat);
                break;
            }
        }
        if (colorFormat < 0) {
            LogUtil.logDebugWithTag(logTag, "Not Found support colorFormats");
        }
    }

    /**
     * fill the free queue with empty frames
     */
    private void fillFramePool() {
        // Creates exactly queueCapacity empty holders. Calling it again before stop clears the
        // pool would find the queue full, and offer would silently drop the extras.
        for (int i = 0; i < queueCapacity; i++) {
            RawFrame tmp = new RawFrame();
            freeQueue.offer(tmp);
        }
    }

    /**
     * Checks whether this codec's capability list for the type contains the current colorFormat.
     * An IllegalStateException from the capability query is logged and counted as not supported.
     */
    private boolean supportsColorFormat(MediaCodec codec, String codecType) {
        try {
            for (int colorFormat_ : codec.getCodecInfo()
                    .getCapabilitiesForType(codecType).colorFormats)
                if (colorFormat_ == colorFormat)
                    return true;
        } catch (IllegalStateException e) {
            LogUtil.logInfo(logTag, e.getMessage());
        }
        return false;
    }

    /**
     * Builds the encoder and configures it with the preview size, a constant bitrate mode from
     * Lollipop on, bufferSize as bitrate, frameRate, colorFormat and a sync-frame interval. The
     * encoder comes from one of three places. Without mirror it is chosen by name or by type,
     * depending on needSoftwareCodec. With mirror it is chosen by findCodecInfo, which also sets
     * colorFormat. configure must run before checkSpecialInputFormat, because the input format is
     * only available after configure.
     */
    private void prepareEncoder(int selectedCodecIndex) {
        String codecType = mimeAvc;
        if (selectedCodecIndex == 1) {
            codecType = mimeHevc;
        }
        LogUtil.logInfo(logTag, "Prepare encoder:");
        for (int i = 0; i < encoderCount; i++) {
            if (!mirror) {
                softwareCodec = needSoftwareCodec();
                if (softwareCodec) {
                    String encoderName = getEncoderName(codecType);
                    encoders[i] = AppConfig.createCodecByName(encoderName);
                } else {
                    encoders[i] = AppConfig.createCodecByType(codecType);
                }
            } else {
                // findCodecInfo sets colorFormat as a side effect, which is why init skips
                // chooseColorFormat on the mirror path.
                MediaCodecInfo mCodecInfo = findCodecInfo(codecType);
                if (mCodecInfo != null) {
                    encoders[i] =
                            AppConfig.createCodecByName(mCodecInfo.getName());
                }
                // On the mirror path the software flag is worked out after the fact, by comparing
                // the chosen encoder's name with the fixed software encoder name for this type.
                softwareCodec =
                        getEncoderName(codecType).equals(encoders[i].getName());
            }
            LogUtil.logInfo(logTag, " " + i + "  " + encoders[i].getName());

            MediaFormat mediaFormat = MediaFormat.createVideoFormat(codecType,
                    previewWidth, previewHeight);
            mediaFormat.setString(MediaFormat.KEY_MIME, codecType);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaFormat.setInteger(
                        MediaFormat.KEY_BITRATE_MODE,
                        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            }
            mediaFormat.setInteger(MediaFormat.KEY_WIDTH, previewWidth);
            mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, previewHeight);
            // Size of one 4:2:0 frame, where chroma adds half the luma size. For example, 1280×720
            // gives 921,600 + 460,800 = 1,382,400 bytes.
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,
                    previewWidth * previewHeight * 3 / 2);
            // bufferSize holds the bit rate in bits per second. setBitrate changes it while
            // running.
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bufferSize);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);

            // In predefined-format mode the color format from the table is trusted as it is. A
            // cropper is made only when enableLogging is set, using I420 layout for planar formats
            // and NV21 otherwise.
            if (AppConfig.usePredefinedFormats) {
                if (ChatSettingView.enableLogging) {
                    int type = ViewCropper.TYPE_NV21;
                    if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                        type = ViewCropper.TYPE_I420;
                    }
                    try {
                        yuvCropper = new ViewCropper(type,
                                captureWidth,
                                captureHeight, previewOffsetX,
                                previewOffsetY, previewWidth, previewHeight);
                    } catch (Exception e1) {
                        LogUtil.logDebugWithTag(logTag,
                                "init YuvCropper in prepare: "
                                        + e1.getMessage());
                    }
                }
            } else {
                // Outside predefined mode, a format that the built encoder does not list is
                // replaced with semi-planar before configure.
                if (!supportsColorFormat(encoders[i], codecType)) {
                    colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                }
            }

            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);

            // The REQUEST_IFRAME preference defaults to true, which selects the 1800-second
            // interval below.
            SharedPreferences sp = context.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
            boolean request_iframe = sp.getBoolean("REQUEST_IFRAME", true);
            LogUtil.logInfo(logTag, "request_iframe enable is " + request_iframe);
            // KEY_I_FRAME_INTERVAL is in seconds. 1800 leaves sync frames almost entirely to
            // setIFrameRequest requests; otherwise there is one every iFrameInterval seconds.
            if (request_iframe) {
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,
                        1800);
            } else {
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,
                        iFrameInterval);
            }
            encoders[i].configure(mediaFormat, null,
                    null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            // With one encoder this records index 0. start, stop, setBitrate and setIFrameRequest
            // all go through this index.
            encoderIndex = i;
            LogUtil.logInfo(logTag, "configure encoder:" + mediaFormat + ", frameRate = " + getFrameRate());
            checkSpecialInputFormat(encoders[i]);
        }
    }

    /**
     * Fixed software encoder name for each type. H.265 gets one name, and every other MIME string
     * gets the H.264 name.
     */
    private String getEncoderName(@NonNull String codecType) {
        return mimeHevc.equals(codecType) ? "c2.android.hevc.encoder" : "OMX.google.h264.encoder";
    }

    /**
     * For models with the tested prefix, the digits from the sixth character after removing spaces
     * are read as a generation number. A number below 6, or an unparsable one (left at -1), selects the software
     * encoder. For example, the prefix followed by " 4a" yields "4".
     */
    private boolean needSoftwareCodec() {
        // Models without the tested prefix always use the hardware path. For a model that is
        // exactly the prefix, substring(5) is empty, parsing fails, the generation stays -1, and
        // the software encoder is chosen.
        String model = Build.MODEL;
        if (model.startsWith("Pixel")) {
            int generation = -1;
            try {
                String number = model.replace(" ", "").substring(5).replaceAll("^(\\d+).*$", "$1");
                generation = Integer.parseInt(number);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            boolean ret = generation < 6;
            LogUtil.logInfo(logTag, "needUseSoftwareCodec:" + model + ", version = " + generation);
            return ret;
        }
        return false;
    }

    /**
     * Reads the slice height from the input format. Padding is enabled only for semi-planar input
     * whose slice height is larger than previewHeight. A missing key throws, is caught, and leaves
     * padding off. For example, 1280×720 with slice height 736 gives a buffer of 1,382,400 + 1280
     * × 16 = 1,402,880 bytes.
     */
    private void checkSpecialInputFormat(@NonNull MediaCodec encoder) {
        MediaFormat outputFormat = encoder.getInputFormat();
        try {
            sliceHeight = outputFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
            specialInputFormat = (sliceHeight > previewHeight)
                    && (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            if (specialInputFormat) {
                // fill gap between given height and expected slice height with empty data
                specialInputBuffer = new byte[previewWidth * previewHeight * 3 / 2 + previewWidth * (sliceHeight - previewHeight)];
            }
            LogUtil.logInfo(logTag, "checkSpecialInputFormat: " + specialInputFormat);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the Y plane to offset 0 and the interleaved UV plane to sliceHeight × width. For
     * example, at 1280×720 with slice height 736, 921,600 Y bytes go to 0 and 460,800 UV bytes go
     * to 942,080. Input of any other length is logged and returned unchanged, so the codec then
     * receives unpadded data.
     */
    private byte[] convertToMatchSpecialInputFormat(@NonNull byte[] input) {
        if (specialInputBuffer != null) {
            if (input.length == (previewWidth * previewHeight * 3 / 2)) {
                int yLength = previewWidth * previewHeight;
                System.arraycopy(input, 0, specialInputBuffer, 0, yLength);
                System.arraycopy(input, yLength, specialInputBuffer, sliceHeight * previewWidth, yLength >> 1);
                return specialInputBuffer;
            } else {
                LogUtil.logDebugWithTag(logTag, "convertToMatchSpecialInputFormat: wrong buffer length:" + input.length + ", required w * h:" + previewWidth + " * " + previewHeight);
            }
        }
        return input;
    }

    /**
     * Runs on the worker thread for one frame. It drops out-of-order frames, updates the fps
     * counter, crops, hands the frame to consumeVideoFrame, feeds the codec, then drains every
     * ready output buffer and sends each one to the engine. Input and output each have their own
     * try block, so failing to queue input still lets pending output be drained.
     */
    private void encodeFrame(@NonNull RawFrame frame) {
        if (frame == null) {
            return;
        }
        if (frame.timestamp < lastFrameTimestamp) {
            LogUtil.logDebugWithTag(logTag, "Wrong sequence encode frame: timestamp diff = " + (lastFrameTimestamp - frame.timestamp));
            return;
        } else {
            lastFrameTimestamp = frame.timestamp;
        }

        // frame rate counter
        long currentTimeMs = System.currentTimeMillis();
        // Each time a second or more has passed, the window restarts and lastFps takes the count
        // from the window just closed.
        if ((currentTimeMs - fpsWindowStartMs) >= 1000) {
            fpsWindowStartMs = currentTimeMs;
            lastFps = frameCountInWindow;
            frameCountInWindow = 0;
        } else {
            frameCountInWindow++;
        }

        // crop before handing the frame to Agora
        byte[] cropped = frame.inUseBuff;
        if (yuvCropper != null) {
            cropped = yuvCropper.crop(cropped);
            if (cropped == null) {
                return;
            }
        }

        // At or below the default frame rate every frame goes to consumeVideoFrame. Above it,
        // frames alternate: the 1st, 3rd, 5th and so on are passed and the others skipped. The
        // original frame is passed, not the cropped bytes.
        if (getFrameRate() <= ChatSettingView.defaultFrameRate) {
            AGApi.getInstance().consumeVideoFrame(frame);
            frameDropped = true;
        } else {
            if (frameDropped) {
                frameDropped = false;
            } else {
                AGApi.getInstance().consumeVideoFrame(frame);
                frameDropped = true;
            }
        }

        // Both dequeue calls wait at most 2000 microseconds, so a busy codec only delays the
        // worker by a few milliseconds per frame.
        long TIMEOUT_US = 2000;
        MediaCodec codec = encoders[encoderIndex];
        // Padding happens after cropping, so the cropped size must equal the preview size for
        // convertToMatchSpecialInputFormat to pad it.
        if (specialInputFormat) {
            cropped = convertToMatchSpecialInputFormat(cropped);
        }
        try {
            // Before Lollipop the buffer comes from this array and is cleared. From Lollipop on,
            // getInputBuffer returns it ready to fill.
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            int inputBufIndex = codec.dequeueInputBuffer(TIMEOUT_US);
            if (inputBufIndex >= 0) {
                ByteBuffer inputBuffer;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    inputBuffer = codec.getInputBuffer(inputBufIndex);
                } else {
                    inputBuffer = inputBuffers[inputBufIndex];
                    inputBuffer.clear();
                }
                if (inputBuffer != null) {
                    inputBuffer.rewind();
                    inputBuffer.put(cropped);
                }
                // The frame's timestamp divided by 1000 is used as the presentation time in
                // microseconds. If no input buffer was free within the timeout, this frame is not
                // encoded, but output is still drained below.
                codec.queueInputBuffer(inputBufIndex, 0, cropped.length,
                        frame.timestamp / 1000, 0);
            } else {
                LogUtil.logDebugWithTag(logTag, "No avaliable input buffer");
            }
        } catch (Exception e) {
            LogUtil.logDebugWithTag(logTag,
                    "video encoder getInputBuffers:exception "
                            + e.getMessage());
        }
        // Get encoded frame
        ByteBuffer[] outputBuffers;
        try {
            outputBuffers = codec.getOutputBuffers();

            int outputBufIndex;
            ByteBuffer videoSend;

            // Any negative return, including timeout and format or buffer change codes, ends the
            // drain for this frame.
            while ((outputBufIndex = codec.dequeueOutputBuffer(bufferInfo,
                    TIMEOUT_US)) >= 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    videoSend = codec.getOutputBuffer(outputBufIndex);
                } else {
                    videoSend = outputBuffers[outputBufIndex];
                }
                // Twice the frame interval in whole milliseconds, rounded down to a multiple of
                // 10. At 30 fps: 1000 / 30 = 33, then 3, then 30, then 60 ms, so output gaps of
                // 60,000 µs or more are counted in errorCount.
                int duration = 1000 / frameRate / 10 * 10 * 2;
                if ((lastPresentationUs != 0) &&
                        ((bufferInfo.presentationTimeUs - lastPresentationUs) >= (duration * 1000))) {
                    LogUtil.logDebugWithTag(logTag, "encode: timeUs = " + bufferInfo.presentationTimeUs / 1000 +
                            ", last time = " + lastPresentationUs / 1000);
                    errorCount++;
                    // A gap over one second also asks the encoder for a sync frame through
                    // setIFrameRequest.
                    if (bufferInfo.presentationTimeUs - lastPresentationUs > 1000000) {
                        this.setIFrameRequest();
                    }
                }
                lastPresentationUs = bufferInfo.presentationTimeUs;
                // Every output buffer is checked for parameter sets before it is sent, so
                // parameter-set buffers reach the engine twice: once as type 2 and once as type 1.
                if (videoSend != null) {
                    if (codecType == 1) {
                        sendHevcParamSets(videoSend);
                    } else {
                        sendH264ParamSets(videoSend);
                    }
                    // type 1: encoded video frame
                    TVUEngine.getInstance().sendFrame(
                            videoSend,
                            bufferInfo.size,
                            bufferInfo.offset,
                            bufferInfo.presentationTimeUs / 1000,
                            1,
                            codecType
                    );
                }
                // Release this frame
                codec.releaseOutputBuffer(outputBufIndex, false);
            }
        } catch (Exception e) {
            // Any failure while draining asks for a sync frame, so the stream can recover at the
            // next output.
            this.setIFrameRequest();
            errorCount++;
            LogUtil.logDebugWithTag(logTag,
                    "video encoder getOutputBuffers:exception "
                            + e.getMessage());
        }
    }

    /**
     * From KitKat no lock is taken, and busyFlag[0] is set to 1 after the frame is encoded. Below
     * KitKat the lock keeps encoding apart from the encoder rebuild in setBitrate.
     */
    private void encodeFrameLocked(RawFrame frame) {
        // From KitKat on, setBitrate changes the live codec through setParameters instead of
        // rebuilding it, so no lock is taken. The busyFlag array is shared with the caller's
        // frame, which lets the producer see when encoding has finished.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            encodeFrame(frame);
            if (frame.busyFlag != null) {
                frame.busyFlag[0] = 1;
            }
        } else {
            synchronized (syncLock) {
                encodeFrame(frame);
            }
        }
    }

    /**
     * Counts encoder entries whose supported types include the MIME type. For H.265, an encoder
     * whose upper-cased name contains the tested tag sets mtkDetected and, unless mtkAllowed,
     * makes the method return FALSE at once, even if other encoders matched. The Boolean result is
     * unboxed by init.
     */
    private Boolean isCodecSupported(int selectedCodecIndex) {
        // Loop through the different possible format identifiers.
        int nbCodecSupport = 0;
        int numCodecs = MediaCodecList.getCodecCount();
        String codecType = mimeAvc;
        if (selectedCodecIndex == 1) {
            codecType = mimeHevc;
        }
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(codecType)) {
                    MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo
                            .getCapabilitiesForType(codecType);

                    LogUtil.logInfo(logTag,
                            "dumpSupportedCodecCapabilities: "
                                    + codecInfo.getName() + ", " + Arrays.toString(codecCapabilities.colorFormats));

                    // an MTK H.265 encoder counts only when MTK is allowed
                    if (codecInfo.getName().toUpperCase().contains("MTK") &&
                            (selectedCodecIndex == 1)) {
                        AppConfig.mtkDetected = true;
                        if (!AppConfig.mtkAllowed) {
                            return Boolean.FALSE;
                        }
                    }
                    nbCodecSupport++;
                }
            }
        }
        return nbCodecSupport != 0;
    }

    /**
     * The fixed software H.264 encoder is skipped in the scan and kept only as a fallback. The
     * first other encoder that lists planar or semi-planar for the type wins, with whichever of
     * the two appears first in its list written to colorFormat. The fallback is given planar.
     * Returns null when nothing matches.
     */
    private MediaCodecInfo findCodecInfo(String codecType) {
        MediaCodecInfo mCodecInfo = null;
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            if (codecInfo.getName().equals("OMX.google.h264.encoder")) {
                mCodecInfo = codecInfo;
                continue;
            }
            boolean foundCodec = false;
            String[] supportedTypes = codecInfo.getSupportedTypes();
            for (int j = 0; j < supportedTypes.length; j++) {
                if (supportedTypes[j].equalsIgnoreCase(codecType)) {
                    foundCodec = true;
                    break;
                }
            }
            if (!foundCodec) {
                continue;
            }
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo
                    .getCapabilitiesForType(codecType);

            for (int j = 0; j < capabilities.colorFormats.length; j++) {
                if (capabilities.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
                    return codecInfo;
                } else if (capabilities.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                    return codecInfo;
                }
            }
        }
        if (mCodecInfo != null) {
            colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            return mCodecInfo;
        }
        return null;
    }

    private void sendH264ParamSets(ByteBuffer videoData) {
        // Reads the byte at absolute index 4, which assumes a four-byte start code at the buffer's
        // start. Under the H.264 NAL header layout, the low five bits equal to 7 mark a sequence
        // parameter set.
        int header = videoData.get(4);
        if ((header & 0x1F) == 7) {
            // ByteBuffer.equals compares the remaining bytes, so a buffer identical to the stored
            // copy is not sent again. Only the first parameter set is ever stored, so any
            // different one is always sent.
            if (videoData.equals(avcParamSets)) {
                return;
            }
            if (avcParamSets == null) {
                // Copies the data into a direct buffer, then rewinds the source so the caller can
                // still send it in full. flip limits the copy to the bytes that were written.
                avcParamSets = ByteBuffer.allocateDirect(videoData.capacity());
                videoData.rewind();
                avcParamSets.put(videoData);
                videoData.rewind();
                avcParamSets.flip();
            }
            LogUtil.logInfo(logTag,
                    "H.264:find new sps pps head, send width*height to JNI MUX layer with type 2");
            // Type 2 carries the parameter sets with previewWidth and previewHeight in the size
            // and time slots, and 0 selects H.264.
            TVUEngine.getInstance().sendFrame(videoData, previewWidth, 0,
                    previewHeight, 2,
                    0);

            // Recording is started from here only when both recordMode and muxMode are 1, so it
            // begins once parameter sets are available.
            if ((AppConfig.recordMode == 1)
                    && (AppConfig.muxMode == 1)) {
                TVUEngine.getInstance().
                        native_recording_start();
            }
        }
    }

    private void sendHevcParamSets(ByteBuffer videoData) {
        // Under the H.265 NAL header layout, bits 1 to 6 of the first header byte give the unit
        // type, and 32 is a video parameter set. The start-code assumption and the repeat check
        // work as in sendH264ParamSets.
        int header = videoData.get(4);
        header = (header >> 1) & 0x3F;
        if (header == 32) {
            if (videoData.equals(hevcParamSets)) {
                return;
            }
            if (hevcParamSets == null) {
                hevcParamSets = ByteBuffer.allocateDirect(videoData.capacity());
                videoData.rewind();
                hevcParamSets.put(videoData);
                videoData.rewind();
                hevcParamSets.flip();
            }
            LogUtil.logInfo(logTag,
                    "HEVC:find new vps sps pps head, send width*height to JNI MUX layer with type 2");
            // Same type-2 call as for H.264, with 1 selecting HEVC.
            TVUEngine.getInstance().sendFrame(videoData, previewWidth, 0,
                    previewHeight, 2,
                    1);

            if ((AppConfig.recordMode == 1)
                    && (AppConfig.muxMode == 1)) {
                TVUEngine.getInstance().
                        native_recording_start();
            }

        }
    }

    /**
     * Maps exact model strings to the static deviceIndex. A model not in the chain leaves the
     * current value, which starts at 7. The second check for the same string as the first never
     * runs.
     */
    private int getModelIndex() {
        String model = Build.MODEL;
        if (model.compareTo("Nexus 5") == 0) {
            deviceIndex = 7;
        } else if (model.compareTo("GT-I9300") == 0) {
            deviceIndex = 0;
        } else if (model.compareTo("MI 2") == 0) {
            deviceIndex = 1;
        } else if (model.compareTo("GT-N7100") == 0) {
            deviceIndex = 3;
        } else if (model.compareTo("GT-I9500") == 0) {
            deviceIndex = 4;
        } else if (model.compareTo("Nexus 7") == 0) {
            deviceIndex = 5;
        } else if (model.compareTo("Nexus S") == 0) {
            deviceIndex = 6;
        } else if (model.compareTo("Nexus 5") == 0) {
            deviceIndex = 7;
        } else if (model.compareTo("Nexus 4") == 0) {
            deviceIndex = 8;
        } else if (model.compareTo("LG-D802") == 0) {
            deviceIndex = 9;
        } else if (model.compareTo("SM-G9008V") == 0) {
            deviceIndex = 10;
        } else if (model.compareTo("LG-F400K") == 0) {
            deviceIndex = 11;
        }
        return deviceIndex;
    }

    /**
     * Fills the table that getPredefinedColorFormat reads. Most entries map to semi-planar,
     * several to planar, and one to surface input. Calling this again just overwrites the same
     * keys.
     */
    public void initColorFormatTable() {
        modelColorFormats.put("GT-I9300",
                Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats.put("MI 2",
                Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats.put("GT-N7100",
                Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats.put("GT-I9500",
                Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats.put("Nexus 7",
                Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats.put("Nexus S",
                Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar));
        modelColorFormats.put("Nexus 5",
                Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats.put("Nexus 4",
                Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats.put(
                "LG-D802",
                Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats.put("SM-G9008V",
                Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats.put("SM-G9006V",
                Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats.put("SM-G9009D",
                Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats
                .put("SM-G900A",
                        Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats
                .put("SM-G900D",
                        Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats
                .put("SM-G900F",
                        Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats
                .put("SM-G900H",
                        Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats
                .put("SM-G900I",
                        Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats
                .put("SM-G900J",
                        Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats
                .put("SM-G900K",
                        Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats
                .put("SM-G900M",
                        Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats
                .put("SM-G900P",
                        Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats
                .put("SM-G900R4",
                        Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats
                .put("SM-G900S",
                        Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats
                .put("SM-G900T",
                        Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats
                .put("SM-G900V",
                        Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats
                .put("SM-G900W8",
                        Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats
                .put("SM-G920F",
                        Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats
                .put("SM-G920T",
                        Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats
                .put("SM-G925F",
                        Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats
                .put("SM-G925I",
                        Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats
                .put("SM-N9005",
                        Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats
                .put("SM-N916L",
                        Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats
                .put("SM-G906S",
                        Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats.put("LG-F400K",
                Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));

        modelColorFormats.put("Amazon Tate",
                Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface));

        modelColorFormats
                .put("H60-L11",
                        Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));

        modelColorFormats
                .put("HM 2A",
                        Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        modelColorFormats.put("GLXSS ONE",
                Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar));

        modelColorFormats.put("OPPO R9tm",
                Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar));
        modelColorFormats.put("OPPO R9m",
                Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar));

        // This entry and the next are read by fixed key in getPredefinedColorFormat when
        // predefined formats are off, whatever the device model.
        modelColorFormats.put("Osmo +",
                Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar));

        modelColorFormats.put("UVCCamera",
                Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar));
    }

    /**
     * With predefined formats on, the value is looked up by Build.MODEL. Otherwise, unless a USB
     * camera is enabled, one of the two fixed keys is used; both map to planar. With a USB camera,
     * or an unknown model, the result is -1, which makes chooseColorFormat scan the codecs. The
     * local colorFormat shadows the field.
     */
    public int getPredefinedColorFormat() {
        String model = Build.MODEL;
        LogUtil.logInfo(logTag, "Phone model:[" + model + "]");

        Integer supportedColorFormat = null;
        if (AppConfig.usePredefinedFormats) {
            supportedColorFormat = modelColorFormats.get(model);
        } else {
            if (!ConfigManager.getInstance().isUsbCameraEnabled()) {
                if (AppConfig.isUvcCamera) {
                    supportedColorFormat = modelColorFormats.get("UVCCamera");
                } else {
                    supportedColorFormat = modelColorFormats.get("Osmo +");
                }
            }
        }

        int colorFormat = -1;
        if (supportedColorFormat != null)
            colorFormat = supportedColorFormat.intValue();
        LogUtil.logInfo(logTag,
                "Get predefined support color format:" + supportedColorFormat
                        + " for phone model:" + model);
        return colorFormat;
    }

    public void init() {
        // Because deviceIndex is static, assigning it through this updates the shared value.
        this.deviceIndex = getModelIndex();
        errorCount = 0;
        // the default codecType is H264
        codecType = 0;
        // The H.264 result is only logged. H.264 stays the codec type whenever H.265 is not chosen
        // below.
        Boolean isSupport264 = isCodecSupported(0);
        if (isSupport264) {
            LogUtil.logInfo(logTag, "support H.264");
        }
        AppConfig.supportsH265 = isCodecSupported(1);
        // H.265 is chosen only when hevcAllowed is set and either an H.265 encoder was counted or
        // the tagged encoder was both detected and allowed.
        if (AppConfig.supportsH265 || (AppConfig.mtkDetected && AppConfig.mtkAllowed)) {
            if (AppConfig.hevcAllowed) {
                LogUtil.logInfo(logTag,
                        "The Device support H.265 or enable QCOM And MTK");
                codecType = 1;
            }
        }
        LogUtil.logInfo(logTag, "Codec Type is " + String.valueOf(codecType));

        frameSize = captureWidth *
                captureHeight * 3 / 2;

        // The mirror path gets its color format from findCodecInfo inside prepareEncoder instead.
        if (!mirror) {
            chooseColorFormat(codecType);
        }

        prepareEncoder(codecType);
        if (AppConfig.resetResolutionCheck) {
            FrameProcessor.resolutionCheckPaused = false;
        }
        // The pool is filled once here, and stop clears it.
        fillFramePool();
    }

    /**
     * Order matters: running must be true before the thread starts, or its loop would end at once.
     * frameDropped is reset so the first frame after start goes to consumeVideoFrame.
     */
    @Override
    public void start() {
        LogUtil.logInfo(logTag, "set Camera to OnAir");
        LogUtil.logInfo(logTag, "get codec index :" + encoderIndex);
        encoders[encoderIndex].start();
        running = true;
        encoderThread.start();
        encoding = true;
        frameDropped = false;
    }

    /**
     * The codec is stopped before running is cleared and the thread joined, so a frame the worker
     * is still encoding may hit a stopped codec. Such errors are caught inside encodeFrame. The
     * codec is released only after the worker has exited. The mirror parameter shadows the field
     * and is not read here.
     */
    @Override
    public void stop(boolean mirror) {
        lastFps = 0;
        encoding = false;
        try {
            encoders[encoderIndex].stop();
        } catch (Exception e) {
            LogUtil.logDebugWithTag(logTag, "stop video codec exception = " + e.getMessage());
        }

        running = false;
        try {
            encoderThread.join();
            LogUtil.logInfo(logTag, "wait video encoder exit successfully");
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        try {
            encoders[encoderIndex].release();
        } catch (Exception e) {
            LogUtil.logDebugWithTag(logTag, "release video codec exception = " + e.getMessage());
        }

        // Clearing the pool leaves nothing for onReceivedFrame to take, so later frames are
        // counted as dropped. Only init refills the pool.
        if (freeQueue != null) {
            freeQueue.clear();
        }

        if (inputQueue != null) {
            inputQueue.clear();
        }
        specialInputFormat = false;
        specialInputBuffer = null;
        LogUtil.logInfo(logTag, "set Camera to OffAir");
    }

    /**
     * Called from the producer side. It waits up to 20 ms for a pooled holder and counts a drop if
     * none is free. The holder takes references to the incoming frame's arrays and busyFlag rather
     * than copies, so the producer must not reuse those arrays until encoding is done.
     */
    @Override
    public void onReceivedFrame(RawFrame frame) {
        if (encoders[encoderIndex] == null) {
            LogUtil.logDebugWithTag(logTag, "onReceivedFrame: codec is null.");
            return;
        }
        try {
            RawFrame tmp = freeQueue.poll(20, TimeUnit.MILLISECONDS);
            if (tmp == null) {
                LogUtil.logDebugWithTag(logTag, "encode too slow");
                FrameProcessor.droppedFramesLastSecond++;
                return;
            }
            // While joined and video-muted, and with the feature flag off, a shared black frame is
            // encoded instead of the camera data.
            if (AGApi.getInstance().isJoinSuccess() &&
                    AGApi.getInstance().ismVideoMuted() &&
                    !FeatureFlags.isEnabled()) {
                // The black frame is rebuilt only when the incoming buffer length changes. Luma is
                // set to 0 and the chroma bytes to 0x80, the neutral value, which gives black in
                // 4:2:0 YUV.
                if (this.blackFrame == null ||
                        this.blackFrame.length != frame.inUseBuff.length) {
                    this.blackFrame = new byte[frame.inUseBuff.length];
                    Arrays.fill(blackFrame, 0, frame.frameWidth * frame.frameHeight, (byte) 0);
                    Arrays.fill(blackFrame, frame.frameWidth * frame.frameHeight,
                            frame.frameWidth * frame.frameHeight * 3 >> 1, (byte) 0x80);
                }
                tmp.inUseBuff = this.blackFrame;
            } else {
                tmp.inUseBuff = frame.inUseBuff;
            }
            tmp.inputBuff = frame.inputBuff;
            tmp.frameWidth = frame.frameWidth;
            tmp.frameHeight = frame.frameHeight;
            tmp.type = frame.type;
            tmp.colorFormat = frame.colorFormat;
            tmp.timestamp = frame.timestamp;
            tmp.busyFlag = frame.busyFlag;

            // offer fails only when inputQueue is full, which is logged and counted as a dropped
            // frame.
            if (!inputQueue.offer(tmp)) {
                LogUtil.logDebugWithTag(logTag, "encode too slow");
                FrameProcessor.droppedFramesLastSecond++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logDebugWithTag(logTag,
                    "onReceivedFrame: Exception occur message: "
                            + e.getMessage());
        }
    }

    @Override
    public int getFrameRate() {
        return this.frameRate;
    }

    @Override
    public int getColorFormat() {
        return this.colorFormat;
    }

    @Override
    public void setBitrate(int bitrate) {
        // The shift divides by 1024. The bitrate argument is in bits per second, the same unit
        // written to the encoder below.
        this.bitrateKbps = bitrate >> 10;
        // From KitKat on, the running encoder takes the new bitrate through setParameters. Earlier
        // versions rebuild the encoder under syncLock so encodeFrameLocked cannot use it halfway
        // through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Bundle bitrateBundle = new Bundle();
            bitrateBundle.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE,
                    bitrate);
            try {
                encoders[encoderIndex]
                        .setParameters(bitrateBundle);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.logDebugWithTag(logTag,
                        "Exception occur in setBitrate:" + e.getMessage());
            }
        } else {
            synchronized (syncLock) {
                encoders[encoderIndex].stop();
                encoders[encoderIndex].release();

                // The rebuild always uses H.264 and a plain format without bitrate mode or max
                // input size, whatever prepareEncoder used before.
                encoders[encoderIndex] = AppConfig.createCodecByType(mimeAvc);
                MediaFormat mf = MediaFormat
                        .createVideoFormat(mimeAvc,
                                previewWidth,
                                previewHeight);
                mf.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                mf.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                mf.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                mf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

                encoders[encoderIndex].configure(mf, null, null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoders[encoderIndex].start();
                LogUtil.logInfo(logTag, "bitrate changed:" + bitrate);
            }
        }
    }

    @Override
    public void setIFrameRequest() {
        try {
            LogUtil.logInfo(logTag, "setIFrameRequest: ");
            Bundle bitrateBundle = new Bundle();
            bitrateBundle.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME,
                    0);
            encoders[encoderIndex]
                    .setParameters(bitrateBundle);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logDebugWithTag(logTag,
                    "Exception occur in triggerIframe:" + e.getMessage());
        }
    }

    /**
     * This thread is to get RawFrame from queue and encode it.
     */
    private class EncoderThread extends Thread {
        public EncoderThread() {
            super("encoder-thread");
        }

        @Override
        public void run() {
            // Polls with a 20 ms timeout so a change to running is noticed within about that time,
            // even when no frames arrive.
            while (running) {
                try {
                    RawFrame frame = inputQueue.poll(20,
                            TimeUnit.MILLISECONDS);
                    if (frame != null) {
                        encodeFrameLocked(frame);
                        // The frame goes back to the pool only after encodeFrameLocked returns,
                        // which keeps the pool and queue sizes balanced.
                        freeQueue.offer(frame);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
