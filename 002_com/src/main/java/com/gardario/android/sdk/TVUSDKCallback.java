package com.gardario.android.sdk;

import com.gardario.android.sdk.model.TVULiveState;

public interface TVUSDKCallback {
    /**
     * called when the TVU SDK receives a message
     * @param jsonString message content
     * @param mode mode
     * @param pipeID pipe id
     */
    void onMsgReceived(String jsonString, int mode, int pipeID);

    /**
     * called when live is started
     * @param liveState current live state
     */
    void onStartLive(TVULiveState liveState);

    /**
     * called when live is stopped
     * @param live_state current live state
     */
    void onStopLive(TVULiveState live_state);
}
