// Stand-in for the Agora RTM 2.x SDK type io.agora.rtm.RtmConstants, written from the project's callers.
package io.agora.rtm;

public class RtmConstants {
    /** MESSAGE: a channel of subscribers; USER: one user, named by its user id. */
    public enum RtmChannelType { MESSAGE, USER }

    public enum RtmMessageType { STRING }

    public enum RtmConnectionState { DISCONNECTED, CONNECTED }

    public enum RtmConnectionChangeReason { LOGIN_SUCCESS, LOGOUT }

    public enum RtmErrorCode {
        NOT_LOGIN(1), INVALID_TOKEN(2), USER_OFFLINE(3);

        private final int value;

        RtmErrorCode(int value) {
            this.value = value;
        }

        public static int getValue(RtmErrorCode code) {
            return code.value;
        }
    }
}
