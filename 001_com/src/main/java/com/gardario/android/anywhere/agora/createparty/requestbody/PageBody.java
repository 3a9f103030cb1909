package com.gardario.android.anywhere.agora.createparty.requestbody;

/**
 * Body of commonParty page: one page of the parties of partyType, sorted by sortField.
 */
public class PageBody {
    private int pageNum;
    private int pageSize;
    private int partyType;
    private String sortField;
    private String sortDirection;

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setPartyType(int partyType) {
        this.partyType = partyType;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public void setSortDirection(String sortDirection) {
        this.sortDirection = sortDirection;
    }
}
