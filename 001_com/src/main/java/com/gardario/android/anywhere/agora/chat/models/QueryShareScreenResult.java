package com.gardario.android.anywhere.agora.chat.models;

/**
 * Member found by queryByRtilCode; a share-screen member's accountId looks like "abc_sharescreen".
 */
public class QueryShareScreenResult {
    private String accountId;

    public String getAccountId() {
        return accountId;
    }
}
