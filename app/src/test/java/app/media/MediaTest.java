package app.media;

import static com.gardario.android.sdk.SdkLifecycleTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import com.gardario.android.activity.TvuPreviewActivity;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.component.AdjustAudioPanelView;
import com.gardario.android.anywhere.component.AdjustCameraView;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.sdk.TVUAnywhereSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import audio.AudioMixer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Audio jobs on the preview screen: mic source and gain, the level meter, the IFB return audio. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private final TVUAnywhereSDK sdk = TVUAnywhereSDK.getInstance();
    private ActivityController<TvuPreviewActivity> screen;
    private AudioManager audio;

    /** The microphone hears a steady tone of peak 3277 (-20 dBFS); the IFB decoder turns each AMR frame into 320 bytes of PCM. */
    @Before
    public void open() {
        short[] tone = new short[1920];
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (i % 2 == 0 ? 3277 : -3277);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size / 2; i++) {
                    data[offset + 2 * i] = (byte) tone[i % tone.length];
                    data[offset + 2 * i + 1] = (byte) (tone[i % tone.length] >> 8);
                }
                return size;
            }
        });
        ShadowMediaCodec.addDecoder("audio/3gpp", new ShadowMediaCodec.CodecConfig(64, 320, (in, out) -> {
            byte first = in.get();
            while (out.hasRemaining()) out.put(first);
        }));
        screen = Robolectric.buildActivity(TvuPreviewActivity.class).setup();
        audio = (AudioManager) screen.get().getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void close() {
        screen.pause().stop().destroy();
    }

    /** Waits for the screen's capture start, which makes the recorder and the IFB player. */
    private void captureStarted() throws InterruptedException {
        await(() -> sdk.getTVUAudioRecorder() != null);
    }

    /**
     * A plugged headset becomes the source; the panel then switches to the built-in mic (speaker, communication
     * mode) and back to the headset.
     */
    @Test
    public void micSource() throws Exception {
        captureStarted();
        shadowOf(audio).addInputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("channel_headset", AudioRecorder.getCurrentChannel());
        assertTrue(audio.isWiredHeadsetOn());
        AdjustAudioPanelView panel = new AdjustAudioPanelView(screen.get(), null);
        panel.attachAudioRecorder();
        View headset = panel.findViewById(R.id.btn_headset), mic = panel.findViewById(R.id.btn_mic);
        assertTrue(headset.isSelected());
        mic.performClick();
        assertEquals("channel_mic", AudioRecorder.getCurrentChannel());
        assertTrue(mic.isSelected());
        assertTrue(audio.isSpeakerphoneOn());
        assertFalse(audio.isWiredHeadsetOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        headset.performClick();
        assertEquals("channel_headset", AudioRecorder.getCurrentChannel());
        assertTrue(audio.isWiredHeadsetOn());
        assertFalse(audio.isSpeakerphoneOn());
    }

    /**
     * Level meter and mic gain: the host's level listener, taken at the next capture start, hears the -20 dBFS tone as
     * level 40 of 60; the MIC slider at its top doubles the gain (level 46), at 0 silences it.
     */
    @Test
    public void levelAndGain() throws Exception {
        List<Integer> levels = new CopyOnWriteArrayList<>();
        sdk.setAudioRecorderVolumeChangeListener(levels::add);
        sdk.sendMessageToRestartEncoder();
        await(() -> levels.contains(40));
        AdjustCameraView slider = new AdjustCameraView(screen.get(), null);
        slider.setSelectType("MIC");
        slider.setVerticalSeekBarProgress(100);
        assertEquals(2f, AudioMixer.getInstance().getGain(), 0);
        levels.clear();
        await(() -> levels.contains(46));
        slider.setVerticalSeekBarProgress(0);
        levels.clear();
        await(() -> levels.contains(0));
        slider.setVerticalSeekBarProgress(50); // gain 1 again for the tests after
    }

    /** IFB frames from the engine are decoded and played on the voice-call track. */
    @Test
    public void ifbReturnAudio() throws Exception {
        captureStarted();
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
            if (track.getAudioAttributes().getUsage() == AudioAttributes.USAGE_VOICE_COMMUNICATION) { // the voice-call stream
                synchronized (played) {
                    played.write(data, 0, data.length);
                }
            }
        };
        ShadowAudioTrack.addAudioDataListener(speaker);
        byte[] amr = new byte[32];
        Arrays.fill(amr, (byte) 7);
        await(() -> { // the engine hands over one AMR frame per call, as a stream
            ReflectionHelpers.callStaticMethod(TVUEngine.class, "onIFBDataRecv", ClassParameter.from(byte[].class, amr),
                    ClassParameter.from(int.class, amr.length), ClassParameter.from(int.class, 0));
            synchronized (played) {
                return played.size() >= 320;
            }
        });
        byte[] pcm = new byte[320];
        Arrays.fill(pcm, (byte) 7);
        synchronized (played) {
            assertArrayEquals(pcm, Arrays.copyOf(played.toByteArray(), 320));
        }
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    /** An AMR frame the engine hands over at the start of a larger buffer is decoded and played. */
    @Test
    public void ifbFrameInLargerBuffer() throws Exception {
        captureStarted();
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
            if (track.getAudioAttributes().getUsage() == AudioAttributes.USAGE_VOICE_COMMUNICATION) {
                synchronized (played) {
                    played.write(data, 0, data.length);
                }
            }
        };
        ShadowAudioTrack.addAudioDataListener(speaker);
        byte[] buffer = new byte[1024];
        Arrays.fill(buffer, 0, 32, (byte) 9);
        await(() -> {
            ReflectionHelpers.callStaticMethod(TVUEngine.class, "onIFBDataRecv", ClassParameter.from(byte[].class, buffer),
                    ClassParameter.from(int.class, 32), ClassParameter.from(int.class, 0));
            synchronized (played) {
                return played.size() >= 320;
            }
        });
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }
}
