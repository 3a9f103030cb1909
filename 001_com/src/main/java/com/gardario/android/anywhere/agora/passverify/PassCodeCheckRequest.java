/*
 * Runs the pass code check for joining a party. sendCheckIsNeedPassCode asks the server whether
 * the party needs a code, and when the result's invite mode is 3 it shows a
 * PartyLinePassCodeDialog on the UI thread. A code entered there goes to sendCheckPassCode, which
 * posts it with the party code and the device peer ID; a wrong code or another server error
 * reopens the dialog. Every outcome is reported to the one onIsNeedCheckListener, so it must be
 * set before either request is sent.
 */
package com.gardario.android.anywhere.agora.passverify;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.chat.utils.RetrofitManager;
import com.gardario.android.anywhere.agora.chat.models.HttpResponse;
import com.gardario.android.anywhere.agora.passverify.responsebean.IsCheckPassCodeResponse;

import app.util.LogUtil;
import app.util.OkHttpUtils;
import app.util.SpUtil;

import com.gardario.android.anywhere.component.ChatSettingView;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PassCodeCheckRequest {
    public static final String TAG = PassCodeCheckRequest.class.getSimpleName();
    /**
     * JSON media type with UTF-8, used for the POST body in sendCheckPassCode.
     */
    public final static MediaType FORM_CONTENT_TYPE = MediaType.parse("application/json;charset=utf-8");
    /**
     * Its %s takes the partyline path. sendCheckPassCode writes the formatted result back into
     * this field, so the first call fixes that segment and later calls find no %s and reuse the
     * path unchanged.
     */
    private String CHECK_INVITE_API = "/uniformapi/%s/partyExtendInfo/noLogin/checkInvite";
    /**
     * The %s takes the party code as a query value, e.g. ABC gives .../check?partyCode=ABC.
     */
    private String IS_NEED_CHECK_PASSCODE = "/uniformapi/partyline/party/noLogin/check?partyCode=%s";
    private SpUtil mConfigPrefUtil;
    private String env = "";
    onIsNeedCheckListener onIsNeedCheckListener;
    /**
     * errorCode that both endpoints return on success, compared as a string.
     */
    private String SUCCESS_CODE = "0x0";
    /**
     * inviteMode value meaning the party needs a pass code; any other mode counts as success.
     */
    private int IS_NEED_PASS_CODE = 3;

    Activity activity;

    /**
     * A single dialog instance, created in the constructor and shown again on each retry.
     */
    PartyLinePassCodeDialog partyLinePassCodeDialog;

    /**
     * errorCode for a wrong pass code; it reopens the dialog instead of ending the flow.
     */
    private String PASSWORD_INVALID = "80520107";

    public PassCodeCheckRequest(Activity activity) {
        this.activity = activity;
        mConfigPrefUtil = SpUtil.getInstance("CONFIGURATION", Context.MODE_PRIVATE);
        if (partyLinePassCodeDialog == null) {
            partyLinePassCodeDialog = new PartyLinePassCodeDialog();
        }
    }


    /**
     * Must run on the UI thread; showInputPassCodeDialog calls it from runOnUiThread because the
     * network callbacks arrive on OkHttp threads.
     */
    final void showDialog() {
        partyLinePassCodeDialog.setStyle(DialogFragment.STYLE_NO_TITLE,
                R.style.party_line_bottom_dialog);
        partyLinePassCodeDialog.show(activity.getFragmentManager(), "PartyLinePassCodeDialog");
    }

    /**
     * Reads UNIFORMAPI_URL from the CONFIGURATION preferences and falls back to the built-in
     * default; each request path starts with a slash and is appended as is.
     */
    private String getPartylineUrl() {
        String url = mConfigPrefUtil.getString("UNIFORMAPI_URL",
                "https://api.vendor.example");
        return url;
    }


    /**
     * Called from OkHttp callback threads, so the listener wiring and the show are posted to the
     * UI thread. Submitting a code starts sendCheckPassCode and reports onVerity at once, before
     * the server answers; cancelling reports the invalid pass code string as an error.
     */
    private void showInputPassCodeDialog(final String partyCode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                partyLinePassCodeDialog.setOnInputPassWordClickListener(new PartyLinePassCodeDialog.onInputPassWordClickListener() {
                    @Override
                    public void onInputPassWord(String passCode) {
                        sendCheckPassCode(partyCode, passCode);
                        onIsNeedCheckListener.onVerity();
                    }

                    @Override
                    public void onInputCancel() {
                        onIsNeedCheckListener.onVerityError(activity.getString(R.string.str_key_partyline_passcode_invalid));
                    }
                });
                showDialog();
                onIsNeedCheckListener.onShow();
            }
        });
    }


    public interface onIsNeedCheckListener {
        void onSuccess();

        void onVerityError(String errorMsg);

        void onShow();

        void onVerity();
    }

    public void setOnIsNeedCheckListener(onIsNeedCheckListener onIsNeedCheckListene) {
        this.onIsNeedCheckListener = onIsNeedCheckListene;
    }

    /**
     * check is need check request passCode
     */

    public void sendCheckIsNeedPassCode(final String partyCode) {

        // Example: partyCode ABC gives the base URL plus
        // /uniformapi/partyline/party/noLogin/check?partyCode=ABC, fetched by GET with
        // FORCE_NETWORK so a cached answer is never used.
        String isNeedCheckPath = String.format(IS_NEED_CHECK_PASSCODE, partyCode);
        Request request = new Request.Builder().url(getPartylineUrl() + isNeedCheckPath)
                .cacheControl(CacheControl.FORCE_NETWORK).get()
                .build();
        // enqueue returns at once; both callbacks below run on an OkHttp thread, not the UI
        // thread.
        OkHttpUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                LogUtil.logInfo(TAG, "sendCheckIsNeedPassCode: onFailure " + e.getMessage());
                onIsNeedCheckListener.onVerityError(e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                assert response.body() != null;
                // string() reads the whole body and can be called only once per response.
                String resultContent = response.body().string();
                if (!TextUtils.isEmpty(resultContent)) {
                    LogUtil.logInfo(TAG, "sendCheckIsNeedPassCode: onResponse == " + resultContent);
                    IsCheckPassCodeResponse rawInviteResponse;
                    // Malformed JSON ends the flow with the parser's message.
                    try {
                        rawInviteResponse = new Gson().fromJson(resultContent, IsCheckPassCodeResponse.class);
                    } catch (JsonParseException e) {
                        onIsNeedCheckListener.onVerityError(e.getMessage());
                        return;
                    }
                    // Only errorCode 0x0 goes on to inspect the result; any other code is reported
                    // as code:info, e.g. E1:bad party.
                    if (rawInviteResponse.getErrorCode().equals(SUCCESS_CODE)) {
                        // Mode 3 hands the flow to the dialog; mode 0 or any other value calls
                        // onSuccess.
                        if (rawInviteResponse.getResult().getInviteMode() == IS_NEED_PASS_CODE) {
                            showInputPassCodeDialog(partyCode);
                            return;
                        } else {
                            onIsNeedCheckListener.onSuccess();
                        }
                    } else {
                        onIsNeedCheckListener.onVerityError(rawInviteResponse.getErrorCode() + ":" + rawInviteResponse.getErrorInfo());
                    }
                } else {
                    // An empty body is logged and reported to the listener as an error.
                    LogUtil.logInfo(TAG, "sendCheckIsNeedPassCode: onResponse == null");
                    onIsNeedCheckListener.onVerityError("empty response");
                }
            }
        });
    }

    /**
     * 密码对错请求
     */
    public void sendCheckPassCode(final String partyCode, final String passCode) {
        env = RetrofitManager.getInstance().getPartylinePath();
        CHECK_INVITE_API = String.format(CHECK_INVITE_API, env);

        // Body sent: {"partyCode":..., "invitePassCode":..., "memberId":...}, where memberId is
        // this device's peer ID.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("partyCode", partyCode);
        jsonObject.addProperty("invitePassCode", passCode);
        jsonObject.addProperty("memberId", ChatSettingView.getDevicePeerId());
        String jsonString = jsonObject.toString();

        LogUtil.logInfo(TAG, "sendCheckPassCode: url = " + getPartylineUrl() + CHECK_INVITE_API);
        LogUtil.logInfo(TAG, "sendCheckPassCode: partyCode = " + partyCode);

        RequestBody body = RequestBody.create(FORM_CONTENT_TYPE, jsonString);
        Request request = new Request.Builder().url(getPartylineUrl() + CHECK_INVITE_API)
                .cacheControl(CacheControl.FORCE_NETWORK).post(body)
                .build();
        // As in sendCheckIsNeedPassCode, these callbacks run on an OkHttp thread.
        OkHttpUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                LogUtil.logInfo(TAG, "sendCheckPassCode: onFailure " + e.getMessage());
                onIsNeedCheckListener.onVerityError(e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                assert response.body() != null;
                String resultContent = response.body().string();
                if (!TextUtils.isEmpty(resultContent)) {
                    LogUtil.logInfo(TAG, "sendCheckPassCode: onResponse == " + resultContent);

                    HttpResponse<?> checkPassWordBean;
                    try {
                        checkPassWordBean = new Gson().fromJson(resultContent, HttpResponse.class);
                    } catch (JsonParseException e) {
                        onIsNeedCheckListener.onVerityError(e.getMessage());
                        return;
                    }

                    // Calling equals on SUCCESS_CODE tolerates a missing errorCode, which then
                    // falls through to the last branch.
                    if (SUCCESS_CODE.equals(checkPassWordBean.getErrorCode())) {
                        onIsNeedCheckListener.onSuccess();
                        return;
                    } else if (PASSWORD_INVALID.equals(checkPassWordBean.getErrorCode())) {
                        // Wrong code: the dialog is shown again, and an error is reported only
                        // when the submitted code was non-empty, so an empty submission just
                        // reopens the dialog.
                        showInputPassCodeDialog(partyCode);
                        if (!TextUtils.isEmpty(passCode)) {
                            onIsNeedCheckListener.onVerityError(activity.getString(R.string.str_party_invalid_passcode));
                        }

                    } else {
                        // Any other server error is reported with its errorInfo, and the dialog
                        // reopens for another try.
                        onIsNeedCheckListener.onVerityError(checkPassWordBean.getErrorInfo());
                        showInputPassCodeDialog(partyCode);
                    }
                } else {
                    // An empty body is logged and reported to the listener as an error.
                    LogUtil.logInfo(TAG, "sendCheckIsNeedPassCode: onResponse == null");
                    onIsNeedCheckListener.onVerityError("empty response");
                }
            }
        });


    }

}
