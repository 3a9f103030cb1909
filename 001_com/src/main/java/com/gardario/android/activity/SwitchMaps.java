/*
 * Holds four lookup tables that turn an enum constant's ordinal into a small case number, one
 * table each for menu messages, permission denials, party-line event bus messages and live states.
 * A caller can index a table with ordinal() and branch on the stored int, so the numbers depend
 * only on the assignments here and not on the order of the enum. Each table is sized to its enum's
 * values().length and filled once in the static initializer the first time the class is used. Any
 * constant not assigned here maps to 0.
 */
package com.gardario.android.activity;

import com.gardario.android.anywhere.agora.AGEventBusMsgType;
import com.gardario.android.sdk.model.TVULiveState;

import app.system.PermissionState;
import controlpanel.MessageType;

class SwitchMaps {
    /**
     * TVULiveState ordinals: SUCCESS gives 1, BUSY gives 2, every other state gives 0.
     */
    static final int[] liveState;
    /**
     * AGEventBusMsgType ordinals map to 1 through 32 in the order assigned below; unlisted types
     * read 0.
     */
    static final int[] agEventBusMsgType;
    /**
     * Camera denial gives 1, record-audio denial gives 2.
     */
    static final int[] permissionMsgType;
    /**
     * Show and hide menu give 1 and 2; zoom, exposure and mic adjustment give 3, 4 and 5.
     */
    static final int[] menuMessageType;

    static {
        // Java completes this initializer before any field of the class can be read, so a caller
        // always sees the tables filled.
        menuMessageType = new int[MessageType.values().length];
        // Each assignment sits in its own try, so a NoSuchFieldError, raised when a named constant
        // is absent from the enum at run time, skips only that entry and leaves its slot at 0
        // instead of failing class initialization.
        try {
            // For example, if MESSAGE_TYPE_SHOW_MENU has ordinal 2, then menuMessageType[2]
            // becomes 1.
            menuMessageType[MessageType.MESSAGE_TYPE_SHOW_MENU.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            menuMessageType[MessageType.MESSAGE_TYPE_HIDE_MENU.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            menuMessageType[MessageType.MESSAGE_TYPE_ADJUST_ZOOM.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            menuMessageType[MessageType.MESSAGE_TYPE_ADJUST_EXPOSURE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            menuMessageType[MessageType.MESSAGE_TYPE_ADJUST_MIC.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        // Sized from PermissionMsgType so every ordinal is a valid index, though only two denial
        // types get a case number.
        permissionMsgType = new int[PermissionState.PermissionMsgType.values().length];
        try {
            permissionMsgType[PermissionState.PermissionMsgType.MSG_TYPE_DENY_CAMERA_PERMISSION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            permissionMsgType[PermissionState.PermissionMsgType.MSG_TYPE_DENY_RECORD_AUDIO_PERMISSION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        // 32 case numbers are given, from USER_JOINED at 1 to START_SCAN_CODE at 32; they follow
        // this listing, not the enum's own order.
        agEventBusMsgType = new int[AGEventBusMsgType.values().length];
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_USER_JOINED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_USER_LEFT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_JOIN_SUCCESS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_JOIN_ERROR.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_HIDE_MOVE_PARTY_TIP.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_REMOTE_VIDEO_MUTED.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_REMOTE_VIDEO_UNMUTED.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_REMOTE_AUDIO_MUTED.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_REMOTE_AUDIO_UNMUTED.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_LOCAL_AUDIO_CHANGED.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_REMOTE_AUDIO_CHANGED.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_NOTIFY_PARAMS_CHANGED.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_QUERY_NICKNAME.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_QUERY_SHARESCREEN.ordinal()] = 14;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_QUERY_FLIP_VIDEO.ordinal()] = 15;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_PARTY_IS_ONGOING.ordinal()] = 16;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_CLIENT_ROLE_CHANGED.ordinal()] = 17;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_LEAVE_CHANNEL.ordinal()] = 18;
        } catch (NoSuchFieldError e) {
        }
        // The sub-channel events take 19 through 24, apart from their main-channel counterparts
        // such as USER_JOINED at 1.
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_SUB_CHANNEL_USER_JOINED.ordinal()] = 19;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_SUB_CHANNEL_USER_LEFT.ordinal()] = 20;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_SUB_CHANNEL_REMOTE_AUDIO_STARTING.ordinal()] = 21;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_SUB_CHANNEL_CLIENT_ROLE_CHANGED.ordinal()] = 22;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_SUB_CHANNEL_REMOTE_AUDIO_MUTED_STATE.ordinal()] = 23;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_SUB_CHANNEL_REMOTE_VIDEO_MUTED_STATE.ordinal()] = 24;
        } catch (NoSuchFieldError e) {
        }
        // Uplink and downlink quality changes take 25 and 26.
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_UPLINK_NETWORK_QUALITY_CHANGED.ordinal()] = 25;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_DOWNLINK_NETWORK_QUALITY_CHANGED.ordinal()] = 26;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_SWITCHING_NATIVE_CAMERA.ordinal()] = 27;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_QUERY_TALKBACK_TYPE.ordinal()] = 28;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_QUERY_TALKTOGROUP_STATUS.ordinal()] = 29;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_QUERY_ONAIR_STATUS.ordinal()] = 30;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_QUERY_PRIVATE_CHAT_LIST.ordinal()] = 31;
        } catch (NoSuchFieldError e) {
        }
        try {
            agEventBusMsgType[AGEventBusMsgType.AG_MSG_TYPE_START_SCAN_CODE.ordinal()] = 32;
        } catch (NoSuchFieldError e) {
        }
        // Only SUCCESS and BUSY get case numbers; any other live state reads 0, a number no entry
        // here uses.
        liveState = new int[TVULiveState.values().length];
        try {
            liveState[TVULiveState.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            liveState[TVULiveState.BUSY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
    }
}
