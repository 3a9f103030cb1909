/*
 * Gives audible and haptic feedback after a scan. The constructor calls updateSound, which turns
 * sound on only in normal ringer mode and then creates a MediaPlayer prepared with a raw beep
 * resource at low volume. beepAndVibrate plays that player and vibrates for 200 ms. This object
 * owns the player: onCompletion rewinds it for reuse, onError finishes the activity or rebuilds
 * the player, and close releases it. Methods that touch the player are synchronized on the
 * instance.
 */
package app.wifi.pack;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.gardario.android.anywhere.R;

import app.util.LogUtil;

import java.io.Closeable;
import java.io.IOException;

/**
 * Manages beeps and vibrations for Scan activity.
 */
public final class ScanBeeper implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Closeable {

    private static final String TAG = ScanBeeper.class.getSimpleName();

    private final Activity activity;

    // Internal variables
    private boolean soundEnabled;
    private boolean vibrateEnabled;

    private MediaPlayer player;

    /**
     * Constructor
     * @param activity Activity the beeps relates to
     */
    public ScanBeeper(Activity activity) {
        this.activity = activity;
        this.player = null;
        updateSound();
    }

    // checks the ringer is in normal mode
    private static boolean isRingerNormal(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate modes both count as not normal and disable the beep.
        return audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    private MediaPlayer createPlayer(Context context) {
        Resources resources = null;
        AssetFileDescriptor file = null;
        MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Listeners are attached before preparing, so playback completion and errors reach this
        // object.
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            resources = context.getResources();
            file = resources.openRawResourceFd(R.raw.tvu_scan_beep);
            try {
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } finally {
                // The player no longer needs the descriptor once setDataSource returns, so it is
                // closed even if that call fails.
                file.close();
            }
            // Both channels play at a tenth of the music stream volume.
            player.setVolume(0.1f, 0.1f);
            player.prepare();

            return player;
        } catch (IOException ioe) {
            LogUtil.logError(TAG, ioe.toString());
            // The half-built player is released and null returned, so the sound is skipped until a
            // later updateSound creates a new one.
            player.release();
            return null;
        }
    }

    public synchronized void updateSound() {
        this.soundEnabled = isRingerNormal(activity);
        // Vibration stays on regardless of ringer mode.
        this.vibrateEnabled = true;

        // An existing player is kept when the ringer leaves normal mode; only soundEnabled stops
        // it from playing.
        if (this.soundEnabled && this.player == null) {
            // Play the beep on the music stream.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            this.player = createPlayer(activity);
        }
    }

    public synchronized void beepAndVibrate() {
        if (this.soundEnabled && this.player != null) {
            // Each beep starts from the beginning because onCompletion rewinds to 0 after the
            // previous one.
            this.player.start();
        }

        if (this.vibrateEnabled) {
            Vibrator vibrator = (Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200);
        }
    }

    // When the beep has finished playing, rewind to queue up another one.
    @Override
    public void onCompletion(MediaPlayer player) {
        player.seekTo(0);
    }

    @Override
    public synchronized boolean onError(MediaPlayer player, int what, int extra) {
        // A dead media server cannot be recovered here, so the activity is closed.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            // the media server died, so finish
            activity.finish();
        } else {
            // possibly media player error, so release and recreate
            player.release();
            // Clearing the field lets updateSound build a fresh player if sound is still enabled.
            this.player = null;
            updateSound();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public synchronized void close() {
        if (this.player != null) {
            this.player.release();
            // Cleared so beepAndVibrate skips sound; a later updateSound would create a new
            // player.
            this.player = null;
        }
    }

}
