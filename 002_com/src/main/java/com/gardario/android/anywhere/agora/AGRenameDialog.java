/*
 * Shows a dialog that collects a nickname, plus an organization when the party code is conference
 * length, along with video, audio and speaker toggles. On submit it either starts the join check
 * through AGJoinParty (show type 0) or pushes the new name to the server and posts a
 * params-changed event, then persists everything to preferences. The caller must set the party
 * code, show type, callback and stored params before showing, because onViewCreated reads those
 * fields to fill the views. The remaining public methods build JSON bodies by string concatenation
 * and write each one to the same peer over the TVUEngine message pipe.
 */
package com.gardario.android.anywhere.agora;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.model.BehaviorBean;
import com.gardario.android.engine.TVUEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import app.peer.PeerIds;
import app.system.EventBusHolder;
import app.util.LogUtil;
import app.util.SpUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the rename or join dialog and as a shared sender of control messages that read the
 * channel id, local uid and peer id at call time.
 */
public final class AGRenameDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Destination peer for every native pipe write in this class.
     */
    private static final String SERVER_PEER_ID = "0000000100000021";
    /**
     * Pipe type passed with every write alongside SERVER_PEER_ID.
     */
    private static final int MSG_PIPE_TYPE = 68;
    /**
     * Character cap enforced by the LengthFilter on both text fields.
     */
    private static final int MAX_NICKNAME_LEN = 32;
    /**
     * A party code of exactly this length switches on conference mode, which shows the company
     * field and makes it required.
     */
    private static final int CONFERENCE_PARTY_CODE_LEN = 9;

    /**
     * 0 selects the join flow and the "Submit" label. Any other value selects the in-party rename
     * with the "Save" label, and the name-lock check applies only when the value is 1.
     */
    private int mShowType;
    private EditText etRename;
    private EditText etCompany;
    private Button btnVideoStatus;
    private Button btnAudioStatus;
    private Button btnSpeakerStatus;
    /**
     * These values are read when the view is built, so they must be set through the setters or
     * getParamsFromPref before the dialog is shown.
     */
    private String mPartyUrl;
    private String mPartyCode;
    private String mNickName;
    private String mCompany;
    private boolean mVideoStatus;
    private boolean mAudioStatus;
    private boolean mSpeakerphoneStatus;
    private AGJoinPartyCallback mAGJoinPartyCallback;

    /**
     * getDialog() must be non-null, so this is only called from onActivityCreated onward.
     */
    private void changeSoftInputMode(final int mode) {
        getDialog().getWindow().setSoftInputMode(mode);
    }

    /**
     * Reads mNickName and mCompany, so onClick updates them from the text fields before calling
     * this.
     */
    private void sendMessageToSaveNickName() {
        String parentCode = AGApi.getInstance().getParentCode();
        String body;
        // The channel value is the parent code when one exists, otherwise the channel id. In
        // conference mode the behaviors array carries the organization as well as the nickname.
        if (isConferencePartyCode()) {
            body = "{\"Content\":{\"action\":\"setBehaviors\",\"peerId\":\""+PeerIds.getPeerId()+
                    "\",\"timestamp\":\""+System.currentTimeMillis()+
                    "\",\"channel\":"+(TextUtils.isEmpty(parentCode)?
                                        AGApi.getInstance().getChannelId():parentCode)+
                    ",\"rtilCode\":"+AGApi.getInstance().getLocalUid()+
                    ",\"behaviors\":"+createBehaviors("nickName","organization")+"},\"DataType\":157}";
        } else {
            body = "{\"Content\":{\"action\":\"setBehaviors\",\"peerId\":\""+PeerIds.getPeerId()+
                    "\",\"timestamp\":\""+System.currentTimeMillis()+
                    "\",\"channel\":"+(TextUtils.isEmpty(parentCode)?
                                        AGApi.getInstance().getChannelId():parentCode)+
                    ",\"rtilCode\":"+AGApi.getInstance().getLocalUid()+
                    ",\"behaviors\":"+createBehaviors("nickName")+"},\"DataType\":157}";
        }
        LogUtil.logDebugWithTag("partyline","sendMessageToSaveNickName: body = "+body);
        // The same fixed peer and pipe type are used as in every other sender below.
        TVUEngine.getInstance().native_write_msg_pipe(SERVER_PEER_ID, MSG_PIPE_TYPE, body);
    }

    /**
     * Returns a fallback only when PeerIds.isDisabled(), preferring the default id over the default
     * name. A null here leaves the name field empty.
     */
    private String getLoginAccountName() {
        if (PeerIds.isDisabled()) {
            String stubPeerId = PeerIds.getDefaultId();
            String stubName = PeerIds.getDefaultName();
            if (!TextUtils.isEmpty(stubPeerId)) {
                return stubPeerId;
            } else if (!TextUtils.isEmpty(stubName)) {
                return stubName;
            }
        }
        return null;
    }

    /**
     * The length filter caps input at 32 characters. The second filter rejects a whole insertion
     * if any inserted char is a surrogate, other symbol or non-spacing mark. For example, pasting
     * "ab" followed by an emoji inserts nothing, because the emoji arrives as surrogate chars.
     * Returning null keeps the source unchanged.
     */
    private InputFilter[] getInputFilters() {
        InputFilter[] filters = new InputFilter[2];
        filters[0] = new InputFilter.LengthFilter(MAX_NICKNAME_LEN);
        filters[1] = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                int type;
                for (int i=start; i<end; i++) {
                    type = Character.getType(source.charAt(i));
                    if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL || type == Character.NON_SPACING_MARK) {
                        return "";
                    }
                }
                return null;
            }
        };
        return filters;
    }

    /**
     * Whitespace-only input counts as invalid: "   " trims to empty, so submit stays disabled.
     */
    private boolean isInputTextValid(CharSequence input) {
        return !TextUtils.isEmpty(input) && !TextUtils.isEmpty(input.toString().trim());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.agora_rename_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etRename = view.findViewById(R.id.et_rename);
        etCompany = view.findViewById(R.id.et_company);
        btnVideoStatus = view.findViewById(R.id.btn_video_status);
        btnAudioStatus = view.findViewById(R.id.btn_audio_status);
        btnSpeakerStatus = view.findViewById(R.id.btn_speaker_status);
        ImageView ivCancel = view.findViewById(R.id.iv_cancel_rename);
        Button btnSubmit = view.findViewById(R.id.btn_submit_name);
        ivCancel.setOnClickListener(this);
        btnVideoStatus.setOnClickListener(this);
        btnAudioStatus.setOnClickListener(this);
        btnSpeakerStatus.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        // Any show type other than 0 gets the "Save" label.
        btnSubmit.setText(mShowType==0?"Submit":"Save");
        // Each toggle label is an HTML string resource chosen by its boolean. onClick repeats this
        // after every flip.
        btnVideoStatus.setText(Html.fromHtml(mVideoStatus?getString(R.string.agora_select_on):getString(R.string.agora_select_off)));
        btnAudioStatus.setText(Html.fromHtml(mAudioStatus?getString(R.string.agora_select_on):getString(R.string.agora_select_off)));
        btnSpeakerStatus.setText(Html.fromHtml(mSpeakerphoneStatus?getString(R.string.agora_select_on):getString(R.string.agora_select_off)));
        // Turning off state saving stops the framework from restoring old text over the values set
        // below from this dialog's own fields.
        etRename.setSaveEnabled(false);
        etCompany.setSaveEnabled(false);
        // The listener is attached before setText below, so the initial text runs through it and
        // sets the submit button's starting state.
        etRename.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean nameValid = isInputTextValid(s);
                if (isConferencePartyCode()) {
                    // case: conference mode, enable button only if both edit texts are available
                    nameValid &= isInputTextValid(etCompany.getText());
                }
                btnSubmit.setEnabled(nameValid);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // This watcher always requires both fields, which only matters in conference mode, because
        // otherwise the field is invisible and never edited.
        etCompany.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean nameValid = isInputTextValid(s);
                nameValid &= isInputTextValid(etRename.getText());
                btnSubmit.setEnabled(nameValid);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Falls back to the login account name only when no nickname is stored. In conference mode
        // the name is set first, so its watcher sees an empty company, and setting the company
        // text afterwards re-evaluates the button.
        etRename.setText(TextUtils.isEmpty(mNickName)?getLoginAccountName():mNickName);
        etRename.requestFocus();
        // The filters are installed after the prefill, so they apply to later edits but do not
        // re-filter the prefilled text.
        etRename.setFilters(getInputFilters());
        if (isConferencePartyCode()) {
            etCompany.setText(mCompany);
            etCompany.setFilters(getInputFilters());
            etCompany.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the field's space in the layout.
            etCompany.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the dialog window exists, so the keyboard is shown as soon as the dialog
        // opens.
        changeSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back and outside taps cannot close the dialog, so only the cancel icon or a successful
        // submit dismisses it.
        getDialog().setCancelable( false );
        getDialog().setCanceledOnTouchOutside(false);
        // A transparent window background lets the inflated layout supply the dialog's visible
        // shape.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Cancel hides the keyboard and closes without writing prefs. Toggle flips made before
        // cancel stay in the fields until the next getParamsFromPref.
        if (id == R.id.iv_cancel_rename) {
            changeSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dismiss();
        } else if (id == R.id.btn_video_status) {
            // Each toggle only flips the in-memory flag and relabels its button. Nothing is sent
            // until submit.
            mVideoStatus =! mVideoStatus;
            btnVideoStatus.setText(Html.fromHtml(mVideoStatus?getString(R.string.agora_select_on):getString(R.string.agora_select_off)));

        } else if (id == R.id.btn_audio_status) {
            mAudioStatus =! mAudioStatus;
            btnAudioStatus.setText(Html.fromHtml(mAudioStatus?getString(R.string.agora_select_on):getString(R.string.agora_select_off)));
        } else if (id == R.id.btn_speaker_status) {
            mSpeakerphoneStatus =! mSpeakerphoneStatus;
            btnSpeakerStatus.setText(Html.fromHtml(mSpeakerphoneStatus?getString(R.string.agora_select_on):getString(R.string.agora_select_off)));
        } else if (id == R.id.btn_submit_name) {
            // With the name locked in rename mode, a centered toast is shown and the dialog stays
            // open with nothing saved.
            if (mShowType == 1 && AGApi.getInstance().isLockName()) {
                Toast toast = Toast.makeText(getActivity(),getString(R.string.agora_lock_nickname),Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
            } else {
                changeSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                dismiss();
                // Text is trimmed before storing, so "  Sam " is saved as "Sam". Outside
                // conference mode mCompany keeps its earlier value and is still written to prefs.
                mNickName = etRename.getText().toString().trim();
                if (isConferencePartyCode()) {
                    mCompany = etCompany.getText().toString().trim();
                }
                if (mShowType == 0) {
                    // The join check receives the stored url, code and callback. The nickname
                    // reaches later steps only through the fields and prefs.
                    AGJoinParty.doCheckPartylineEnv(getActivity(),mPartyUrl,mPartyCode,mAGJoinPartyCallback);
                } else {
                    sendMessageToSaveNickName();
                    // The server update is sent first, then local listeners are notified through
                    // the event bus.
                    postMessageToNotifyParamsChanged();
                }
                // Runs after both branches, so prefs always reflect the last accepted submit.
                saveParamsToPref();
            }
        }
    }

    public AGJoinPartyCallback getJoinPartyCallback() {
        return mAGJoinPartyCallback;
    }

    public void setJoinPartyCallback(AGJoinPartyCallback mAGJoinPartyCallback) {
        this.mAGJoinPartyCallback = mAGJoinPartyCallback;
    }

    public String getmPartyUrl() {
        return mPartyUrl;
    }

    public void setmPartyUrl(String mPartyUrl) {
        this.mPartyUrl = mPartyUrl;
    }

    public String getmPartyCode() {
        return mPartyCode;
    }

    public void setmPartyCode(String mPartyCode) {
        // The code is replaced only when none is held or a move-party is in progress. For example,
        // with "123456789" held and no move-party, setmPartyCode("987654321") is ignored until
        // resetParams clears the field.
        if (TextUtils.isEmpty(this.mPartyCode) || AGApi.getInstance().isMoveParty()) {
            this.mPartyCode = mPartyCode;
        }
    }

    public void resetParams() {
        // Mirrors the setter's rule: during a move-party the held code survives a reset.
        if (!AGApi.getInstance().isMoveParty()) {
            mPartyCode = null;
        }
    }

    public int getmShowType() {
        return mShowType;
    }

    public void setmShowType(int mShowType) {
        this.mShowType = mShowType;
    }

    public String getmNickName() {
        return mNickName;
    }

    public void setmNickName(String mNickName) {
        this.mNickName = mNickName;
    }

    public String getmCompany() {
        return mCompany;
    }

    public boolean isConferencePartyCode() {
        // "123456789" (9 chars) gives conference mode. An 8-char code or a null code does not.
        return !TextUtils.isEmpty(mPartyCode) && mPartyCode.length()==CONFERENCE_PARTY_CODE_LEN;
    }

    public boolean ismVideoStatus() {
        return mVideoStatus;
    }

    public void setmVideoStatus(boolean mVideoStatus) {
        this.mVideoStatus = mVideoStatus;
    }

    public boolean ismAudioStatus() {
        return mAudioStatus;
    }

    public void setmAudioStatus(boolean mAudioStatus) {
        this.mAudioStatus = mAudioStatus;
    }

    public boolean isDailogShowing() {
        // Returns false before the dialog is created, when getDialog() is null.
        return getDialog() != null && getDialog().isShowing();
    }

    /**
     * With no saved entry the name and company are null and all three toggles default to on. This
     * must run before the view is created for the values to reach the widgets.
     */
    public void getParamsFromPref() {
        SpUtil prefs = SpUtil.getInstance("PARTYLINE_PREF",0);
        mNickName = prefs.getString("PARTYLINE_NICKNAME",null);
        mCompany = prefs.getString("PARTYLINE_COMPANY",null);
        mVideoStatus = prefs.getBoolean("PARTYLINE_VIDEO_STATUS",true);
        mAudioStatus = prefs.getBoolean("PARTYLINE_AUDIO_STATUS",true);
        mSpeakerphoneStatus = prefs.getBoolean("PARTYLINE_SPEAKER_STATUS",true);
    }

    /**
     * The speaker flag has no public setter, so the value persisted here comes only from prefs or
     * the toggle.
     */
    public void saveParamsToPref() {
        SpUtil prefs = SpUtil.getInstance("PARTYLINE_PREF",0);
        prefs.putString("PARTYLINE_NICKNAME",mNickName);
        prefs.putString("PARTYLINE_COMPANY",mCompany);
        prefs.putBoolean("PARTYLINE_VIDEO_STATUS",mVideoStatus);
        prefs.putBoolean("PARTYLINE_AUDIO_STATUS",mAudioStatus);
        prefs.putBoolean("PARTYLINE_SPEAKER_STATUS",mSpeakerphoneStatus);
    }

    /**
     * Does nothing when the holder has no bus. The company is not part of the payload, and the
     * message carries -1 as its first argument.
     */
    public void postMessageToNotifyParamsChanged() {
        EventBus eventBus = EventBusHolder.getInstance().getBus();
        if (eventBus != null) {
            HashMap<String,Object> msgData = new HashMap<>();
            msgData.put("PARTYLINE_NICKNAME",mNickName);
            msgData.put("PARTYLINE_VIDEO_STATUS",mVideoStatus);
            msgData.put("PARTYLINE_AUDIO_STATUS",mAudioStatus);
            msgData.put("PARTYLINE_SPEAKER_STATUS",mSpeakerphoneStatus);
            eventBus.post(new AGMessageBean(-1,AGEventBusMsgType.AG_MSG_TYPE_NOTIFY_PARAMS_CHANGED,msgData));
        }
    }

    /**
     * accessDelay is sent as a quoted string. The channel here is always the channel id, with no
     * parent-code fallback unlike the nickname message.
     */
    public void sendMessageToReportNetworkQuality(int accessDelay) {
        String peerId = PeerIds.getPeerId();
        String sendBody = "{\"Content\":{\"action\":\"notify\",\"peerId\":\""+peerId
                +"\",\"timestamp\":\""+System.currentTimeMillis()+"\",\"channel\":"+AGApi.getInstance().getChannelId()
                +",\"msg\":{\"notifyAnywhere\":false,\"key\":\"networkQuality\",\"accessDelay\":\""+accessDelay+"\""
                +",\"rtilCode\":"+AGApi.getInstance().getLocalUid()+"}},\"DataType\":192}";
        LogUtil.logDebugWithTag("partyline","sendMessageToReportNetworkQuality: body = "+sendBody);
        TVUEngine.getInstance().native_write_msg_pipe(SERVER_PEER_ID,MSG_PIPE_TYPE,sendBody);
    }

    /**
     * Sends a notify message keyed "micCamera" with the local uid. No camera state is included.
     */
    public void sendMessageToDenyOpenCamera() {
        String peerId = PeerIds.getPeerId();
        String sendBody = "{\"Content\":{\"action\":\"notify\",\"peerId\":\""+peerId
                +"\",\"timestamp\":\""+System.currentTimeMillis()+"\",\"channel\":"+AGApi.getInstance().getChannelId()
                +",\"msg\":{\"notifyAnywhere\":false,\"key\":\"micCamera\",\"rtilCode\":"+AGApi.getInstance().getLocalUid()+"}}"
                +",\"DataType\":192}";
        LogUtil.logDebugWithTag("partyline","sendMessageToDenyOpenCamera: body = "+sendBody);
        TVUEngine.getInstance().native_write_msg_pipe(SERVER_PEER_ID,MSG_PIPE_TYPE,sendBody);
    }

    /**
     * This and the following senders differ only in action name and DataType. Each one reads the
     * peer id, channel id and local uid at call time.
     */
    public void sendMessageToSetParticipantTalkBack() {
        String sendBody = "{\"Content\":{\"action\":\"setParticipantTalkBack\",\"peerId\":\""+PeerIds.getPeerId()+"\"" +
                ",\"timestamp\":\""+System.currentTimeMillis()+"\",\"channel\":"+AGApi.getInstance().getChannelId()+
                ",\"rtilCode\":"+AGApi.getInstance().getLocalUid()+"},\"DataType\":182}";
        LogUtil.logDebugWithTag("partyline","sendMessageToSetParticipantTalkBack: body = "+sendBody);
        TVUEngine.getInstance().native_write_msg_pipe(SERVER_PEER_ID,MSG_PIPE_TYPE,sendBody);
    }

    public void sendMessageToCancelParticipantTalkBack() {
        String sendBody = "{\"Content\":{\"action\":\"cancelParticipantTalkBack\",\"peerId\":\""+PeerIds.getPeerId()+"\"" +
                ",\"timestamp\":\""+System.currentTimeMillis()+"\",\"channel\":"+AGApi.getInstance().getChannelId()+
                ",\"rtilCode\":"+AGApi.getInstance().getLocalUid()+"},\"DataType\":183}";
        LogUtil.logDebugWithTag("partyline","sendMessageToCancelParticipantTalkBack: body = "+sendBody);
        TVUEngine.getInstance().native_write_msg_pipe(SERVER_PEER_ID,MSG_PIPE_TYPE,sendBody);
    }

    public void sendMessageToAddMixAudio() {
        String sendBody = "{\"Content\":{\"action\":\"addAudioMix\",\"peerId\":\""+PeerIds.getPeerId()+"\"" +
                ",\"timestamp\":\""+System.currentTimeMillis()+"\",\"channel\":"+AGApi.getInstance().getChannelId()+
                ",\"rtilCode\":"+AGApi.getInstance().getLocalUid()+"},\"DataType\":175}";
        LogUtil.logDebugWithTag("partyline","sendMessageToAddMixAudio: body = "+sendBody);
        TVUEngine.getInstance().native_write_msg_pipe(SERVER_PEER_ID,MSG_PIPE_TYPE,sendBody);
    }

    public void sendMessageToRemoveMixAudio() {
        String sendBody = "{\"Content\":{\"action\":\"removeAudioMix\",\"peerId\":\""+PeerIds.getPeerId()+"\"" +
                ",\"timestamp\":\""+System.currentTimeMillis()+"\",\"channel\":"+AGApi.getInstance().getChannelId()+
                ",\"rtilCode\":"+AGApi.getInstance().getLocalUid()+"},\"DataType\":176}";
        LogUtil.logDebugWithTag("partyline","sendMessageToRemoveMixAudio: body = "+sendBody);
        TVUEngine.getInstance().native_write_msg_pipe(SERVER_PEER_ID,MSG_PIPE_TYPE,sendBody);
    }

    /**
     * The name is escaped with JSONObject.quote. Because String.valueOf turns a null nickname into
     * "null", a missing name is sent as the text "null".
     */
    public void sendMessageToRaiseHand() {
        String sendBody = "{\"Content\":{\"action\":\"raiseHand\",\"peerId\":\""+PeerIds.getPeerId()+"\"" +
                ",\"timestamp\":\""+System.currentTimeMillis()+"\",\"channel\":"+AGApi.getInstance().getChannelId()+
                ",\"rtilCode\":"+AGApi.getInstance().getLocalUid()+",\"name\":"+JSONObject.quote(String.valueOf(mNickName))+"},\"DataType\":150}";
        LogUtil.logDebugWithTag("partyline","sendMessageToRaiseHand: body = "+sendBody);
        TVUEngine.getInstance().native_write_msg_pipe(SERVER_PEER_ID,MSG_PIPE_TYPE,sendBody);
    }

    public void sendMessageToCancelRaiseHand() {
        String sendBody = "{\"Content\":{\"action\":\"denyRaiseHand\",\"peerId\":\""+PeerIds.getPeerId()+"\"" +
                ",\"timestamp\":\""+System.currentTimeMillis()+"\",\"channel\":"+AGApi.getInstance().getChannelId()+
                ",\"rtilCode\":"+AGApi.getInstance().getLocalUid()+"},\"DataType\":149}";
        LogUtil.logDebugWithTag("partyline","sendMessageToCancelRaiseHand: body = "+sendBody);
        TVUEngine.getInstance().native_write_msg_pipe(SERVER_PEER_ID,MSG_PIPE_TYPE,sendBody);
    }

    public void sendMessageToReportStatus(boolean camera,boolean mic,int meetingAction) {
        // Nothing is sent while no channel id is set. meetingAction goes out as a quoted string,
        // while camera and mic are raw booleans.
        if (TextUtils.isEmpty(AGApi.getInstance().getChannelId())) return;
        String sendBody = "{\"Content\":{\"action\":\"reportStatus\",\"peerId\":\""+PeerIds.getPeerId()+"\"" +
                ",\"timestamp\":\""+System.currentTimeMillis()+ "\",\"channel\":"+AGApi.getInstance().getChannelId()+
                ",\"rtilCode\":"+AGApi.getInstance().getLocalUid()+",\"camera\":"+camera+",\"mic\":"+mic+
                ",\"meetingAction\":\"" + meetingAction + "\"},\"DataType\":203}";
        LogUtil.logDebugWithTag("partyline", "sendMessageToReportStatus: body = " + sendBody);
        TVUEngine.getInstance().native_write_msg_pipe(SERVER_PEER_ID, MSG_PIPE_TYPE, sendBody);
    }

    /**
     * Returns null for no tags. Each tag becomes a bean with notify true, and the value is taken
     * from mNickName for "nickName", from mCompany for "organization", and left unset for any
     * other tag. The list is serialized with Gson and re-parsed into a JSONArray. Under Gson's
     * default, a null value drops the "value" key. A parse failure is logged and yields null,
     * which string concatenation writes as "null".
     */
    public JSONArray createBehaviors(String... tags) {
        if (tags == null || tags.length == 0) return null;
        List<BehaviorBean> behaviorList = new ArrayList<>();
        BehaviorBean behaviorBean;
        for (String tag : tags) {
            behaviorBean = new BehaviorBean();
            behaviorBean.setKey(tag);
            behaviorBean.setNotify(true);
            if ("nickName".equals(tag)) {
                behaviorBean.setValue(mNickName);
            } else if ("organization".equals(tag)) {
                behaviorBean.setValue(mCompany);
            }
            behaviorList.add(behaviorBean);
        }
        String content = new Gson().toJson(behaviorList);
        JSONArray behaviors = null;
        try {
            behaviors = new JSONArray(content);
        } catch (JSONException e) {
            LogUtil.logError("partyline","createBehaviors: exception = "+e.getMessage());
        }
        return behaviors;
    }
}
