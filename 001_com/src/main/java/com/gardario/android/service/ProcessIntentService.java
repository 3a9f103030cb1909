/*
 * Runs on the IntentService worker thread, polling once a second while the app is in the
 * background.
 */
package com.gardario.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.gardario.android.engine.TVUEngine;

import app.setup.AppHelper;
import app.util.LogUtil;

public class ProcessIntentService extends IntentService
{
	private static final String TAG = ProcessIntentService.class.getSimpleName();

	public ProcessIntentService()
	{
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		int count = 0;
		while (AppHelper.isAppInBackground(this))
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				LogUtil.logDebugWithTag(TAG, "onHandleIntent: " + e.getMessage());
				break;
			}

			LogUtil.logInfo(TAG, "wait " + (++count) + " seconds before stop and finalize transportT");
			// After 180 one-second waits, about three minutes, audio is stopped and the engine
			// finalized; the loop ends earlier if the app returns to the foreground or the sleep
			// is interrupted.
			if (count >= 180)
			{
				// 在后台持续180秒后停止音频并释放transportT
				TVUEngine.getInstance().native_audio_stop();
				TVUEngine.getInstance().native_finalize();
				LogUtil.logInfo(TAG, "stop and finalize transportT in background successfully");
				break;
			}
		}
	}
}
