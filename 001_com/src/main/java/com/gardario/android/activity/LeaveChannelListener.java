/*
 * Reacts to events from the party-line video container by changing views and flags on the preview
 * activity directly. A mark click opens a reusable bottom dialog that shows the current party
 * code. Switching to the main window brings the camera surface back while scan and the side panel
 * stay locked. Leaving the channel restores the layout and may clear the saved party settings.
 */
package com.gardario.android.activity;

import android.view.ViewGroup;

import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.agora.AGVideoViewContainer;
import com.gardario.android.anywhere.agora.PartyLineCreateBottomDialog;
import com.gardario.android.sdk.TVUAnywhereSDK;

class LeaveChannelListener implements AGVideoViewContainer.OnLeaveChannelListener {
    final TvuPreviewActivity activity;

    LeaveChannelListener(TvuPreviewActivity tvuPreviewActivity) {
        this.activity = tvuPreviewActivity;
    }

    public void onMarkClick() {
        if (this.activity.createPartylineDialog == null) {
            this.activity.createPartylineDialog = new PartyLineCreateBottomDialog(this.activity);
        }
        this.activity.createPartylineDialog.setText(AGApi.getInstance().getLinkPartyCode());
        this.activity.createPartylineDialog.setOnTouchCreateDialogListener(new PartyLineActionListener(this));
        this.activity.createPartylineDialog.show();
    }

    /**
     * 4 is View.INVISIBLE, so the container keeps its place in the layout for a later switch back.
     */
    public void onSwitchToMainWindow() {
        this.activity.partylineContainer.setVisibility(4);
        this.activity.surfaceView.setVisibility(0);
        this.activity.switchToPartylineView.setVisibility(0);
        this.activity.topPanel.setScanEnabled(false);
        this.activity.setPanelState(this.activity.sidePanel, false);
    }

    public void onLeave(int requestCode) {
        // In party-line-only mode the container stays attached; otherwise it is removed from the
        // main layout and the switch button hidden, 8 being View.GONE.
        if (!TVUAnywhereSDK.getInstance().tvuGetPartylineOnlyMode()) {
            this.activity.switchToPartylineView.setVisibility(8);
            ((ViewGroup) this.activity.mainLayout).removeView(this.activity.partylineContainer);
            this.activity.surfaceView.setVisibility(0);
        }
        // Scan and the side panel unlock only when neither live nor a party-line join is still
        // active.
        if (!(this.activity.liveActive || this.activity.partylineJoined)) {
            this.activity.topPanel.setScanEnabled(true);
            this.activity.setPanelState(this.activity.sidePanel, true);
        }
        this.activity.rightPanel.resetPopup();
        // Saved party URL, code and env are kept during a party move and cleared on any other
        // leave.
        if (!AGApi.getInstance().isMoveParty()) {
            this.activity.appPrefs.edit().putString("AGORA_PARTY_URL", null).putString("AGORA_PARTY_CODE", null).putString("AGORA_PARTY_ENV", null).apply();
        }
    }

    public void onRefreshAudioIcon() {
        if (this.activity.partylineContainer != null) {
            this.activity.partylineContainer.doPLMuteOperate();
        }
    }

    public void onPushStreamClick() {
    }

    public void onHostDelete() {
    }

    public void onHostEndParty(String partyID, boolean partyHostEnd) {
    }

    public void onControlScreenShare() {
    }
}
