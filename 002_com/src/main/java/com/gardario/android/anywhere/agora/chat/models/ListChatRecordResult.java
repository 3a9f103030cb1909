/*
 * Holds one page of the chat record list: a hasNextPage flag and a list of ChatRecordBean entries,
 * one per member, each with name, organization, role and unread state. A caller keeps requesting
 * with a higher pageNum in ListChatMembersBody while hasNextPage is true, appending each page's
 * list.
 */
package com.gardario.android.anywhere.agora.chat.models;

import java.util.List;

public class ListChatRecordResult {
    //是否有下一页
    private boolean hasNextPage;
    //列表
    private List<ChatRecordBean> list;

    public boolean isHasNextPage() {
        return hasNextPage;
    }

    public void setHasNextPage(boolean hasNextPage) {
        this.hasNextPage = hasNextPage;
    }

    public List<ChatRecordBean> getList() {
        return list;
    }

    public void setList(List<ChatRecordBean> list) {
        this.list = list;
    }

    /**
     * Per-member entry whose role is an int; RtmConstants names role values such as 1 for host and
     * 2 for participant.
     */
    public static class ChatRecordBean {
        //成员rtil_code
        private int rtilCode;
        //成员name
        private String nickName;
        //公司
        private String organization;
        //最后阅读时间
        private long lastReadTime;
        //是否有未读消息
        private boolean existUnRead;
        //角色
        private int role;

        public int getRtilCode() {
            return rtilCode;
        }

        public void setRtilCode(int rtilCode) {
            this.rtilCode = rtilCode;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public String getOrganization() {
            return organization;
        }

        public void setOrganization(String organization) {
            this.organization = organization;
        }

        public long getLastReadTime() {
            return lastReadTime;
        }

        public void setLastReadTime(long lastReadTime) {
            this.lastReadTime = lastReadTime;
        }

        public boolean isExistUnRead() {
            return existUnRead;
        }

        public void setExistUnRead(boolean existUnRead) {
            this.existUnRead = existUnRead;
        }

        public int getRole() {
            return role;
        }

        public void setRole(int role) {
            this.role = role;
        }
    }
}
