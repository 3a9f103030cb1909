/*
 * Gson model for one entry in the flip-video query result, holding a nullable Integer flipVideo
 * read from the "flipVideo" key.
 */
package com.gardario.android.anywhere.agora.flipvideo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class QueryFlipVideoBean {

    @SerializedName("flipVideo")
    @Expose
    private Integer flipVideo;

    public Integer getFlipVideo() {
        return flipVideo;
    }

    public void setFlipVideo(Integer flipVideo) {
        this.flipVideo = flipVideo;
    }

    @Override
    public String toString() {
        return "QueryFlipVideoBean{" +
                "flipVideo=" + flipVideo +
                '}';
    }
}
