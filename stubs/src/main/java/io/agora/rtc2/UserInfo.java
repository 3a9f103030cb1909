// Stand-in for the Agora RTC 4.x SDK type io.agora.rtc2.UserInfo, written from the project's callers.
package io.agora.rtc2;

/** The uid the engine gave to a user who joined with a user account. */
public class UserInfo {
    public int uid;
    public String userAccount;

    public UserInfo(int uid, String userAccount) {
        this.uid = uid;
        this.userAccount = userAccount;
    }
}
