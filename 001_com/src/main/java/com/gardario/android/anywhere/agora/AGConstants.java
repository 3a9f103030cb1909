/*
 * Holds shared constants and two helpers for the party-line video feature built on the Agora RTC
 * SDK. The constants cover encoder presets chosen by default indexes, preference keys, API path
 * templates, message and role strings, dialog sizes, and numeric codes for network quality,
 * channel modes and subscriptions. Most fields are compile-time constants, but the preset arrays,
 * the link prefix, the join type and the rotation are mutable statics that any code can change for
 * the whole process. reBuildPartylinePathBasedOnEnv fills each path template's %s with an
 * environment suffix. convertShortResolutionToFull maps short resolution names to width-by-height
 * strings.
 */
package com.gardario.android.anywhere.agora;

import android.text.TextUtils;

import io.agora.rtc2.video.VideoEncoderConfiguration;

public class AGConstants {
    /**
     * Log tag passed with every LogUtil call in the layout class.
     */
    public static final String TAG = "partyline";

    /**
     * Encoder resolutions from smallest to largest, picked by index;
     * DEFAULT_VIDEO_ENC_RESOLUTION_IDX 2 selects VD_320x240. The array is public and not final, so
     * its slots can be replaced at runtime.
     */
    public static VideoEncoderConfiguration.VideoDimensions[] VIDEO_DIMENSIONS = {
            VideoEncoderConfiguration.VD_160x120,
            VideoEncoderConfiguration.VD_320x180,
            VideoEncoderConfiguration.VD_320x240,
            VideoEncoderConfiguration.VD_640x360,
            VideoEncoderConfiguration.VD_640x480,
            VideoEncoderConfiguration.VD_1280x720
    };
    /**
     * Frame-rate choices picked by index in the same way; DEFAULT_VIDEO_ENC_FPS_IDX 3 selects
     * FRAME_RATE_FPS_15. This array is also public and not final.
     */
    public static VideoEncoderConfiguration.FRAME_RATE[] VIDEO_FPS = {
            VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_1,
            VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_7,
            VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_10,
            VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
            VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_24,
            VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30
    };

    /**
     * Codes run from 0 (unknown) through 1 (best) to 6 (disconnected), so from 1 upward a larger
     * value means a worse link.
     */
    public static final int PL_NETWORK_QUALITY_UNKNOWN = 0;  // 网络质量未知
    public static final int PL_NETWORK_QUALITY_EXCELLENT = 1; // 网络质量极好
    public static final int PL_NETWORK_QUALITY_GOOD = 2;  // SDK 检测到用户的主观感受与实际网络状况大致相同
    public static final int PL_NETWORK_QUALITY_POOR = 3; // 主观感受略有不适，但不影响正常沟通
    public static final int PL_NETWORK_QUALITY_BAD = 4; // 主观感受有较为明显的不适，视频卡顿，但尚能沟通
    public static final int PL_NETWORK_QUALITY_VBAD = 5; // 语音视频卡顿，无法正常沟通
    public static final int PL_NETWORK_QUALITY_DOWN = 6;  // 网络连接已断开，完全无法沟通。

    /**
     * Both default indexes must stay within the six entries of their arrays, or an index lookup
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final int DEFAULT_VIDEO_ENC_RESOLUTION_IDX = 2; // Default 320 * 240
    public static final int DEFAULT_VIDEO_ENC_FPS_IDX = 3; // Default 15fps

    public static final int MAX_USER_COUNT = 6; // 最多合图的用户个数
    public static final int MIN_AUDIO_VOLUME_INDICATION = 20; // 用户音量大于20则点亮连线图标

    public static final int ZERO_SLOT_PGM_UID = 1000; // slot0的默认uid

    /**
     * Short names accepted by convertShortResolutionToFull; each pairs with one of the
     * width-by-height strings below.
     */
    public static final String VD_RESOLUTION_360P = "360p";
    public static final String VD_RESOLUTION_480P = "480p";
    public static final String VD_RESOLUTION_720P = "720p";
    public static final String VD_RESOLUTION_1080P = "1080p";

    public static final String VD_RESOLUTION_640x360 = "640x360";
    public static final String VD_RESOLUTION_640x480 = "640x480";
    public static final String VD_RESOLUTION_1280x720 = "1280x720";
    public static final String VD_RESOLUTION_1920x1080 = "1920x1080";

    /**
     * Frame rates as plain integers, separate from the SDK FRAME_RATE values in VIDEO_FPS.
     */
    public static final int VD_FRAME_RATE_10 = 10;
    public static final int VD_FRAME_RATE_15 = 15;
    public static final int VD_FRAME_RATE_24 = 24;
    public static final int VD_FRAME_RATE_30 = 30;

    public static final int TYPE_SUBMIT = 0; // 提交nickName、company的类型——未保存，直接提交
    public static final int TYPE_SAVE = 1; // 提交nickName、company的类型——保存入本地

    public static final String KEY_RENAME_PARTYLINE_DIALOG = "RENAME_PARTYLINE_DIALOG";

    public static final String KEY_PARTYLINE_PREF_NAME = "PARTYLINE_PREF";

    public static final String KEY_PARTYLINE_NICKNAME = "PARTYLINE_NICKNAME";
    public static final String KEY_PARTYLINE_COMPANY = "PARTYLINE_COMPANY";
    /**
     * The stored key text differs from the constant name, e.g. KEY_PARTYLINE_VIDEO_ENABLED is
     * "PARTYLINE_VIDEO_STATUS". Renaming the constant leaves saved data readable, but changing the
     * string does not.
     */
    public static final String KEY_PARTYLINE_VIDEO_ENABLED = "PARTYLINE_VIDEO_STATUS";
    public static final String KEY_PARTYLINE_AUDIO_ENABLED = "PARTYLINE_AUDIO_STATUS";
    public static final String KEY_PARTYLINE_SPEAKER_ENABLED = "PARTYLINE_SPEAKER_STATUS";
    public static final String KEY_PARTYLINE_PGM_PREVIEW = "PARTYLINE_PGM_PREVIEW_STATUS";
    public static final String KEY_PARTYLINE_AUDIO_ONLY = "PARTYLINE_AUDIO_ONLY_STATUS";

    /**
     * Each template has one %s right after "partyline", which reBuildPartylinePathBasedOnEnv fills
     * with "" or "-" plus the environment name.
     */
    public static final String KEY_QUERY_KEYS_INTERFACE = "/uniformapi/partyline%s/behavior/noLogin/getList"; //获取动态参数
    public static final String KEY_QUERY_NICKNAME_INTERFACE = "/uniformapi/partyline%s/behavior/noLogin/listForMarkValue";
    /**
     * Ends with a slash, so whatever is appended after formatting becomes the last path segment.
     */
    public static final String KEY_QUERY_SHARESCREEN_INTERFACE = "/uniformapi/partyline%s/member/noLogin/queryByRtilCode/";
    public static final String KEY_JOIN_PARTYLINE_INTERFACE = "/uniformapi/partyline%s/party/noLogin/join";
    /**
     * Has no %s, so String.format in reBuildPartylinePathBasedOnEnv returns it unchanged whatever
     * the environment.
     */
    public static final String KEY_CHECK_PARTYLINE_ENV_INTERFACE = "/uniformapi/partyline/party/noLogin/check";

    /**
     * Has no trailing slash while every path template starts with one, so joining the two gives a
     * single slash.
     */
    public static final String RELEASE_URL_UNIFORM_API = "https://api.company.example";

    public static final String KEY_PARTYLINE_LINK_JOIN_ID = "join_id";

    /**
     * Ends in the KEY_PARTYLINE_LINK_JOIN_ID parameter and "=", so appending a join id gives a
     * full link. It is not final and can be changed at runtime.
     */
    public static String PARTY_LINE_LINK = "https://partyline.company.example/partyline?join_id=";
    public static final String PARTY_LINE_STRING = "partyline.company";
    public static final String PARTY_LINE_COMMENTATOR = "commentator.company";

    public static final String MSG_PIPE_JOIN_MEETING = "joinMeeting"; // 正常主持人加入房间发给pipe 的msg
    public static final String MSG_PIPE_LEAVE_MEETING = "leaveMeeting"; // 正常参会者离开房间发给pipe 的msg
    public static final String MSG_PIPE_MOVE_MEETING = "moveMeeting";
    public static final String MSG_PIPE_REFUSE_MULTIPLE_HOSTS = "refuseMultipleHosts";

    public static final int JOIN_TYPE_CLICK_PARTYLINK = 0;
    public static final int JOIN_TYPE_SCAN_CODE = 1;

    /**
     * Process-wide record of how the user joined; it starts as JOIN_TYPE_CLICK_PARTYLINK.
     */
    public static int sJoinPartyType = JOIN_TYPE_CLICK_PARTYLINK;

    // Partyline角色
    public static final int PL_ROLE_PRIVATE_CHATTER = 1; // 私密聊天员
    public static final int PL_ROLE_REPORTER = 2; // 报道员
    public static final int PL_ROLE_QUESTIONER = 3; // 提问者
    public static final int PL_ROLE_SPEAKER = 4; // 发言人
    /**
     * Value 5 is its own code for the combined role, not a bit mask of roles 3 and 4 (3 | 4 would
     * be 7).
     */
    public static final int PL_ROLE_QUESTIONSPEAKER = 5; // 提问者同时也是发言人

    // Agora client角色分类
    public static final int AG_CLIENT_ROLE_BROADCASTER = 1; // 1代表主播，可以上麦，有基本的麦克风，摄像头写权限
    public static final int AG_CLIENT_ROLE_AUDIENCE = 2; // 2代表观众，只能看别人，只有读权限，不能说话和走动

    // Agora client角色名字
    public static final String PL_ROLE_BROADCASTER = "Participant"; // Agora音视频管理员
    public static final String PL_ROLE_PUBLIC_SPEAKER = "PublicSpeaker"; // 只发言不能看别人

    /**
     * PL_ROLE_BROADCASTER, this constant and OUTPUT_TYPE_PIP all hold "Participant", so string
     * comparison cannot tell them apart.
     */
    public static final String PL_SOURCE_TYPE_BROADCASTER = "Participant"; // sourceType收到的参会者
    public static final String PL_SOURCE_TYPE_PUBLIC_SPEAKER = "PublicSpeaker"; // sourceType收到的PublicSpeaker
    public static final String PL_SOURCE_TYPE_GALLERY = "Gallery"; // 八合一
    public static final String PL_SOURCE_TYPE_SHARE_SCREEN = "ShareScreen"; // 鉴权ID sourceType收到的ShareScreen
    public static final String PL_SOURCE_TYPE_PBP = "Pbp"; // 分屏模式

    // Partyline MainWindow
    public static final int PL_MAIN_WINDOW_POSITION_1 = 1;
    public static final int PL_MAIN_WINDOW_POSITION_2 = 2;

    // Partyline频道模式
    public static final int PL_CHANNEL_MODE_COMMON = 0;
    public static final int PL_CHANNEL_MODE_GALLERY = 1;
    public static final int PL_CHANNEL_MODE_CONFERENCE = 2;
    /**
     * Mode codes are not contiguous (0 to 2, then 12 and 13), so they cannot index an array
     * directly.
     */
    public static final int PL_CHANNEL_MODE_COMMENTATOR = 12;
    public static final int PL_CHANNEL_MODE_KIOSK = 13;

    // Partyline远端音量
    public static final int MUTED_VOLUME = 0;
    public static final int DEFAULT_VOLUME = 100;

    // Partyline 下线原因
    public static final int PL_JOIN_MEETING_ACTION = 1;
    public static final int PL_CONTINUE_MEETING_ACTION = 2;
    public static final int PL_LEAVE_MEETING_ACTION = 3;

    public static final int MAX_SHOW_POSITION_IN_QUESTIONER_QUEUE = 3; // 提问者队列显示的人数

    public static final int PL_SUBSCRIBE_AUDIO_VIDEO = 0; // 默认订阅混音视频
    public static final int PL_ONLY_SUBSCRIBE_AUDIO = 1; // 只订阅混音
    public static final int PL_ONLY_SUBSCRIBE_VIDEO = 2; // 只订阅视频
    public static final int PL_NOT_SUBSCRIBE_AUDIO_VIDEO = 3; // 静画

    public static final int PL_HOST_CONTROL_DIALOG_WIDTH_HEIGHT_DP = 130; // 主持人控制popupWindow的高度
    public static final int PL_HOST_CONTROL_DIALOG_WIDTH_DP = 362; // 主持人控制popupWindow的宽度
    public static final int PL_HOST_CONTROL_DIALOG_HEIGHT_DP = 190; // 其他人控制popupWindow的高度
    public static final int PL_PARTICIPANT_CONTROL_DIALOG_WIDTH_HEIGHT_DP = 120; // 参会者控制popupWindow的宽高

    public static final int MAX_METADATA_SIZE = 1024; // agora metadata能传送的最大消息大小

    public static final int MIN_DELAY_TIME = 200;
    public static final int MAX_DELAY_TIME = 800;

    /**
     * The 400 default lies inside the MIN_DELAY_TIME to MAX_DELAY_TIME range of 200 to 800.
     */
    public static final int DEFAULT_DELAY_TIME = 400;
    public static final int FRAMES_PER_SECOND = 30;

    public static final int PL_CREATE_PARTY_TYPE_ANYWHERE = 16; // Anywhere create party type是16

    /**
     * OUTPUT_TYPE_PBP equals PL_SOURCE_TYPE_PBP. OUTPUT_TYPE_SHARE_SCREEN is "shareScreen" while
     * PL_SOURCE_TYPE_SHARE_SCREEN is "ShareScreen", so a case-sensitive comparison between those
     * two fails.
     */
    public static final String OUTPUT_TYPE_PP = "Producer";
    public static final String OUTPUT_TYPE_VFB = "Receiver";
    public static final String OUTPUT_TYPE_PBP = "Pbp";
    public static final String OUTPUT_TYPE_PIP = "Participant";
    public static final String OUTPUT_TYPE_SHARE_SCREEN = "shareScreen";

    /**
     * Mute state is kept as the strings "1" and "0", not booleans or ints, so compare it with
     * equals.
     */
    public static final String GL_MUTE_ON = "1";
    public static final String GL_MUTE_OFF = "0";

    /**
     * Mutable process-wide rotation value that starts at 0.
     */
    public static int mRotation;

    /**
     * Matching is exact and case-sensitive: "480p", "720p" and "1080p" map to full sizes, while
     * "360p", "720P" and any other text fall through to "640x360". A null argument makes the
     * string switch throw NullPointerException.
     */
    public static String convertShortResolutionToFull(String resolution) {
        switch (resolution) {
            case VD_RESOLUTION_480P:
                return VD_RESOLUTION_640x480;

            case VD_RESOLUTION_720P:
                return VD_RESOLUTION_1280x720;

            case VD_RESOLUTION_1080P:
                return VD_RESOLUTION_1920x1080;
        }

        return VD_RESOLUTION_640x360;
    }

    public static final String OPERATE_TYPE_GROUP = "group";
    public static final String OPERATE_TYPE_ROOM = "room";
    public static final String OPERATE_TYPE_MEMBER = "member";
    public static final String OPERATE_TYPE_ONAIR = "onAir";

    public static final String KEY_MUTE_RTIL_CODES = "muteRtilCodes";
    public static final String KEY_CONTROL_BEHAVIOR_MIC = "mic";
    public static final String KEY_CONTROL_BEHAVIOR_CAMERA = "camera";
    public static final String KEY_CONTROL_BEHAVIOR_NICKNAME = "nickName";

    /**
     * Inserts "" for a null or empty env, or "-" plus env otherwise. For example,
     * KEY_JOIN_PARTYLINE_INTERFACE with env "test" becomes
     * "/uniformapi/partyline-test/party/noLogin/join". String.format ignores extra arguments, so a
     * template without %s comes back unchanged.
     */
    public static String reBuildPartylinePathBasedOnEnv(String fullPathFormat, String env) {
        return String.format(fullPathFormat, TextUtils.isEmpty(env) ? "" : "-" + env);
    }
}
