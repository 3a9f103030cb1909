/*
 * Request body for the paged chat record call, carrying the party code and user identifier along
 * with paging values.
 */
package com.gardario.android.anywhere.agora.chat.models;

public class ListChatMembersBody {
    //会议code
    private String partyCode;
    //用户标识符
    private int rtilCode;
    //页码
    private int pageNum;
    //条数
    private int pageSize;

    /**
     * Paging starts at page 1 with 10 items, so page numbers count from 1. To load later pages, a
     * caller sets pageNum to 2, then 3, and so on, through setPageNum before each request.
     */
    public ListChatMembersBody(String partyCode, int rtilCode) {
        this.partyCode = partyCode;
        this.rtilCode = rtilCode;
        pageNum = 1;
        pageSize = 10;
    }

    public String getPartyCode() {
        return partyCode;
    }

    public void setPartyCode(String partyCode) {
        this.partyCode = partyCode;
    }

    public int getRtilCode() {
        return rtilCode;
    }

    public void setRtilCode(int rtilCode) {
        this.rtilCode = rtilCode;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
