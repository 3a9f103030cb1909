/*
 * Handles the buttons of the party-line create dialog that LeaveChannelListener opens. It reaches
 * the activity through that listener to copy or share the party code and to toggle program
 * preview, audio-only and front-camera mirroring in the party-line container.
 */
package com.gardario.android.activity;

import android.text.TextUtils;
import android.widget.Toast;

import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.agora.PartyLineCreateBottomDialog;

import app.util.ShareHelper;

class PartyLineActionListener implements PartyLineCreateBottomDialog.onTouchCreateDialogListener {
    final LeaveChannelListener listener;

    PartyLineActionListener(LeaveChannelListener leaveChannelListener) {
        this.listener = leaveChannelListener;
    }

    public void onCopy(String content) {
        // Null or empty content is ignored, so nothing reaches the clipboard and no toast appears.
        if (!TextUtils.isEmpty(content)) {
            AppConfig.copyToClipboard(content, this.listener.activity);
            // 0 is Toast.LENGTH_SHORT.
            Toast.makeText(this.listener.activity, this.listener.activity.getString(R.string.str_copy_tips), 0).show();
        }
    }

    public void onShare(String content) {
        ShareHelper.share(this.listener.activity, content, "PartyLine");
    }

    public void onClickPgmPreview(boolean isChecked) {
        this.listener.activity.partylineContainer.showPgmPreview(isChecked);
    }

    public void onClickAudioOnly(boolean isChecked) {
        this.listener.activity.partylineContainer.startAudioOnly(isChecked);
    }

    public void onClickMirrorFrontCamera(boolean isChecked) {
        // Mirroring is applied only after a successful join and when the flip request exists; the
        // isChecked flag is not passed on.
        if (AGApi.getInstance().isJoinSuccess()) {
            if (this.listener.activity.flipVideoRequest != null) {
                this.listener.activity.flipVideoRequest.mirrorCheckDegree();
            }
        }
    }

    public void onPopupMessage(String message) {
        // The message argument is not shown; the fixed audio-only limit string is used instead.
        this.listener.activity.popMessageView.showMessageRes(R.string.str_party_limit_audio_only_mode);
    }
}
