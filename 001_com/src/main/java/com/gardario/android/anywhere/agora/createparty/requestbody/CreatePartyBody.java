package com.gardario.android.anywhere.agora.createparty.requestbody;

/**
 * Body of commonParty create.
 */
public class CreatePartyBody {
    private int platform;
    private int appType;
    private String desc;
    private String title;
    private int type;
    private int maxPeopleCount;

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMaxPeopleCount(int maxPeopleCount) {
        this.maxPeopleCount = maxPeopleCount;
    }
}
