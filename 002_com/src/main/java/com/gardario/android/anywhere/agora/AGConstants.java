/*
 * Shared constants for the video-call feature. They cover encoder size and frame-rate tables with
 * default indices into them, and integer codes for network quality, roles, channel modes,
 * subscription modes and meeting actions. They also hold preference keys, API path templates and
 * dialog sizes. The one method fills the "%s" slot of a path template with a server suffix.
 */
package com.gardario.android.anywhere.agora;

import android.text.TextUtils;

import io.agora.rtc.video.VideoEncoderConfiguration;

public class AGConstants {
    public static final String TAG = "partyline";

    /**
     * Order matters: DEFAULT_VIDEO_ENC_RESOLUTION_IDX is a position in this array, so inserting or
     * reordering entries changes which size is the default.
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
     * Indexed by DEFAULT_VIDEO_ENC_FPS_IDX, so the same ordering rule applies as for
     * VIDEO_DIMENSIONS.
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
     * Codes 0 through 6, with 0 meaning unknown and higher values meaning worse quality up to
     * down.
     */
    public static final int PL_NETWORK_QUALITY_UNKNOWN = 0x0;
    public static final int PL_NETWORK_QUALITY_EXCELLENT = 0x1;
    public static final int PL_NETWORK_QUALITY_GOOD = 0x2;
    public static final int PL_NETWORK_QUALITY_POOR = 0x3;
    public static final int PL_NETWORK_QUALITY_BAD= 0x4;
    public static final int PL_NETWORK_QUALITY_VBAD = 0x5;
    public static final int PL_NETWORK_QUALITY_DOWN = 0x6;

    /**
     * Index 2 of VIDEO_DIMENSIONS is VD_320x240 and index 3 of VIDEO_FPS is FRAME_RATE_FPS_15,
     * matching the inline notes only while both arrays keep their current order.
     */
    public static final int DEFAULT_VIDEO_ENC_RESOLUTION_IDX = 2;//default: 320x240
    public static final int DEFAULT_VIDEO_ENC_FPS_IDX = 3; //default 15 fps

    public static final int MAX_USER_COUNT = 6;

    public static final int MIN_AUDIO_VOLUME_INDICATION = 20;

    public static final int ZERO_SLOT_PGM_UID = 1000;

    public static final String VD_RESOLUTION_360P = "360p";
    public static final String VD_RESOLUTION_480P = "480p";
    public static final String VD_RESOLUTION_720P = "720p";
    public static final String VD_RESOLUTION_1080P = "1080p";

    public static final int TYPE_SUBMIT = 0x00;
    public static final int TYPE_SAVE = 0x01;

    public static final String KEY_RENAME_PARTYLINE_DIALOG = "RENAME_PARTYLINE_DIALOG";

    public static final String KEY_PARTYLINE_PREF_NAME = "PARTYLINE_PREF";
    public static final String KEY_PARTYLINE_NICKNAME = "PARTYLINE_NICKNAME";
    public static final String KEY_PARTYLINE_COMPANY = "PARTYLINE_COMPANY";
    public static final String KEY_PARTYLINE_VIDEO_ENABLED = "PARTYLINE_VIDEO_STATUS";
    public static final String KEY_PARTYLINE_AUDIO_ENABLED = "PARTYLINE_AUDIO_STATUS";
    public static final String KEY_PARTYLINE_SPEAKER_ENABLED = "PARTYLINE_SPEAKER_STATUS";

    /**
     * The "%s" in these two templates is filled by reBuildPartylinePathBasedOnEnv. The check path
     * has no "%s", and String.format ignores surplus arguments, so that path comes back unchanged.
     */
    public static final String KEY_QUERY_NICKNAME_INTERFACE = "/uniformapi/partyline%s/behavior/noLogin/listForMarkValue";
    public static final String KEY_JOIN_PARTYLINE_INTERFACE = "/uniformapi/partyline%s/party/noLogin/join";
    public static final String KEY_CHECK_PARTYLINE_ENV_INTERFACE = "/uniformapi/partyline/party/noLogin/check";
    public static final String RELEASE_URL_UNIFORM_API = "https://api.uniform.example";

    public static final String MSG_PIPE_JOIN_MEETING = "joinMeeting";
    public static final String MSG_PIPE_LEAVE_MEETING = "leaveMeeting";
    public static final String MSG_PIPE_MOVE_MEETING = "moveMeeting";

    public static final int PL_ROLE_COORDINATOR = 0x01;
    public static final int PL_ROLE_REPORTER = 0x02;
    public static final int PL_ROLE_QUESTIONER = 0x03;
    public static final int PL_ROLE_SPEAKER = 0x04;
    public static final int PL_ROLE_QUESTIONSPEAKER = 0x05;

    public static final int AG_CLIENT_ROLE_BROADCASTER = 0x1;
    public static final int AG_CLIENT_ROLE_AUDIENCE = 0x2;

    /**
     * The role names and the first two source types share the same string values, so comparisons
     * between them match.
     */
    public static final String PL_ROLE_BROADCASTER = "Participant";
    public static final String PL_ROLE_PUBLIC_SPEAKER = "PublicSpeaker";

    public static final String PL_SOURCE_TYPE_BROADCASTER = "Participant";
    public static final String PL_SOURCE_TYPE_PUBLIC_SPEAKER = "PublicSpeaker";
    public static final String PL_SOURCE_TYPE_GALLERY = "Gallery";

    public static final int PL_CHANNEL_MODE_COMMON = 0x0000;
    public static final int PL_CHANNEL_MODE_GALLERY = 0x0001;
    public static final int PL_CHANNEL_MODE_CONFERENCE = 0x0002;
    public static final int PL_CHANNEL_MODE_COMMENTATOR = 0x000C;
    public static final int PL_CHANNEL_MODE_KIOSK = 0x000D;

    public static final int MUTED_VOLUME = 0;
    public static final int DEFAULT_VOLUME = 100;

    public static final int PL_JOIN_MEETING_ACTION = 0x0001;
    public static final int PL_CONTINUE_MEETING_ACTION = 0x0002;
    public static final int PL_LEAVE_MEETING_ACTION = 0x0003;

    public static final int MAX_SHOW_POSITION_IN_QUESTIONER_QUEUE = 3;

    /**
     * Four mutually exclusive subscription modes, 0 through 3.
     */
    public static final int PL_SUBSCRIBE_AUDIO_VIDEO = 0x0000;
    public static final int PL_ONLY_SUBSCRIBE_AUDIO = 0x0001;
    public static final int PL_ONLY_SUBSCRIBE_VIDEO = 0x0002;
    public static final int PL_NOT_SUBSCRIBE_AUDIO_VIDEO = 0x0003;

    public static final int PL_HOST_CONTROL_DIALOG_WIDTH_HEIGHT_DP = 130;
    public static final int PL_HOST_CONTROL_DIALOG_WIDTH_DP = 362;
    public static final int PL_HOST_CONTROL_DIALOG_HEIGHT_DP = 190;

    public static final int PL_PARTICIPANT_CONTROL_DIALOG_WIDTH_HEIGHT_DP = 120;

    public static final int MAX_METADATA_SIZE = 1024;
    /**
     * The delay values keep MIN <= DEFAULT <= MAX, that is 200 <= 400 <= 800.
     */
    public static final int MIN_DELAY_TIME = 200;
    public static final int MAX_DELAY_TIME = 800;
    public static final int DEFAULT_DELAY_TIME = 400;
    public static final int FRAMES_PER_SECOND = 30;

    /**
     * A null or empty serverName inserts nothing, otherwise a leading dash is added. For example
     * "/uniformapi/partyline%s/party/noLogin/join" with "test" becomes
     * "/uniformapi/partyline-test/party/noLogin/join", and with null becomes
     * "/uniformapi/partyline/party/noLogin/join".
     */
    public static String reBuildPartylinePathBasedOnEnv(String path, String serverName) {
        return String.format(path, (TextUtils.isEmpty(serverName) ? "" : "-" + serverName));
    }

}
