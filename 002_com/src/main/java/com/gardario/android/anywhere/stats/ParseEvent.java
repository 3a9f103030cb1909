/*
 * Event constants for local parsing, picture-in-picture, camera switching and external sources.
 * Several names contain a lowercase l, as in LOCAl_PARSE_START, and must be referenced exactly as
 * spelled.
 */
package com.gardario.android.anywhere.stats;

/**
 * Local parse events
 *
 */
public enum ParseEvent {

    LOCAl_PARSE_START,
    LOCAL_PARSE_STOP,
    LOCAL_PARSE_START_PIP,

    LOCAL_PARSE_END_HIDE_PIP,
    LOCAL_PARSE_EVENT_ERROR_MSG,
    LOCAL_PARSE_EVENT_FPS_CHANGED,
    LOCAl_PARSE_CHANGE_TO_EXTERNAL_CAMERA,
    LOCAl_PARSE_DISABLE_SOURCE_BUTTON,
    LOCAL_PARSE_EVENT_HIDE_PIP_BUTTON,
    LOCAL_PARSE_EVENT_SWITCH_CAMERA,
    LOCAL_PARSE_EVENT_START_FACE_PIP,
    LOCAL_PARSE_EVENT_CLOSE_PIP,
    EXTERNAl_THUMBNAIL_CREATED,
    EXTERNAL_NO_UVC_DATA,
    LOCAL_START_COPY_PICTURE_RAW_DATA
}
