/*
 * Encodes raw YUV camera frames into an H.264 or H.265 stream with MediaCodec and passes each
 * encoded buffer, along with stream headers, to TVUEngine. The constructor does the setup: it
 * fills a per-model color-format table, picks the codec type and input color format by scanning
 * MediaCodecList, and configures one encoder. Frames come in through setFrameCallback into a
 * bounded queue. A dedicated thread started by startPreview drains that queue, feeds each frame to
 * the codec and forwards every output buffer. The overridden BaseCapturer methods carry encoder
 * controls: setFlashEnabled stops and releases the encoder, setCameraId changes the bitrate and
 * stopPreview asks for a sync frame.
 */
package com.gardario.android.anywhere.audio;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;

import com.gardario.android.anywhere.TvuAnywhereUtils;
import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.component.ChatSettingView;
import com.gardario.android.anywhere.stats.DeviceProfile;
import com.gardario.android.anywhere.util.FrameProcessor;
import com.gardario.android.anywhere.util.LogUtils;
import com.gardario.android.anywhere.util.RawFrame;
import com.gardario.android.engine.TVUEngine;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VideoEncoder extends BaseCapturer {
	// Bitrate
	public static int bitrateKbps = 50;
	/**
	 * Set true by startPreview and false by setFlashEnabled, so other code can tell whether the
	 * encoder is running.
	 */
	public static boolean onAir = false;
	/**
	 * Counts output-side exceptions and detected PTS gaps; initCodec resets it to zero.
	 */
	public static int encodeErrorCount = 0;
	// for checking FPS during 'On Air' Status
	public static int lastFps = 0;
	/**
	 * Static and only overwritten by detectModelIndex when the model string matches, so an
	 * unmatched model keeps 7 or whatever an earlier instance set.
	 */
	public static int modelIndex = 7; // Nexus 5

	/**
	 * Application context, used to read the CONFIGURATION shared preferences in prepareEncoder.
	 */
	private Context context;

	private String logTag = "TVURecordWithCodec";
	/**
	 * Sizes the codecs array; prepareEncoder configures that many encoders and leaves codecIndex
	 * on the last one.
	 */
	private int encoderCount = 1;
	private MediaCodec[] codecs = new MediaCodec[encoderCount];
	/**
	 * Index into codecs of the encoder every other method uses.
	 */
	private int codecIndex = 0;
	private String avcMime = "video/avc";
	private String hevcMime = "video/hevc";
	/**
	 * I-frame interval in seconds, used when the REQUEST_IFRAME preference is off and when
	 * setCameraId rebuilds the codec.
	 */
	private int iFrameInterval = 1;
	/**
	 * A zero-length array used only as a monitor, so frame encoding and codec rebuilding on older
	 * API levels never overlap.
	 */
	private byte[] bufferLock = new byte[0];
	/**
	 * -1 means no format has been chosen yet. selectColorFormat, findEncoderInfo or prepareEncoder
	 * set it, and its value goes into KEY_COLOR_FORMAT.
	 */
	private int colorFormat = -1;
	/**
	 * Created once with the encoder, so startPreview can start it only once per instance, because
	 * a Java Thread cannot be started twice.
	 */
	private EncoderThread encoderThread = new EncoderThread();

	private int queueCapacity = 5;
	/**
	 * Holds at most 5 frames. setFrameCallback offers without blocking, so when the queue is full
	 * new frames are dropped instead of delaying the caller.
	 */
	private BlockingQueue<RawFrame> frameQueue = new LinkedBlockingQueue<RawFrame>(queueCapacity);
	/**
	 * Reused by every dequeueOutputBuffer call and read only on the encoder thread.
	 */
	MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	/**
	 * Volatile because it is written on the caller's thread and read in the encoder thread's loop.
	 */
	private volatile boolean running = false;

	/**
	 * One of the CODEC_TYPE constants, chosen in initCodec; it selects the header parser and is
	 * passed to sendFrame.
	 */
	public int codecType = CODEC_TYPE_AVC;

	/**
	 * Copy of the first SPS-bearing output buffer seen, used to skip identical headers later.
	 */
	private ByteBuffer avcHeaderBuffer;
	private ByteBuffer hevcHeaderBuffer;
	/**
	 * Maps exact Build.MODEL strings to a color format known to work, consulted before any codec
	 * scan.
	 */
	private Hashtable<String, Integer> modelColorFormats = new Hashtable<String, Integer>();
	/**
	 * Null unless prepareEncoder builds it; when present it crops each frame before encoding.
	 */
	private ViewCrop yuvCropper;

	// PTS of the last encoded frame
	private long lastPresentationUs = 0;

	// calculate FPS during 'On Air' Status
	private long fpsWindowStartMs = 0;
	/**
	 * Frames counted in the current one-second window; only the encoder thread touches it.
	 */
	private int framesInWindow = 0;

	/**
	 * Consumer side of frameQueue: it keeps pulling frames and encoding them one at a time until
	 * running is cleared.
	 */
	private class EncoderThread extends Thread {
		public EncoderThread() {
			super("encoder-thread");
		}

		@Override
		public void run() {
			// The 20 ms poll timeout makes the loop re-check running at least that often when no
			// frames arrive, so join in setFlashEnabled returns promptly.
			while (running) {
				try {
					RawFrame frame = frameQueue.poll(20, TimeUnit.MILLISECONDS);
					if (frame != null) {
						// Frames are encoded strictly in queue order on this single thread.
						encodeFrameSync(frame);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs the full setup at once, so the encoder is configured but not started when the
	 * constructor returns.
	 */
	public VideoEncoder(CameraSource.CameraState cameraState) {
		super(cameraState);
		context = TvuAnywhereUtils.getAppContext();
		// Must run before initCodec, because selectColorFormat reads this table through
		// getPredefinedColorFormat.
		initColorTable();
		initCodec();
	}

	/**
	 * Chooses the input color format for the software path by writing the colorFormat field; it
	 * returns nothing.
	 */
	private void selectColorFormat(int codecType) {
		String mime = codecType == CODEC_TYPE_HEVC ? hevcMime : avcMime;
		int devicesCount = MediaCodecList.getCodecCount();

		// A per-model entry wins, because the scan below runs only while colorFormat is still
		// negative.
		colorFormat = getPredefinedColorFormat();

		// Visits encoders in MediaCodecList order and stops at the first one that yields a usable
		// format.
		for (int i = 0; i < devicesCount && colorFormat < 0; i++) {
			LogUtils.debug(logTag, "codec index:" + i);
			boolean found = false;
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			// Decoders are skipped because only encoder capabilities matter here.
			if (!codecInfo.isEncoder())
				continue;
			String name = codecInfo.getName();
			LogUtils.debug(logTag, "get codec name:" + name);
			String[] types = codecInfo.getSupportedTypes();
			int j;
			for (j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(mime)) {
					LogUtils.debug(logTag, "Found codec:" + mime);
					found = true;
					break;
				}
			}
			if (!found) {
				continue;
			}
			// Capabilities are queried only for encoders that list the wanted MIME type, so this
			// call gets a type the codec supports.
			MediaCodecInfo.CodecCapabilities capabilities = codecInfo
					.getCapabilitiesForType(mime);
			// Dump supported color format
			for (j = 0; j < capabilities.colorFormats.length; j++) {
				LogUtils.info(logTag, "dump supported CodecCapabilities.colorFormats:"
						+ capabilities.colorFormats[j]);

			}
			// Order of preference within one encoder: semi-planar first, then format 19, then the
			// first of four other listed formats in the order the codec reports them.
			int[] colorFormats = capabilities.colorFormats;
			// loop to find the preferred color format.
			for (j = 0; j < colorFormats.length; j++) {
				// The first two preferences return at once, ending the whole scan, not just this
				// encoder.
				if (colorFormats[j] == COLOR_FormatYUV420SemiPlanar) {
					colorFormat = COLOR_FormatYUV420SemiPlanar;
					LogUtils.debug(logTag, "found colorformat:color_formatyuv420semiplanar");
					return;
				}
			}
			for (j = 0; j < colorFormats.length; j++) {
				if (colorFormats[j] == 19) {
					colorFormat = 19;
					LogUtils.debug(logTag, "found colorformat:color_formatyuv420planar");
					return;
				}
			}

			// Loop to find supported color format
			for (j = 0; j < capabilities.colorFormats.length; j++) {
				LogUtils.debug(logTag, "CodecCapabilities.colorFormats:"
						+ capabilities.colorFormats[j]);

				// Each match breaks out of this loop, and the check after it then ends the outer
				// scan; an encoder with none of these formats leaves colorFormat at -1 and the
				// scan moves on.
				if (colorFormats[j] == 2130706688) {// COLOR_TI_FormatYUV420PackedSemiPlanar
					colorFormat = 2130706688;
					break;
				} else if (colorFormats[j] == 2141391872) {// COLOR_QCOM_FormatYUV420SemiPlanar
					colorFormat = 2141391872;
					break;
				} else if (colorFormats[j] == 20) {// COLOR_FormatYUV420PackedPlanar
					colorFormat = 20;
					break;
				} else if (colorFormats[j] == 39) {// COLOR_FormatYUV420PackedSemiPlanar
					colorFormat = 39;
					break;
				}
			}
			if (colorFormat > 0) {
				LogUtils.debug(logTag, "Found colorFormats:" + colorFormat);
				break;
			}
		}
		// Still -1 here means no encoder offered a usable format; the field stays -1 and is later
		// passed to configure as is.
		if (colorFormat < 0) {
			LogUtils.error(logTag, "Not Found support colorFormats");
		}
	}

	/**
	 * Checks whether the given encoder lists the currently chosen colorFormat for this MIME type;
	 * an IllegalStateException from the codec is logged and counts as not supported.
	 */
	private boolean hasColorFormat(MediaCodec codec, String mime) {
		try {
			int[] colorFormats = codec.getCodecInfo()
					.getCapabilitiesForType(mime).colorFormats;

			for (int fmt : colorFormats) {
				if (fmt == colorFormat) {
					return true;
				}
			}
		} catch (IllegalStateException e) {
			LogUtils.debug(logTag, e.getMessage());
		}
		return false;
	}

	/**
	 * Creates and configures the encoder for the chosen codec type without starting it;
	 * startPreview starts it later.
	 */
	private void prepareEncoder(int codecType) {
		String mime = codecType == CODEC_TYPE_HEVC ? hevcMime : avcMime;
		LogUtils.debug(logTag, "Prepare encoder:");
		for (int i = 0; i < encoderCount; i++) {

			// On the software path the encoder is created by name for AVC on devices with one
			// particular model prefix, and by MIME type otherwise. On the hardware path
			// findEncoderInfo picks the codec and also sets colorFormat.
			if (useHardware == false) {
				// This encoder is chosen by name, so it is used only for AVC.
				if (Build.MODEL.startsWith("Pixel") && codecType == CODEC_TYPE_AVC) { // For Google Pixel
					codecs[i] = TvuAnywhereUtils.createCodecByName("OMX.google.h264.encoder");
				} else {
					codecs[i] = TvuAnywhereUtils.createEncoder(mime);
				}
			} else {
				MediaCodecInfo codecInfo = findEncoderInfo(mime);
				if (codecInfo != null) {
					codecs[i] = TvuAnywhereUtils.createCodecByName(codecInfo.getName());
				}
			}
			// The log reads codecs[i], so a codec must have been created by the branch above.
			LogUtils.debug(logTag, " " + i + "  " + codecs[i].getName());
			// Output size comes from width and height, which can be smaller than maxWidth and
			// maxHeight when cropping is used.
			MediaFormat mediaFormat = MediaFormat.createVideoFormat(mime, width, height);
			mediaFormat.setString(MediaFormat.KEY_MIME, mime);
			// Constant-bitrate mode is only requested on API 21 and above, where the key exists.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE,
						MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
			}
			mediaFormat.setInteger(MediaFormat.KEY_WIDTH, width);
			mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
			// Sized for one YUV 4:2:0 frame at 1.5 bytes per pixel; for example 1280 x 720 gives
			// 1,382,400 bytes.
			mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,
					width * height * 3 / 2);
			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
			mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
			// check the colorformat is support
			if (!TvuAnywhereUtils.defaultTrue) {
				if (!hasColorFormat(codecs[i], mime)) {
					colorFormat = COLOR_FormatYUV420SemiPlanar;
				}
			} else {
				// The cropper takes frames of maxWidth x maxHeight and cuts a width x height
				// region at offsetX, offsetY. It uses the planar layout only when colorFormat is
				// exactly the planar constant.
				if (ChatSettingView.enableLogging) {
					int type = ViewCrop.TYPE_SEMI_PLANAR;
					if (colorFormat == COLOR_FormatYUV420Planar) {
						type = ViewCrop.TYPE_PLANAR;
					}
					try {
						// If construction throws, yuvCropper stays as it was, and frames are
						// encoded without cropping when it is null.
						yuvCropper = new ViewCrop(type, maxWidth, maxHeight, offsetX, offsetY,
								width,
								height);
					} catch (Exception e) {
						LogUtils.error(logTag, "init YuvCropper in prepare: " + e.getMessage());
					}
				}
			}

			// Set after the checks above, because either branch may change colorFormat.
			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);

			SharedPreferences sp = context.getSharedPreferences("CONFIGURATION",
					Context.MODE_PRIVATE);
			// Defaults to true when the preference was never written.
			boolean request_iframe = sp.getBoolean("REQUEST_IFRAME", true);
			LogUtils.debug(logTag, "request_iframe enable is " + request_iframe);
			// KEY_I_FRAME_INTERVAL is in seconds, so 1800 makes periodic key frames rare. Key
			// frames then come mainly from stopPreview's sync-frame requests.
			if (request_iframe) {
				// Set i-frame interval to 30 minutes
				mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,
						1800);
			} else {
				mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,
						iFrameInterval);
			}

			// Configured with no surface, so input must be fed as byte buffers, as encodeFrame
			// does.
			codecs[i].configure(mediaFormat, null, null,
					MediaCodec.CONFIGURE_FLAG_ENCODE);
			// With more than one encoder, only the last configured one would be used afterwards.
			codecIndex = i;
			LogUtils.debug(logTag, "configure encoder:" + mediaFormat);
		}
	}

	/**
	 * Runs on the encoder thread. It updates the FPS counter, optionally crops the frame, submits
	 * it to the codec, then drains every ready output buffer to TVUEngine.
	 */
	private void encodeFrame(RawFrame frame) {
		// Calculate FPS for 'On Air' Status
		long nowMs = System.currentTimeMillis();
		// fpsWindowStartMs starts at 0, so the first call always opens a window and publishes 0.
		// The frame that opens a window is not counted, so a steady 30 fps reports about 29.
		if (nowMs - fpsWindowStartMs >= 1000) {
			fpsWindowStartMs = nowMs;
			lastFps = framesInWindow;
			framesInWindow = 0;
		} else {
			framesInWindow++;
		}

		// The frame's buffer is sent to the codec as is, so its length and layout must already
		// match colorFormat and width x height unless a cropper is set.
		byte[] raw = frame.inUseBuffer;

		// A null result from the cropper drops the frame completely, before it reaches AGApi or
		// the codec.
		if (yuvCropper != null) {
			if ((raw = yuvCropper.crop(raw)) == null)
				return;
		}
		// Each frame that survives cropping also goes to AGApi, whatever happens in the codec
		// afterwards.
		AGApi.getInstance().consumeVideoFrame(frame);
		// MediaCodec dequeue timeouts are in microseconds, so each wait here is at most 2 ms.
		Long timeout = 2000l;
		MediaCodec codec = codecs[codecIndex];
		ByteBuffer inputBuffers[];
		try {
			inputBuffers = codec.getInputBuffers();
			// When no input buffer frees up within the timeout, the frame is dropped and only
			// logged, but the output side is still drained below.
			int inputBufferIndex = codec.dequeueInputBuffer(timeout);
			if (inputBufferIndex >= 0) {
				ByteBuffer inputBuffer;
				// On API 21 and above the per-index getter returns a buffer ready for writing. The
				// older array-based buffers are cleared by hand first.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					inputBuffer = codec.getInputBuffer(inputBufferIndex);
				} else {
					inputBuffer = inputBuffers[inputBufferIndex];
					inputBuffer.clear();
				}
				// The queued length is raw.length, so the input buffer must hold a whole frame,
				// which KEY_MAX_INPUT_SIZE requests.
				if (inputBuffer != null) {
					inputBuffer.rewind(); // rewind to prepare buffer for writing.
					inputBuffer.put(raw);
				}
				// The frame's timestamp is passed as the presentation time in microseconds and
				// comes back in bufferInfo.presentationTimeUs.
				codec.queueInputBuffer(inputBufferIndex, 0, raw.length, frame.timestamp, 0);
			} else {
				LogUtils.error(logTag, "No avaliable input buffer");
			}
		} catch (Exception e) {
			LogUtils.error(logTag, "video encoder getInputBuffers:exception " +
					e.getMessage());
		}

		int outputBufferIndex;
		try {
			ByteBuffer outputBuffers[] = codec.getOutputBuffers();
			// Drains every output buffer that is ready; the loop ends on any negative result,
			// including try-again, format-changed and buffers-changed codes.
			while ((outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, timeout)) >= 0) {
				ByteBuffer outputBuffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? codec.getOutputBuffer(outputBufferIndex) : outputBuffers[outputBufferIndex];

				// calculate the max frame interval by current
				// frame rate
				int maxFrameIntervalInMs = 1000 / frameRate / 10 * 10 * 2;
				// maxFrameIntervalInMs is truncated to tens of ms and doubled: at 30 fps, 1000/30
				// = 33, then 3, then 30, then 60 ms, so a PTS gap of 60,000 us or more counts as a
				// stall. At 15 fps the limit is 120 ms. The first output, where lastPresentationUs
				// is still 0, is never checked.
				if (lastPresentationUs != 0
						&& (bufferInfo.presentationTimeUs - lastPresentationUs) >= (1000 * maxFrameIntervalInMs)) {
					// request an I-frame once jamming is detected.
					LogUtils.error(logTag, "encode: timeUs = "
							+ (bufferInfo.presentationTimeUs / 1000) + ", last time = "
							+ (lastPresentationUs / 1000));
					// On a stall, stopPreview asks the codec for a sync frame so the stream can
					// recover.
					stopPreview();
					encodeErrorCount++;
				}

				// Updated for every output buffer, including header buffers, so the next gap is
				// measured from here.
				lastPresentationUs = bufferInfo.presentationTimeUs;

				// Each buffer is checked for a parameter-set header first, and the header goes out
				// separately before the buffer itself is sent.
				if (outputBuffer != null) {
					if (codecType == CODEC_TYPE_HEVC) {
						handleHevcHeader(outputBuffer);
					} else {
						handleAvcHeader(outputBuffer);
					}
					// The PTS is converted from microseconds to milliseconds for TVUEngine.
					TVUEngine.getInstance().sendFrame(outputBuffer, bufferInfo.size,
							bufferInfo.offset,
							bufferInfo.presentationTimeUs / 1000, 1, codecType);
				}
				// Every dequeued index is released back to the codec, without rendering, whether
				// or not a buffer was returned for it.
				codec.releaseOutputBuffer(outputBufferIndex,
						false);
			}
		} catch (Exception e) {
			// Any failure while draining is treated like a stall: a sync frame is requested and
			// encodeErrorCount increases.
			stopPreview();
			encodeErrorCount++;
			LogUtils.error(logTag, "video encoder getOutputBuffers:exception " +
					e.getMessage());
		}

	}

	/**
	 * On API 19 and above it encodes without locking, then sets busyFlag[0] to 1 when the frame
	 * has a flag array. Below that it holds bufferLock, which the older bitrate path in
	 * setCameraId also takes.
	 */
	private void encodeFrameSync(RawFrame frame) {
		if (Build.VERSION.SDK_INT >= 19) {
			encodeFrame(frame);
			if (frame.busyFlag != null) {
				frame.busyFlag[0] = 1;
			}

		} else {
			synchronized (bufferLock) {
				encodeFrame(frame);
			}
		}
	}

	/**
	 * Reports whether any encoder lists the MIME type for this codec type. For HEVC, an encoder
	 * whose name contains either of two vendor substrings sets vendorHevcEncoderFound. If
	 * vendorHevcEnabled is off, that encoder makes the method return false at once, even if other
	 * matches were already counted.
	 */
	private Boolean supportsCodecType(int codecType) {
		String mime = codecType == CODEC_TYPE_HEVC ? hevcMime : avcMime;
		int numSupports = 0;
		int numCodecs = MediaCodecList.getCodecCount();

		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (!codecInfo.isEncoder())
				continue;

			String[] types = codecInfo.getSupportedTypes();

			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(mime)) {
					MediaCodecInfo.CodecCapabilities capabilities = codecInfo
							.getCapabilitiesForType(mime);

					LogUtils.debug(logTag,
							"dumpSupportedCodecCapabilities: " + codecInfo.getName() + ", "
									+ Arrays.toString(capabilities.colorFormats));

					if ((codecInfo.getName().contains("qcom") || codecInfo.getName().contains(
							"MTK"))
							&& codecType == CODEC_TYPE_HEVC) {
						TvuAnywhereUtils.vendorHevcEncoderFound = true;
						if (!TvuAnywhereUtils.vendorHevcEnabled) {
							return false;
						}
					}
					numSupports++;
				}
			}
		}

		// Returns a boxed Boolean that callers unbox directly; it is never null.
		return numSupports != 0;
	}

	/**
	 * Returns the first encoder, in MediaCodecList order, that lists the MIME type and offers
	 * planar or semi-planar input. It stores whichever of the two appears first in that codec's
	 * list into colorFormat, and returns null if no encoder matches.
	 */
	private MediaCodecInfo findEncoderInfo(String mime) {
		String deviceExcludeH264 = "OMX.google.h264.encoder";

		MediaCodecInfo matched = null;
		int devicesCount = MediaCodecList.getCodecCount();
		for (int i = 0; i < devicesCount; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (!codecInfo.isEncoder()) {
				continue;
			}
			String name = codecInfo.getName();
			// The software H.264 encoder is skipped by name, so this hardware path only considers
			// other encoders.
			if (name.equals(deviceExcludeH264)) {
				continue;
			}
			String[] types = codecInfo.getSupportedTypes();
			int j;
			for (j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(mime)) {
					MediaCodecInfo.CodecCapabilities capabilities = codecInfo
							.getCapabilitiesForType(mime);
					for (int fmt : capabilities.colorFormats) {
						if (fmt == COLOR_FormatYUV420Planar) {
							matched = codecInfo;
							colorFormat = fmt;
							return matched;
						} else if (fmt == COLOR_FormatYUV420SemiPlanar) {
							matched = codecInfo;
							colorFormat = fmt;
							return matched;
						}
					}
				}
			}
		}
		if (matched != null) {
			colorFormat = 19;
			return matched;
		} else {
			return null;
		}
	}

	/**
	 * These values are also the codec-type argument to TVUEngine.sendFrame; the header methods
	 * pass the literals 0 and 1 to match them.
	 */
	private static final int CODEC_TYPE_AVC = 0;
	private static final int CODEC_TYPE_HEVC = 1;

	/**
	 * Looks at the NAL unit type in byte 4, just after a 4-byte start code. For example 0x67 &
	 * 0x1F = 7 is an SPS, and such a buffer is sent to TVUEngine as a header with width and
	 * height.
	 */
	private void handleAvcHeader(ByteBuffer bb) {
		int nalHeader = bb.get(4) & 0x1F;
		if (nalHeader == 7) { // sps(7).
			// ByteBuffer.equals compares the remaining bytes and is false for a null argument, so
			// a header identical to the stored copy is neither sent nor restarts recording.
			if (bb.equals(avcHeaderBuffer))
				return;

			// The copy is made only once, so each later header is compared with the first one
			// seen, not with the most recent.
			if (avcHeaderBuffer == null) {
				// create new direct buffer.
				avcHeaderBuffer = ByteBuffer.allocateDirect(bb.capacity());
				// Rewinding before and after the copy leaves bb positioned at 0, so the following
				// sendFrame calls read it from the start.
				bb.rewind();
				avcHeaderBuffer.put(bb);
				bb.rewind();
				avcHeaderBuffer.flip();
			}

			LogUtils.debug(logTag, "H.264:find new sps pps head, send width*height to JNI MUX layer with type 2");
			// send sps pps header.
			TVUEngine.getInstance().sendFrame(bb, width, 0, height, 2, 0);

			// While recording is in state 1 with exactly one pending item, a changed header
			// restarts native recording so it uses the new parameters.
			if (TvuAnywhereUtils.recordingState == 1) {
				if (TvuAnywhereUtils.pendingCount == 1) {
					// restart native recording with the new stream header
					TVUEngine.getInstance().native_recording_start();
				}
			}
		}
	}

	/**
	 * Like handleAvcHeader, but takes the H.265 NAL type from bits 1 to 6 of byte 4. For example
	 * (0x40 >> 1) & 0x3F = 32 is a VPS, and such a buffer is sent as a header with codec type 1.
	 */
	private void handleHevcHeader(ByteBuffer bb) {
		int nalHeader = (bb.get(4) >> 1) & 0x3F;
		if (nalHeader == 32) { // vps(32).
			// Equal to the stored copy means the same header, so nothing is sent.
			if (bb.equals(hevcHeaderBuffer))
				return;

			// Stored only the first time, in the same way as the AVC copy.
			if (hevcHeaderBuffer == null) {
				// create new direct buffer.
				hevcHeaderBuffer = ByteBuffer.allocateDirect(bb.capacity());
				bb.rewind();
				hevcHeaderBuffer.put(bb);
				bb.rewind();
				hevcHeaderBuffer.flip();
			}

			LogUtils.debug(logTag, "HEVC:find new vps sps pps head, send width*height to JNI MUX layer with type 2");
			// send vps sps pps header.
			TVUEngine.getInstance().sendFrame(bb, width, 0, height, 2, 1);

			// Same recording restart rule as for AVC headers.
			if (TvuAnywhereUtils.recordingState == 1) {
				if (TvuAnywhereUtils.pendingCount == 1) {
					// restart native recording with the new stream header
					TVUEngine.getInstance().native_recording_start();
				}
			}
		}
	}

	/**
	 * Maps exact model strings to fixed indexes in the static modelIndex; index 2 is never
	 * assigned, and an unmatched model leaves the field unchanged.
	 */
	private int detectModelIndex() {
		if (android.os.Build.MODEL.compareTo("GT-I9300") == 0) // Galaxy S III
			modelIndex = 0;
		else if (android.os.Build.MODEL.compareTo("MI 2") == 0) // Xiaomi MI-2
			modelIndex = 1;
		else if (android.os.Build.MODEL.compareTo("GT-N7100") == 0)
			// Galaxy Note II
			modelIndex = 3;
		else if (android.os.Build.MODEL.compareTo("GT-I9500") == 0)
			// Galaxy S4
			modelIndex = 4;
		else if (android.os.Build.MODEL.compareTo("Nexus 7") == 0) // Nexus 7
			modelIndex = 5;
		else if (android.os.Build.MODEL.compareTo("Nexus S") == 0) // Nexus S
			modelIndex = 6;
		else if (android.os.Build.MODEL.compareTo("Nexus 5") == 0) // Nexus 5
			modelIndex = 7;

		else if (android.os.Build.MODEL.compareTo("Nexus 4") == 0) // Nexus 4
			modelIndex = 8;
		else if (android.os.Build.MODEL.compareTo("LG-D802") == 0)
			modelIndex = 9;
		else if (android.os.Build.MODEL.compareTo("SM-G9008V") == 0)
			modelIndex = 10;
		else if (android.os.Build.MODEL.compareTo("LG-F400K") == 0)
			modelIndex = 11;

		// Returns the static field, so an unmatched model returns its previous value.
		return modelIndex;
	}

	/**
	 * Keys must equal Build.MODEL exactly, including case and spaces. Most entries map to
	 * semi-planar, a few to planar, and one to the surface format.
	 */
	public void initColorTable() {
		modelColorFormats.put("GT-I9300", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Samsung SIII
		modelColorFormats.put("MI 2", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Xiaomi MI-2
		modelColorFormats.put("GT-N7100", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Samsung Galaxy-Note II
		modelColorFormats.put("GT-I9500", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Samsung Galaxy-S4
		modelColorFormats.put("Nexus 7", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Nexus 7
		modelColorFormats.put("Nexus S", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)); // Nexus S
		modelColorFormats.put("Nexus 5", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Nexus 5
		modelColorFormats.put("Nexus 4", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Nexus 4
		modelColorFormats.put("LG-D802", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // LG-D802
		modelColorFormats.put("SM-G9008V", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
		modelColorFormats.put("SM-G9006V", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Galaxy S5 : SM-G9006V
		modelColorFormats.put("SM-G9009D", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Galaxy S5 : SM-G9009D
		modelColorFormats.put("SM-G900A", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Galaxy S5 : SM-G900A
		modelColorFormats.put("SM-G900D", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Galaxy S5 : SM-G900D
		modelColorFormats.put("SM-G900F", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Galaxy S5 : SM-G900F
		modelColorFormats.put("SM-G900H", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Galaxy S5 : SM-G900H
		modelColorFormats.put("SM-G900I", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Galaxy S5 : SM-G900I
		modelColorFormats.put("SM-G900J", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Galaxy S5 : SM-G900J
		modelColorFormats.put("SM-G900K", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Galaxy S5 : SM-G900K
		modelColorFormats.put("SM-G900M", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Galaxy S5 : SM-G900M
		modelColorFormats.put("SM-G900P", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Galaxy S5 : SM-G900P
		modelColorFormats.put("SM-G900R4", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Galaxy S5 : SM-G900R4
		modelColorFormats.put("SM-G900S", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Galaxy S5 : SM-G900S
		modelColorFormats.put("SM-G900T", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Galaxy S5 : SM-G900T
		modelColorFormats.put("SM-G900V", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Galaxy S5 : SM-G900V
		modelColorFormats.put("SM-G900W8", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Galaxy S5 : SM-G900W8
		modelColorFormats.put("SM-G920F", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Galaxy S6 : SM-G920F
		modelColorFormats.put("SM-G920T", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Galaxy S6 : SM-G920T
		modelColorFormats.put("SM-G925F", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Galaxy S6 Edge : SM-G925F
		modelColorFormats.put("SM-G925I", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Galaxy S6 Edge : SM-G925I
		modelColorFormats.put("SM-N9005", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Galaxy Note3
		modelColorFormats.put("SM-N916L", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)); // Galaxy Note4 lte
		modelColorFormats.put("SM-G906S", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));

		// This entry maps to the surface input format and not a YUV byte layout.
		modelColorFormats.put("Amazon Tate",
				new Integer(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface));
		modelColorFormats.put("LG-F400K", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
		modelColorFormats.put("H60-L11", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
		modelColorFormats.put("HM 2A", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
		modelColorFormats.put("GLXSS ONE", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)); // GLXSS ONE
		modelColorFormats.put("OPPO R9tm", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar));
		modelColorFormats.put("OPPO R9m", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar));
		modelColorFormats.put("Osmo +", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar));
		modelColorFormats.put("UVCCamera", new Integer(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar));
	}

	/**
	 * Returns the format from the table for this device, or -1 when no entry applies; it does not
	 * write the colorFormat field.
	 */
	public int getPredefinedColorFormat() {
		// This local shadows the field of the same name, so only the return value carries the
		// result.
		int colorFormat = -1;
		LogUtils.debug(logTag, "Phone model:[" + android.os.Build.MODEL + "]");

		Integer value = null;
		// When the flag is false, the device model is ignored. If DeviceProfile is disabled, one
		// of two fixed keys is used depending on uvcCameraMode; otherwise value stays null.
		if (TvuAnywhereUtils.defaultTrue) {
			value = modelColorFormats.get(android.os.Build.MODEL);
		} else {
			if (!DeviceProfile.getInstance().isEnabled()) {
				if (TvuAnywhereUtils.uvcCameraMode)
					value = modelColorFormats.get("UVCCamera");
				else
					value = modelColorFormats.get("Osmo +");
			}
		}
		// Unboxed only when an entry exists, so a missing model gives -1.
		if (value != null) {
			colorFormat = value;
		}

		LogUtils.debug(logTag, "Get predefined support color format:" + value +
				" for phone model:" + android.os.Build.MODEL);
		return colorFormat;
	}

	/**
	 * Order matters: the codec type is decided first, then the color format (software path only),
	 * then prepareEncoder configures the codec with both.
	 */
	public void initCodec() {
		// Only updates the static modelIndex; the returned value is not used here.
		detectModelIndex();
		encodeErrorCount = 0;
		codecType = CODEC_TYPE_AVC;
		// AVC is the default whatever this returns; the check only logs support.
		if (supportsCodecType(CODEC_TYPE_AVC)) {
			LogUtils.debug(logTag, "support H.264");
		}

		// The HEVC scan also updates vendorHevcEncoderFound, which the next condition reads.
		TvuAnywhereUtils.hevcSupported = supportsCodecType(CODEC_TYPE_HEVC);
		// HEVC is used only if hevcEnabled is set and either a non-vendor HEVC encoder passed the
		// scan or a vendor one was found and allowed.
		if (TvuAnywhereUtils.hevcSupported || (TvuAnywhereUtils.vendorHevcEncoderFound && TvuAnywhereUtils.vendorHevcEnabled)) {
			if (TvuAnywhereUtils.hevcEnabled) {
				LogUtils.debug(logTag, "The Device support H.265 or enable QCOM And MTK");
				codecType = CODEC_TYPE_HEVC;
			}
		}

		LogUtils.debug(logTag, "Codec Type is " + String.valueOf(codecType));
		int frameSize = maxWidth * maxHeight * 3 / 2;

		// The hardware path skips this, because findEncoderInfo chooses the format while picking
		// the codec.
		if (!useHardware) {
			selectColorFormat(codecType);
		}

		prepareEncoder(codecType);
		// When configured to, initialization ends by clearing the frame processor's resolution
		// lock.
		if (TvuAnywhereUtils.unlockResolutionOnInit) {
			FrameProcessor.resolutionChangeLocked = false;
		}

	}

	/**
	 * Starts the configured codec, then the encoder thread; at most once per instance, because the
	 * thread cannot be restarted.
	 */
	@Override
	public void startPreview() {
		LogUtils.debug(logTag, "set Camera to OnAir");
		LogUtils.debug(logTag, "get codec index :" + codecIndex);
		// The codec is started before running is set and the thread launched, so the first queued
		// frame meets a started encoder.
		codecs[codecIndex].start();
		running = true;
		encoderThread.start();
		onAir = true;
	}

	/**
	 * Stops encoding whatever the argument: it clears the on-air state, stops the codec, ends the
	 * encoder thread, releases the codec and discards queued frames.
	 */
	@Override
	public void setFlashEnabled(boolean on) {
		lastFps = 0;
		onAir = false;
		codecs[codecIndex].stop();
		// Clearing running lets the thread's loop exit within one 20 ms poll.
		running = false;
		try {
			// Waiting here means the codec is released only after the encoder thread has finished
			// with it. If the wait is interrupted, the interrupt flag is restored for the caller.
			encoderThread.join();
			LogUtils.debug(logTag, "wait video encoder exit successfully");
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		// After release the codec cannot be started again, so this instance cannot resume
		// encoding.
		codecs[codecIndex].release();
		// Frames still queued are dropped, not encoded.
		if (frameQueue != null)
			frameQueue.clear();

		LogUtils.debug(logTag, "set Camera to OffAir");
	}

	/**
	 * Producer side of frameQueue: it queues a frame for the encoder thread and returns at once.
	 */
	@Override
	public void setFrameCallback(RawFrame frame) {
		// A null codec means setup failed, so the frame is ignored.
		if (codecs[codecIndex] == null) {
			LogUtils.error(logTag, "onReceivedFrame: codec is null.");
			return;
		}
		// offer fails when 5 frames are already waiting; the frame is dropped and counted in
		// lastDroppedFrames.
		if (!frameQueue.offer(frame)) {
			LogUtils.error(logTag, "encode too slow");
			FrameProcessor.lastDroppedFrames++;
		}
	}

	/**
	 * Returns the encoder's configured frame rate.
	 */
	@Override
	public int getCameraId() {
		return frameRate;
	}

	/**
	 * Returns the chosen input color format, or -1 if none was found.
	 */
	@Override
	public int getPreviewWidth() {
		return colorFormat;
	}

	/**
	 * Takes a bitrate in bits per second and records it in kilobits using 1024 as the unit, for
	 * example 2,000,000 >> 10 = 1953.
	 */
	@Override
	public void setCameraId(int bps) {
		bitrateKbps = bps >> 10;
		// On API 19 and above the bitrate changes on the running codec without a restart; failures
		// are only logged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Bundle params = new Bundle();
			params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bps);
			// Apply the new settings to the running video codec
			try {
				codecs[codecIndex].setParameters(params);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.debug(logTag, "Exception occur in setBitrate:" + e.getMessage());
			}
		} else {
			// Below API 19 the codec is torn down and rebuilt under bufferLock, so encodeFrameSync
			// cannot use it meanwhile. The new codec is configured for AVC with the current frame
			// rate, color format and one-second I-frame interval.
			synchronized (bufferLock) {
				codecs[codecIndex].stop();
				codecs[codecIndex].release();

				// Creates a new encoder object in the same slot, so later calls use it.
				codecs[codecIndex] = TvuAnywhereUtils.createEncoder(avcMime);
				MediaFormat mediaFormat = MediaFormat.createVideoFormat(avcMime, width, height);
				mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bps);
				mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
				mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
				mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

				codecs[codecIndex].configure(mediaFormat, null, null,
						MediaCodec.CONFIGURE_FLAG_ENCODE);
				codecs[codecIndex].start();
				LogUtils.debug(logTag, "bitrate changed:" + bps);
			}
		}
	}

	/**
	 * Asks the running codec for a sync frame now; encodeFrame calls it on a detected stall or an
	 * output failure, and any exception is logged and swallowed.
	 */
	@Override
	public void stopPreview() {

		// Trigger VideoEncoder to send a I-frame
		try {
			LogUtils.debug(logTag, "setIFrameRequest: ");
			Bundle params = new Bundle();
			// MediaCodec only checks that this key is present, so the value 0 still triggers the
			// request.
			params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
			codecs[codecIndex].setParameters(params);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.debug(logTag, "Exception occur in triggerIframe:" + e.getMessage());
		}
	}

}
