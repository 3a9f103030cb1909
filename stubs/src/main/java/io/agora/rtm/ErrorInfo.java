// Stand-in for the Agora RTM 2.x SDK type io.agora.rtm.ErrorInfo, written from the project's callers.
package io.agora.rtm;

/** Why a call failed. */
public class ErrorInfo {
    private final RtmConstants.RtmErrorCode errorCode;
    private final String errorReason;

    ErrorInfo(RtmConstants.RtmErrorCode errorCode, String errorReason) {
        this.errorCode = errorCode;
        this.errorReason = errorReason;
    }

    public RtmConstants.RtmErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorReason() {
        return errorReason;
    }
}
