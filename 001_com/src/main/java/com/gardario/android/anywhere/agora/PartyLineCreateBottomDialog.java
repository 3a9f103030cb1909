/*
 * A bottom sheet used when creating a party line. It shows the invite link with copy and share
 * actions, plus switches for program preview, audio-only and front-camera mirroring. A switch
 * change goes through onCheckedChanged, updates the shared AGApi state (or FrameProcessor and
 * shared preferences for mirroring), and then notifies the listener. Each show() call reloads
 * visibility and switch states from that shared state. setText must supply the id and
 * setOnTouchCreateDialogListener must be called before the user interacts, because copy, share and
 * every switch use mID and the listener without null checks.
 */
package com.gardario.android.anywhere.agora;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.agora.base.BasePartyLineDialog;

import app.util.DensityUtils;
import app.util.FrameProcessor;

public class PartyLineCreateBottomDialog extends BasePartyLineDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private TextView mLinkTextView;
    private ImageView mCopyView;
    private TextView mShareTextView;
    /**
     * Party id used for both the link and the spaced key; null until setText is called.
     */
    private String mID;
    private onTouchCreateDialogListener mOnTouchCreateDialogListener;
    private ImageView mCancelIcon;
    private final Context mContext;
    private TextView mPgmPreviewView;
    private Switch pgmPreviewSwitch;
    private Switch audioOnlySwitch;
    private Switch mirrorFrontCameraSwitch;

    public interface onTouchCreateDialogListener {
        void onCopy(String text);

        void onShare(String text);

        void onClickPgmPreview(boolean isChecked);

        void onClickAudioOnly(boolean isChecked);

        void onClickMirrorFrontCamera(boolean isChecked);

        void onPopupMessage(String message);
    }

    public PartyLineCreateBottomDialog(@NonNull Context context) {
        super(context, R.style.party_line_bottom_dialog);
        this.mContext = context;
    }

    private String createShareString() {
        // Inserts two tabs after each full group of four characters. For example, "ABCD1234XY"
        // becomes "ABCD\t\t1234\t\tXY"; a shorter tail group gets no tabs, and an id whose length
        // is a multiple of 4 ends with tabs.
        String mKey = mID.replaceAll("(.{4})", "$1\t\t");
        // The string resource receives the full link first and the spaced key second, so its
        // placeholders must keep that order.
        return String.format(mContext.getString(R.string.str_copy_text),
                AGConstants.PARTY_LINE_LINK + mID,
                mKey);
    }

    public void setOnTouchCreateDialogListener(onTouchCreateDialogListener onTouchCreateDialogListener) {
        this.mOnTouchCreateDialogListener = onTouchCreateDialogListener;
    }

    public void setText(String id) {
        this.mID = id;
    }

    @Override
    protected void initView() {
        super.initView();
        mCopyView = mView.findViewById(R.id.iv_create_copy);
        mLinkTextView = mView.findViewById(R.id.tv_create_link);
        mShareTextView = mView.findViewById(R.id.tv_create_share_party);
        mCancelIcon = mView.findViewById(R.id.iv_cancel_partyline_dialog);
        mPgmPreviewView = mView.findViewById(R.id.tv_pgm_preview);
        pgmPreviewSwitch = mView.findViewById(R.id.switch_pgm_preview);
        audioOnlySwitch = mView.findViewById(R.id.switch_audio_only);
        mirrorFrontCameraSwitch = mView.findViewById(R.id.switch_mirror_front_camera);
        mCopyView.setOnClickListener(this);
        mShareTextView.setOnClickListener(this);
        mCancelIcon.setOnClickListener(this);
        pgmPreviewSwitch.setOnCheckedChangeListener(this);
        audioOnlySwitch.setOnCheckedChangeListener(this);
        mirrorFrontCameraSwitch.setOnCheckedChangeListener(this);
        // Applies the shared rotation once the views exist, since rotateViews returns early while
        // mView is null.
        rotateViews(AGConstants.mRotation);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.party_line_bottom_create_dialog_layout;
    }

    @Override
    protected int getDesiredDialogHeight() {
        // Adding 360 keeps negative rotations down to -360 non-negative. Rotation 0 or 180 gives
        // screenWidth*3/5 (1080 gives 648). Rotation 90 or 270 gives half of screenHeight (2340
        // gives 1170).
        if ((mRotation + 360) % 180 == 0) {
            return AppConfig.screenWidth * 3 / 5;
        } else {
            return AppConfig.screenHeight >> 1;
        }
    }

    @Override
    public void rotateViews(int rotation) {
        super.rotateViews(rotation);
        if (mView == null || getContext() == null) {
            return;
        }

        Context context = getContext();

        ViewGroup.LayoutParams mLayoutParams = mLinkTextView.getLayoutParams();
        // At 0 or 180 the link wraps its content; at 90 or 270 it gets a fixed width of 300 dp.
        if ((rotation + 360) % 180 == 0) {
            mLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            mLayoutParams.width = DensityUtils.dpToPx(context, 300);
        }
        mLinkTextView.setLayoutParams(mLayoutParams);
        // Whether mirroring is allowed depends on rotation, so the switch state is worked out
        // again on every turn.
        setMirrorFrontCameraSwitchEnabled();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_create_copy: {
                // Copy closes the sheet; share leaves it open.
                mOnTouchCreateDialogListener.onCopy(createShareString());
                dismiss();
                break;
            }
            case R.id.tv_create_share_party: {
                mOnTouchCreateDialogListener.onShare(createShareString());
                break;
            }
            case R.id.iv_cancel_partyline_dialog: {
                dismiss();
                break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switch_pgm_preview:
                // The preview only changes when the switch differs from the AGApi state. The
                // setChecked in show(), which copies the current state, therefore triggers no API
                // call and no listener.
                if (AGApi.getInstance().isPgmPreviewStarted() != isChecked) {
                    AGApi.getInstance().setPgmPreview(isChecked);
                    mOnTouchCreateDialogListener.onClickPgmPreview(isChecked);
                }
                break;
            case R.id.switch_audio_only:
                if (AGApi.getInstance().isAudioOnlyStarted() != isChecked) {
                    // Turning audio-only off is refused while AppConfig.limitAudioOnlyMode is set.
                    // The switch is set back, which re-enters this method but then matches the
                    // state and does nothing, and a message is sent to the listener instead.
                    if (!isChecked && AppConfig.limitAudioOnlyMode) {
                        audioOnlySwitch.setChecked(AGApi.getInstance().isAudioOnlyStarted());
                        mOnTouchCreateDialogListener.onPopupMessage(
                                mContext.getString(R.string.str_party_limit_audio_only_mode));
                        break;
                    }
                    // Clears the auto-start flag before the manual choice is applied.
                    AGApi.getInstance().setAutoStartAudioOnly(false);
                    AGApi.getInstance().setAudioOnly(isChecked);
                    mOnTouchCreateDialogListener.onClickAudioOnly(isChecked);
                }
                break;
            case R.id.switch_mirror_front_camera:
                // This case has no equality check, so any switch change re-applies mirroring and
                // notifies the listener, including a setChecked from show() or changeMirrorStatus.
                doChangeMirror(isChecked);
                mOnTouchCreateDialogListener.onClickMirrorFrontCamera(isChecked);
                break;
        }
    }

    @Override
    public void show() {
        super.show();
        // The preview controls appear only when the party was created from anywhere.
        if (AGApi.getInstance().isCreatePartyFromAnywhere()) {
            mPgmPreviewView.setVisibility(View.VISIBLE);
            pgmPreviewSwitch.setVisibility(View.VISIBLE);
            pgmPreviewSwitch.setChecked(AGApi.getInstance().isPgmPreviewStarted());
        } else {
            mPgmPreviewView.setVisibility(View.GONE);
            pgmPreviewSwitch.setVisibility(View.GONE);
        }
        // Type 0 shows the link, copy and share controls; any other value hides all three.
        if (AGConstants.sJoinPartyType == 0) {
            mLinkTextView.setText(AGConstants.PARTY_LINE_LINK + mID);
            mLinkTextView.setVisibility(View.VISIBLE);
            mCopyView.setVisibility(View.VISIBLE);
            mShareTextView.setVisibility(View.VISIBLE);
        } else {
            mLinkTextView.setVisibility(View.GONE);
            mCopyView.setVisibility(View.GONE);
            mShareTextView.setVisibility(View.GONE);
        }
        audioOnlySwitch.setChecked(AGApi.getInstance().isAudioOnlyStarted());
        mirrorFrontCameraSwitch.setChecked(FrameProcessor.isMirrored());
        setMirrorFrontCameraSwitchEnabled();
    }

    public void changeMirrorStatus() {
        // Flips the stored preference value rather than FrameProcessor's flag; the default is
        // false, so the first call with no stored value turns mirroring on.
        boolean newMirror = !PreferenceManager.getDefaultSharedPreferences(
                mContext).getBoolean(
                mContext.getString(R.string.str_key_mirror_front_camera), false);
        doChangeMirror(newMirror);
        // The switch is only updated while the sheet is showing; otherwise the next show() picks
        // up the new value from FrameProcessor.
        if (isShowing()) {
            mirrorFrontCameraSwitch.setChecked(newMirror);
        }
    }

    /**
     * Keeps three things in step: the FrameProcessor flag, the saved preference and the engine's
     * render mode.
     */
    private void doChangeMirror(boolean mirror) {
        FrameProcessor.setMirrored(mirror);
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(
                mContext.getString(R.string.str_key_mirror_front_camera), mirror).apply();
        AGApi.getInstance().setRenderMode();
    }

    private void setMirrorFrontCameraSwitchEnabled() {
        // The switch is disabled only when all three conditions hold: a Pp party line is joined,
        // Pp is in vertical mode, and the rotation is 90 or 270. It then shows at 70% opacity.
        boolean isDisabled = AGApi.getInstance().isJoinPpPartyline() &&
                AGApi.getInstance().isPpInVerticalMode() &&
                (mRotation + 360) % 180 != 0;
        mirrorFrontCameraSwitch.setEnabled(!isDisabled);
        mirrorFrontCameraSwitch.setAlpha(isDisabled ? 0.7f : 1.0f);
    }
}
