/*
 * Holds a single lazily created rename dialog, forwards party status messages through it, and
 * polls a server for missing nicknames. startQueryPartylineNickName stores the uid map and the
 * visible uids, then starts a one-second timer. Once no request is in flight and enough ticks have
 * passed, it posts the visible uids that have an empty nickname to the listForMarkValue endpoint.
 * A "0x0" result map goes out on the EventBus, and every finished request sets the next wait from
 * its own duration, at least three ticks. stopQueryPartylineNickName cancels the timer, closes the
 * keyboard popup and resets the dialog and the polling state.
 */
package com.gardario.android.anywhere.agora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.EventBusHelper;
import com.gardario.android.anywhere.util.LogUtils;
import com.gardario.android.anywhere.util.OkHttpUtils;
import com.gardario.android.anywhere.util.SharedPrefs;
import com.gardario.android.anywhere.keyboard.KeyboardHeightListener;
import com.gardario.android.anywhere.keyboard.KeyboardPopupWindow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

public class AGRenameDialogManager implements KeyboardHeightListener {

	private static final String TAG = "AGRenameDialog";

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static AGRenameDialogManager newInstance;

	private final AGRenameDialog mPartylineRenameDialog;

	private final SharedPrefs mConfigPrefUtil;
	private final String mUniformApiUrl;

	public static AGRenameDialogManager getInstance(){
		if(newInstance == null){
			newInstance = new AGRenameDialogManager();
		}
		return newInstance;
	}
	
    /**
     * The API base URL is read once here from the CONFIGURATION preferences, with a default when
     * no value is stored.
     */
    private AGRenameDialogManager(){
    	mPartylineRenameDialog = new AGRenameDialog();
    	mConfigPrefUtil = SharedPrefs.getInstance("CONFIGURATION", 0);
		mUniformApiUrl = mConfigPrefUtil.getString("UNIFORMAPI_URL", "https://api.service.example");
    }
	
	/**
	 * True while no nickname request is in flight. It is cleared just before a request is posted
	 * and set again in both HTTP callbacks. Volatile because the OkHttp callback thread writes it
	 * and the timer thread reads it.
	 */
	private volatile boolean hasStartQueryRequest = true;
	/**
	 * Counts timer ticks, one per second, since the last request was attempted. Reset to 0 by the
	 * timer when a request fires and by stop.
	 */
	private volatile int query_wait_time = 0;
	/**
	 * Number of ticks the timer waits between requests. It is recalculated after each response or
	 * failure and reset to the default by stop.
	 */
	private volatile int max_query_wait_time = 3;
	private static final int DEFAULT_QUERY_WAIT_TIME = 3;
	private static final long QUERY_INTERVAL_MS = 1000;

	private Timer queryNickNameTimer;

	/**
	 * Both fields are replaced on every start call and are read by the running timer on its next
	 * tick.
	 */
	private Map<Integer, AGVideoViewItemBean> totalQueryUids;

	private Integer[] queryShowUids;

	private KeyboardPopupWindow keyboardHeightProvider;

	/**
	 * /uniformapi/partyline%s/behavior/noLogin/listForMarkValue
	 */
	private void sendHttpRequestToQueryNickName(final Integer... userIds) {
		// The uids are joined with commas, for example "12,34". When none need a name the method
		// returns before clearing hasStartQueryRequest, so the timer simply retries after another
		// max_query_wait_time ticks.
		final String uids = convertArrayToString(userIds);
		LogUtils.debug(TAG, "queryNickname uids = " + uids);
		if (TextUtils.isEmpty(uids)) {
			return;
		}
		// Cleared before the async post so that timer ticks during the request cannot start a
		// second one.
		hasStartQueryRequest = false;
		final long currentTimeMillis = System.currentTimeMillis();
		String partylineEnv = mConfigPrefUtil.getString("AGORA_PARTY_ENV", null);
		// The path template and the stored environment value go to AGConstants to form the path,
		// which is appended to the base URL.
		String url = mUniformApiUrl + AGConstants.reBuildPartylinePathBasedOnEnv("/uniformapi/partyline%s/behavior/noLogin/listForMarkValue", partylineEnv);
		String partycode = AGApi.getInstance().getParentCode();
		// The annotation is the parent code, falling back to the link party code when the parent
		// code is empty.
		String annotation = TextUtils.isEmpty(partycode) ? AGApi.getInstance().getLinkPartyCode() : partycode;
		String json = "{\"mark\":\"" + uids + "\",\"annotation\":\"" + annotation + "\",\"key\":\"nickName\"}";
		LogUtils.debug(TAG, "queryNickname: url = " + url + ", body = " + json);
		OkHttpUtils.postJsonAsync(url, json, new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				hasStartQueryRequest = true;
				// A failure also reopens polling and sets the next wait from how long the attempt
				// took.
				max_query_wait_time = getMaxQueryWaitTime(currentTimeMillis);
				LogUtils.error(TAG, "queryNickname: onFailure = " + e.getMessage() + ", max_wait_time = " + max_query_wait_time);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					// Non-200 responses are ignored, but the finally block still runs.
					if (response.code() == 200) {
						String respstr = response.body().string();
						LogUtils.debug(TAG, "queryNickname: onResponse body = " + respstr);
						Gson upGson = new Gson();
						Map<String, Object> upMap = upGson.fromJson(respstr,new TypeToken<HashMap<String, Object>>(){}.getType());
						// Gson yields null for an empty body, so nothing is posted in that case.
						if (upMap == null) {
							return;
						}
						String errorCode = String.valueOf(upMap.get("errorCode"));
						String errorInfo = String.valueOf(upMap.get("errorInfo"));
						Object object = upMap.get("result");
						// Only an errorCode of "0x0" with a JSON object as result is forwarded.
						// The object is sent to subscribers as the nickname map.
						if ("0x0".equals(errorCode) && object instanceof Map) {
							@SuppressWarnings("unchecked")
							Map<String, String> map = (Map<String, String>) object;
							postMessageToEventBus(new AGMessageBean(-1, AGEventBusMsgType.AG_MSG_TYPE_QUERY_NICKNAME, map));
						}
					}
				} catch (JsonParseException e) {
					LogUtils.error(TAG, "queryNickname: parse error = " + e.getMessage());
				} finally {
					// Always closes the response, reopens polling and recomputes the wait, whether
					// parsing succeeded or threw.
					response.close();
					hasStartQueryRequest = true;
					max_query_wait_time = getMaxQueryWaitTime(currentTimeMillis);
				}
			}
		});

	}

	private void showDialog(Context context, AGJoinPartyCallback joinPartyCallback) {

		mPartylineRenameDialog.setJoinPartyCallback(joinPartyCallback);

		mPartylineRenameDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 16973838);
		// The context must be an Activity, because the cast supplies the fragment manager.
		mPartylineRenameDialog.show(((Activity) context).getFragmentManager(), "RENAME_PARTYLINE_DIALOG");
		
	}

	private int getMaxQueryWaitTime(long start) {
		// Whole seconds the request took, floored at the default. A 5.4 s request gives 5 ticks,
		// while a 1.2 s request gives 1, raised to 3.
		int i = (int) ((System.currentTimeMillis() - start) / 1000);
		return Math.max(i, DEFAULT_QUERY_WAIT_TIME);
	}

	/**
	 * get userIds which nickName == null
	 */
	private Integer[] getQueryNickNameUids(Map<Integer, AGVideoViewItemBean> totalQueryUids, Integer[] queryShowUids) {
		List<Integer> queryUids = new ArrayList<>();
		for (Integer queryShowUid: queryShowUids){
			// -1 marks an empty slot. Uids missing from the map or already holding a nickname are
			// also skipped.
			if (queryShowUid != -1) {
				AGVideoViewItemBean agVideoViewItemBean = totalQueryUids.get(queryShowUid);
				if (agVideoViewItemBean != null && TextUtils.isEmpty(agVideoViewItemBean.getNickName())) {
					queryUids.add(queryShowUid);
				}
			}
		}
		return queryUids.toArray(new Integer[0]);
	}

	private void postMessageToEventBus(AGMessageBean message) {
		EventBus eventBus = EventBusHelper.getInstance().getEventBus();
		if (eventBus != null) {
			eventBus.post(message);
		}
	}

	private <T> String convertArrayToString(T... array) {
		if (array == null || array.length == 0) {
			return "";
		}
		// N is the last index, so no comma follows the final item. [12, 34, 56] becomes
		// "12,34,56", and null or empty input becomes "".
		int N = array.length - 1;
		StringBuilder st = new StringBuilder();
		for (int i = 0; i <= N; i++) {
			st.append(array[i]);
			if (i != (N)) {
				st.append(",");
			}
		}
		return st.toString();
	}

	@Override
	public void onKeyboardHeightChanged(int height, int safeHeight) {
		EventBus eventBus = EventBusHelper.getInstance().getEventBus();
		// Negative heights are dropped and safeHeight is unused. The height reaches subscribers,
		// which may call changeRenameDialogHeight.
		if (height >= 0 && eventBus != null) {
			eventBus.post(new AGMessageBean(-1, AGEventBusMsgType.AG_MSG_TYPE_NOTIFY_DIALOG_CHANGED, height));
		}
	}

	public void startKeyboardProvider(Activity activity) {
		// Only one popup exists at a time. Repeat calls do nothing until closeKeyboardProvider
		// clears the field.
		if (keyboardHeightProvider == null) {
			keyboardHeightProvider = new KeyboardPopupWindow(activity);
			keyboardHeightProvider.setListener(this);
			keyboardHeightProvider.showPopup();
			LogUtils.debug(TAG, "startKeyboardProvider: ");
		}
	}

	public void closeKeyboardProvider() {
		if (keyboardHeightProvider != null) {
			keyboardHeightProvider.hidePopup();
			keyboardHeightProvider = null;
			LogUtils.debug(TAG, "closeKeyboardProvider: ");
		}
	}

	public void changeRenameDialogHeight(int height) {
		// Nothing happens unless the dialog is showing, since only then does it have a window to
		// resize.
		if (!mPartylineRenameDialog.isDailogShowing()) {
			return;
		}
		Window window = mPartylineRenameDialog.getDialog().getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		// Anchors the window at the top-start corner so the new height fills downward from there.
		layoutParams.gravity = Gravity.TOP | Gravity.START;
		layoutParams.height = height;
		window.setAttributes(layoutParams);
	}

	public boolean isConferencePartyCode(){
		return mPartylineRenameDialog != null && mPartylineRenameDialog.isConferencePartyCode();
	}

	public JSONArray createBehaviors(){
		if (mPartylineRenameDialog == null) {
			return null;
		}
		// Conference party codes also collect the organization alongside the nickname.
		if (isConferencePartyCode()){
			return mPartylineRenameDialog.createBehaviors("nickName","organization");
		}
		return mPartylineRenameDialog.createBehaviors("nickName");
	}

	public void showRenameDialog(Context context, String partyCode, int showType, AGJoinPartyCallback joinPartyCallback){
		// Returns early without a context or party code, or when the dialog is already up, so a
		// repeat call cannot reconfigure or stack it.
		if (context == null || TextUtils.isEmpty(partyCode) || mPartylineRenameDialog.isDailogShowing()) {
			return;
		}
		// set default params to AGRenameDialog.
		startKeyboardProvider((Activity) context);
		mPartylineRenameDialog.setmPartyUrl(mUniformApiUrl);
		mPartylineRenameDialog.setmPartyCode(partyCode);
		mPartylineRenameDialog.setmShowType(showType);
		// get cache params from SharedPreference.
		mPartylineRenameDialog.getParamsFromPref();
		// For showType 0, a cached nickname lets the join go ahead without the dialog, as does a
		// cached company for conference codes. Any other showType always shows the dialog.
		if(showType == 0) {
			String nickName = mPartylineRenameDialog.getmNickName();
			String mCompany = mPartylineRenameDialog.getmCompany();
			if (!TextUtils.isEmpty(nickName) && (!mPartylineRenameDialog.isConferencePartyCode() || !TextUtils.isEmpty(mCompany))) {
				AGJoinParty.doCheckPartylineEnv(context, mUniformApiUrl, partyCode, joinPartyCallback);
				return;
			}
		}
		showDialog(context, joinPartyCallback);
	}

	public void showPopupMessageDialog(Context context, String title, String message) {
		// With the cancel options off, the dialog closes only through its OK button.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, 16974396);
		builder.setTitle(title).setMessage(message).setPositiveButton(R.string.dialog_ok, (dialog, which) -> dialog.dismiss());
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void startQueryPartylineNickName(Map<Integer, AGVideoViewItemBean> totalQueryUids, Integer[] queryShowUids){
		// A null or empty map or uid array leaves any existing timer and data untouched.
		if(totalQueryUids == null || queryShowUids == null
				|| totalQueryUids.size() == 0 || queryShowUids.length == 0) {
			return;
		}
		this.totalQueryUids = totalQueryUids;
		this.queryShowUids = queryShowUids;
		// The timer is created only once. Later calls just swap the data it reads.
		if (queryNickNameTimer == null) {
			queryNickNameTimer = new Timer("Timer-queryNickName");
			// With delay 0 and a 1000 ms period, the first tick runs at once and sets the count to
			// 1. At the default maximum of 3, the first request goes out on the third tick, about
			// 2 s after start.
			queryNickNameTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					query_wait_time++;
					LogUtils.debug(TAG, "query_wait_time: " + query_wait_time + ", max_query_wait_time: " + max_query_wait_time);
					if (hasStartQueryRequest && query_wait_time >= max_query_wait_time) {
						query_wait_time = 0;
						// 筛选出有userId但是没有昵称的用户发送请求
						sendHttpRequestToQueryNickName(getQueryNickNameUids(AGRenameDialogManager.this.totalQueryUids, AGRenameDialogManager.this.queryShowUids));
					}
				}
			}, 0, QUERY_INTERVAL_MS);
		}
	}

	/**
	 * Returns polling to its defaults, so the next start uses a 3-tick wait with no request marked
	 * as in flight.
	 */
	public void stopQueryPartylineNickName(){
		// reset default parameters.
		closeKeyboardProvider();
		mPartylineRenameDialog.resetParams();
		query_wait_time = 0;
		max_query_wait_time = DEFAULT_QUERY_WAIT_TIME;
		hasStartQueryRequest = true;
		if(queryNickNameTimer != null) {
			queryNickNameTimer.cancel();
			queryNickNameTimer = null;
		}
		LogUtils.debug(TAG, "stop query nickName successfully!");
	}

	public void sendMessageToNotifyParamsChanged(){
		// Reloads the cached params from preferences before notifying, so the notice carries the
		// stored values.
		mPartylineRenameDialog.getParamsFromPref();
		mPartylineRenameDialog.postMessageToNotifyParamsChanged();
	}

	/**
	 * This and the methods below each make one call on the dialog and add no logic of their own.
	 */
	public void sendMsgPipeToReportStatus(boolean isLogin, boolean isConference, int videoLayout){
		mPartylineRenameDialog.sendMessageToReportStatus(isLogin, isConference, videoLayout);
	}

	public void raiseHand(){
		mPartylineRenameDialog.sendMessageToRaiseHand();
	}

	public void cancelRaiseHand(){
		mPartylineRenameDialog.sendMessageToCancelRaiseHand();
	}

	public void addMixAudio(){
		mPartylineRenameDialog.sendMessageToAddMixAudio();
	}

	public void removeMixAudio(){
		mPartylineRenameDialog.sendMessageToRemoveMixAudio();
	}

	public void turnOnLocalTalkBack(){
		mPartylineRenameDialog.sendMessageToSetParticipantTalkBack();
	}

	public void turnOffLocalTalkBack(){
		mPartylineRenameDialog.sendMessageToCancelParticipantTalkBack();
	}

	public void denyOpenCamera(){
		mPartylineRenameDialog.sendMessageToDenyOpenCamera();
	}

	/**
	 * The status value is passed on unchanged.
	 */
	public void reportNetworkQuality(int networkStatus){
		mPartylineRenameDialog.sendMessageToReportNetworkQuality(networkStatus);
	}
	
}
