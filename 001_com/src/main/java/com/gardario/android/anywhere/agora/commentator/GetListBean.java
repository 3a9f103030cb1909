package com.gardario.android.anywhere.agora.commentator;

import java.util.List;

/**
 * Body of behavior getList: the values of keyList for each rtil code of markList in the party
 * annotation.
 */
public class GetListBean {
    private String annotation;
    private List<String> keyList;
    private List<Integer> markList;

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public void setKeyList(List<String> keyList) {
        this.keyList = keyList;
    }

    public void setMarkList(List<Integer> markList) {
        this.markList = markList;
    }

    @Override
    public String toString() {
        return "GetListBean{" +
                "annotation='" + annotation + '\'' +
                ", keyList=" + keyList +
                ", markList=" + markList +
                '}';
    }
}
