/*
 * Plays one bundled short sound and a 200 ms vibration on demand, for an Activity. The constructor
 * and refreshSoundState read the ringer mode and build a single prepared MediaPlayer only when
 * sound is allowed. beepAndVibrate starts that player, and onCompletion rewinds it so the next
 * beep plays from the start. A playback error releases the player and rebuilds it through
 * refreshSoundState, except a dead media server, which finishes the activity. refreshSoundState,
 * beepAndVibrate, onError and close synchronize on the instance because they share player.
 */
package com.gardario.android.anywhere.tvuscan;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.util.LogUtils;

import java.io.Closeable;
import java.io.IOException;

/**
 * 播放提示音并振动。
 */
public final class BeepVibrator implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Closeable {

	private static final String TAG = BeepVibrator.class.getSimpleName();
	/**
	 * Null until created and reset to null after an error or close, so callers check it before
	 * use.
	 */
	private MediaPlayer player;
	private boolean soundOn;
	private boolean vibrateOn;
	private final Activity activity;

	public BeepVibrator(Activity activity) {
		this.activity = activity;
		this.player = null;
		refreshSoundState();
	}

	private static boolean isRingerNormal(Context context){
		AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return manager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
	}

	private MediaPlayer createPlayer(Context context) {
		MediaPlayer player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			// The raw resource descriptor is only needed while setDataSource runs, so the finally
			// closes it right after.
			AssetFileDescriptor file = context.getResources().openRawResourceFd(R.raw.tvu_scan_beep);
			try {
				player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			} finally {
				file.close();
			}
			player.setVolume(0.10f, 0.10f);
			// Prepared synchronously here so that a later start() plays at once. On IOException
			// the half-built player is released and null is returned, so refreshSoundState will
			// try again on its next call.
			player.prepare();
			return player;
		} catch (IOException ioe) {
			LogUtils.warn(TAG, ioe.toString());
			player.release();
			return null;
		}
	}

	public synchronized void refreshSoundState() {
		soundOn = isRingerNormal(activity);
		vibrateOn = true;
		// An existing player is reused on repeated refreshes. If the ringer is not normal, a
		// player that already exists is kept but is not started.
		if (soundOn && player == null) {
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			player = createPlayer(activity);
		}
	}

	public synchronized void beepAndVibrate() {
		if (soundOn && player != null) {
			player.start();
		}
		if (vibrateOn) {
			Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(200L);
		}
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		player.seekTo(0);
	}

	@Override
	public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			activity.finish();
		} else {
			mp.release();
			player = null;
			refreshSoundState();
		}
		return true;
	}

	@Override
	public synchronized void close() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

}
