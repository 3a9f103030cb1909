/*
 * Lets the user pick one R name from the comma-separated list that the native engine reports, then
 * starts or stops it, either through the engine directly or by sending live commands over HTTP to
 * the engine's local port. The chosen name lives in a private preferences file, held in a static
 * field that all instances share, so the constructor must run once before the static getter or
 * setter is used. populateRButtons rebuilds a radio group from the list, and picking a button
 * there stores the name and notifies the registered listener. startStopR and startOrStopLive read
 * that stored name back.
 */
package com.gardario.android.anywhere.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.TvuAnywhereUtils;
import com.gardario.android.anywhere.util.LogUtils;
import com.gardario.android.anywhere.util.OkHttpUtils;
import com.gardario.android.engine.TVUEngine;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectRView extends LinearLayout {

    private Context context;
    private View inflatedView;
    /**
     * Every constructor call assigns this, and the static methods read it; they throw a
     * NullPointerException if no instance has been built yet.
     */
    private static SharedPreferences sPrefs;
    private LinearLayout selectView;
    private ReceiverSelectListener receiverSelectListener;
    private final String logTag = "TVUSelectRView";

    public SelectRView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true as the third argument attaches the panel's children inside this layout,
        // which is why select_view_id can then be found below it.
        inflatedView = inflater.inflate(R.layout.select_r_panel, this, true);

        selectView = inflatedView.findViewById(R.id.select_view_id);

        sPrefs = context.getSharedPreferences("r_name_selection",
                Context.MODE_PRIVATE);
    }

    public static void setCurrentR(String rName) {

        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putString("r_name", rName);
        editor.apply();
    }

    public static String getCurrentR() {
        // Returns "N/A" when nothing has been stored; startStopR treats that the same as an empty
        // name.
        return sPrefs.getString("r_name", "N/A");
    }

    public void startStopR(int isStart) {
        String RName = getCurrentR();
        LogUtils.debug(logTag, "METime: start/stop R on UI:" + System.currentTimeMillis() + ",current R:" + RName);
        // The fallback to the first listed name runs for an empty stored name and for an unset
        // preference, which yields "N/A".
        if (RName.length() == 0 || "N/A".equals(RName)) {
            String RNameList = TVUEngine.getInstance().native_get_R_list();
            if (!TextUtils.isEmpty(RNameList)) {
                // Only the first entry is used and then stored, e.g. a list "a,b" starts or stops
                // "a" and makes it the current name; with an empty list nothing is sent and
                // nothing is stored.
                String[] RNameSplit = RNameList.split(",");
                TVUEngine.getInstance().native_start_stop_R(RNameSplit[0],
                        isStart);
                setCurrentR(RNameSplit[0]);
            }
        } else {
            TVUEngine.getInstance().native_start_stop_R(RName, isStart);
        }
    }

    /**
     * Result codes: -6 when the list is empty or lacks the current name or rName, -3 when NTP is not synced
     * and stateX is 0, -1 for an I/O failure, -2 for a timeout, 7 for a non-200 reply or an
     * unparsable body. Otherwise it passes the body's errorcode as an unsigned 32-bit value.
     */
    public void startOrStopLive(final String rName, final boolean forceStop, StatusCallback statusCallback) {
        if (null == statusCallback) {
            // A null callback is swapped for a no-op, so every result path below can call onResult
            // without a null check.
            statusCallback = emptyCallback;
        }
        String RNameList = TVUEngine.getInstance().native_get_R_list();
        // Only a name equal to one entry of the split list passes.
        if (!TextUtils.isEmpty(RNameList) && Arrays.asList(RNameList.split(",")).containsAll(Arrays.asList(getCurrentR(), rName))) {
            // If neither condition holds, no request is sent at all.
            if (TvuAnywhereUtils.isNtpSynced() || TvuAnywhereUtils.stateX != 0) {
                final StatusCallback finalStatusCallback = statusCallback;
                String urlHttps = String.format("http://127.0.0.1:%d", TVUEngine.getInstance().getHttpListenPort());
                // The peer ID is looked up for rName rather than for the stored current name,
                // though both had to appear in the list.
                final String peerID = TVUEngine.getInstance().native_get_R_peerID(rName);
                String requestUrl;
                if (forceStop) {// STOP LIVE
                    requestUrl = urlHttps + "/T_CMD?A=STOPLIVE&PEERID=" + peerID;
                } else {// START LIVE
                    requestUrl = urlHttps + "/T_CMD?A=LIVE&PEERID=" + peerID + "&FORCE=0";
                }
                LogUtils.debug(logTag, "startOrStopLiveWithRName: requestUrl = " + requestUrl);
                OkHttpUtils.getAsync(requestUrl, new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        int errorCode = -1;
                        // A timeout is told apart from other I/O failures by its exception type,
                        // and the exception message is passed along as info.
                        if (e instanceof SocketTimeoutException) {
                            errorCode = -2;
                        }
                        finalStatusCallback.onResult(errorCode, e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        int code = response.code();
                        ResponseBody body = response.body();
                        if (code == HttpURLConnection.HTTP_OK) {
                            if (body == null) {
                                return;
                            }
                            String content = body.string();
                            try {
                                JSONObject jsonObject = new JSONObject(content);
                                // Both fields must be present; if errorcode or info is missing, a
                                // JSONException is thrown and the raw body is reported with 7.
                                long errorCode = jsonObject.getLong("errorcode");
                                String info = jsonObject.getString("info");
                                finalStatusCallback.onResult(toUnsigned(errorCode), info);
                            } catch (JSONException e) {
                                LogUtils.error(logTag, "startOrStopLiveWithRName: parse body error: " + e.getMessage());
                                finalStatusCallback.onResult(7, "content = " + content);
                            }
                        } else {
                            // The body is left unread on this path, so the response is closed here
                            // to release it.
                            response.close();
                            finalStatusCallback.onResult(7, "response code = " + code);
                        }
                    }
                });
            } else {
                statusCallback.onResult(-3, "");
            }
        } else {
            statusCallback.onResult(-6, "");
        }
    }

    public long toUnsigned(long signed) {
        // Keeps only the low 32 bits, so an errorcode of -1 becomes 4294967295 and 5 stays 5.
        return signed & 0xFFFFFFFFL;
    }

    @SuppressWarnings("deprecation")
    public void populateRButtons() {

        RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // The checked id is the index that populateRButtons gave the button, and
                // findViewById looks it up within this view's tree.
                int selectedId = group.getCheckedRadioButtonId();
                RadioButton radSelected = findViewById(selectedId);
                String selectedName = (String) radSelected.getText();
                setCurrentR(selectedName);
                if (receiverSelectListener != null) {
                    receiverSelectListener.onReceiverSelected(selectedName);
                }
            }
        };

        // Removing the old group means repeated calls rebuild the list instead of adding to it.
        this.selectView.removeAllViewsInLayout();

        RadioGroup rGroup = new RadioGroup(this.context);
        rGroup.setOrientation(RadioGroup.VERTICAL);
        rGroup.setGravity(Gravity.CENTER_HORIZONTAL);
        rGroup.clearCheck();
        rGroup.setOnCheckedChangeListener(checkedChangeListener);

        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.selectView.addView(rGroup, layoutParams);

        String RNameList = TVUEngine.getInstance().native_get_R_list();
        if ((!TextUtils.isEmpty(RNameList))) {

            String currentR = getCurrentR();

            String[] RNameSplit = RNameList.split(",");
            int index = 0;
            for (String RNameTemp : RNameSplit) {
                // Empty names, e.g. the middle entry of "a,,b", are skipped and do not advance
                // index, so button ids run 0, 1, 2 over the names that remain ("a" gets 0, "b"
                // gets 1).
                if (RNameTemp.equals("")) {
                    continue;
                }
                RadioButton rdb = new RadioButton(this.context);
                // The default radio circle is hidden, and the holo radio drawable is drawn to the
                // right of the text instead.
                rdb.setButtonDrawable(android.R.color.transparent);
                rdb.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        getResources().getDrawable(
                                R.drawable.btn_radio_holo_dark), null);
                rdb.setId(index);

                rdb.setBackgroundResource(R.drawable.border2);
                rdb.setPadding(40, 10, 15, 10);
                rdb.setText(RNameTemp);
                rdb.setTextColor(getResources().getColor(R.color.light_grey_2));
                rdb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                rGroup.addView(rdb, layoutParams);

                // Checking the stored name after the button has joined the group fires the group's
                // listener, which writes the same name back and notifies receiverSelectListener.
                if ((currentR.length() != 0) && (currentR.equals(RNameTemp))) {
                    rdb.setChecked(true);
                }
                index++;
            }
        }

    }

    public void setOnReceiverSelectListener(
            ReceiverSelectListener receiverSelectListener) {
        this.receiverSelectListener = receiverSelectListener;
    }

    private StatusCallback emptyCallback = (errorCode, info) -> {};

    public interface StatusCallback {
        /**
         * errorCode is a long so it can carry both the unsigned 32-bit values from toUnsigned and
         * the negative local codes.
         */
        void onResult(long errorCode, String info);
    }

    public interface ReceiverSelectListener {
        void onReceiverSelected(String rName);
    }

}
