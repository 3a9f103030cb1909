package com.gardario.android.anywhere.agora.chat.models;

import java.util.Arrays;
import java.util.List;

/**
 * Role ints run from 1 to 6; ROLE_TYPE_IGNORE is -1, so it cannot collide with a real role.
 * GROUP_ITEMS comes from Arrays.asList and has a fixed size, so add or remove throws
 * UnsupportedOperationException.
 */
public final class RtmConstants {
    //tag
    public static final String TAG = "RtmChat";
    //传入会议code的Key值
    public static final String KEY_RTM_CHAT_PARTY_CODE = "rtm_chat_party_code";

    //聊天类型
    //private chat 私人聊天
    public static final int CHAT_TYPE_PRIVATE = 1;
    //group chat 群组聊天
    public static final int CHAT_TYPE_GROUP = 2;

    //角色类型
    //ignore 不关注此角色
    public static final int ROLE_TYPE_IGNORE = -1;
    //host 主持人
    public static final int ROLE_TYPE_HOST = 1;
    //participant 参会者
    public static final int ROLE_TYPE_PARTICIPANT = 2;
    //questioner 提问者
    public static final int ROLE_TYPE_QUESTIONER = 3;
    //speaker 共享摄像头
    public static final int ROLE_TYPE_SPEAKER = 4;
    //question speaker 提问摄像头
    public static final int ROLE_TYPE_QUESTION_SPEAKER = 5;
    //share screen 共享屏幕
    public static final int ROLE_TYPE_SHARE_SCREEN = 6;

    //构建聊天列表所需字段
    //群聊列表名字
    public static final String PUBLIC_CHAT_ROOM = "Group Chat";
    //角色
    public static final String CHAT_ROLE_HOST = "Host";
    public static final String CHAT_ROLE_SPEAKER = "Speaker";
    public static final String CHAT_ROLE_INTERVIEWER = "Interviewer";
    //群聊列表Group条目的title
    public static final List<String> GROUP_ITEMS = Arrays.asList("Public Chat Room", "Personal Chat Room");
}
