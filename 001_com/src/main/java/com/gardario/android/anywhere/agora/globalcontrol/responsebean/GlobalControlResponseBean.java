package com.gardario.android.anywhere.agora.globalcontrol.responsebean;

import com.gardario.android.anywhere.agora.chat.models.HttpResponse;

/**
 * Reply of generateToken: the token to join the party with.
 */
public class GlobalControlResponseBean extends HttpResponse<GlobalControlResponseBean.Result> {

    public static class Result {
        private String tokenCode;

        public String getTokenCode() {
            return tokenCode;
        }
    }
}
