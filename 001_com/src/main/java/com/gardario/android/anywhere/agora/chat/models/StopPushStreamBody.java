package com.gardario.android.anywhere.agora.chat.models;

/**
 * Body of stopPushStream: the party whose push stream ends.
 */
public class StopPushStreamBody {
    private final String partyCode;

    public StopPushStreamBody(String partyCode) {
        this.partyCode = partyCode;
    }
}
