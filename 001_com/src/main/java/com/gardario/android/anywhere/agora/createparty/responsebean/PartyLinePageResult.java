/*
 * Gson-mapped model for one page of party-line results, holding the "total" count and the "list"
 * of PartyLineListBean entries.
 */
package com.gardario.android.anywhere.agora.createparty.responsebean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PartyLinePageResult {

    /**
     * 	数目
     */
   @SerializedName("total")
   @Expose
   private int total;

    /**
     * 	List<PartyLineListBean>
     */
   @SerializedName("list")
   @Expose
    private ArrayList<PartyLineListBean> list;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Returns the stored list itself, so changes a caller makes show in this object, and it is
     * null when the response has no "list" key.
     */
    public ArrayList<PartyLineListBean> getList() {
        return list;
    }

    public void setList(ArrayList<PartyLineListBean> list) {
        this.list = list;
    }

    /**
     * The list prints through ArrayList's toString, which calls PartyLineListBean.toString for
     * each entry.
     */
    @Override
    public String toString() {
        return "PartyLinePageResult{" +
                "total=" + total +
                ", list=" + list +
                '}';
    }
}
