/*
 * Holds shared chat constants: chat and role type codes, role and group labels, and a key for
 * storing the party code. This class is separate from io.agora.rtm.RtmConstants, which
 * RtmEventHandler imports for SDK enums.
 */
package com.gardario.android.anywhere.agora.chat.models;

import java.util.Arrays;
import java.util.List;

public final class RtmConstants {
    public static final String TAG = "RtmChat";

    /**
     * The two chat type codes, private and group, must stay distinct.
     */
    public static final int CHAT_TYPE_PRIVATE = 1;
    public static final int CHAT_TYPE_GROUP = 2;

    // 角色
    public static final int ROLE_TYPE_IGNORE = -1;
    public static final int ROLE_TYPE_HOST = 1;
    public static final int ROLE_TYPE_PARTICIPANT = 2;
    public static final int ROLE_TYPE_QUESTIONER = 3;
    public static final int ROLE_TYPE_SPEAKER = 4;
    public static final int ROLE_TYPE_QUESTION_SPEAKER = 5;
    public static final int ROLE_TYPE_SHARE_SCREEN = 6;

    /**
     * Display and role strings compared as plain text, so case matters.
     */
    public static final String CHAT_ROLE_HOST = "Host";
    public static final String CHAT_ROLE_SPEAKER = "Speaker";
    public static final String CHAT_ROLE_INTERVIEWER = "Interviewer";

    // 聊天分组
    public static final String PUBLIC_CHAT_ROOM = "Group Chat";

    public static final String GROUP_ITEM_PUBLIC_CHAT_ROOM = "Public Chat Room";
    public static final String GROUP_ITEM_PRIVATE_CHAT_ROOM = "Personal Chat Room";
    /**
     * Arrays.asList returns a fixed-size list, so add or remove throws
     * UnsupportedOperationException, but set still replaces items. The order is public first, then
     * personal.
     */
    public static final List<String> GROUP_ITEMS = Arrays.asList(GROUP_ITEM_PUBLIC_CHAT_ROOM, GROUP_ITEM_PRIVATE_CHAT_ROOM);

    /**
     * Key under which the party code is stored or passed.
     */
    public static final String KEY_RTM_CHAT_PARTY_CODE = "rtm_chat_party_code";
}
