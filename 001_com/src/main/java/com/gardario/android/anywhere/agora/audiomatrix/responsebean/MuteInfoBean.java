/*
 * Holds the Gson-mapped audio-matrix reply and derives who cannot hear whom for one party code.
 * getAllInfo must run before the list getters, which otherwise return empty lists. It fills
 * mICanNotHearOther with the muteRtilCodes of the entry whose rtilCode is the given code, and
 * mOtherCanNotHearMe with the rtilCode of every other entry whose muteRtilCodes contains that
 * code. getmCanNotHearEachOther intersects the two lists. Example for code 1 with entries
 * {1:[2,3]}, {2:[1]}, {3:[]}: the three lists are [2,3], [2] and [2].
 */
package com.gardario.android.anywhere.agora.audiomatrix.responsebean;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class MuteInfoBean {

    @SerializedName("errorInfo")
    @Expose
    private String errorInfo;

    @SerializedName("errorCode")
    @Expose
    private String errorCode;
    @SerializedName("result")
    @Expose
    private List<resultBean> result;
    @SerializedName("repeated")
    @Expose
    private String repeated;

    private List<Integer> mICanNotHearOther = new ArrayList<>();

    private void getICanHearMe(int mSelfParyCode) {
        mICanNotHearOther.clear();
        if(result == null || result.size() == 0)return;
        for (int i = 0; i < result.size(); i++) {
            // Only the first matching entry with a non-null list is used; a match whose list is
            // null lets the loop go on to later entries.
            if(result.get(i) != null && result.get(i).getRtilCode() == mSelfParyCode){
                if(result.get(i).getMuteRtilCodes() != null){
                    // copy rather than share the response's list
                    mICanNotHearOther = new ArrayList<>(result.get(i).getMuteRtilCodes());
                    return;
                }
            }
        }
    }
    private List<Integer> mOtherCanNotHearMe = new ArrayList<>();
    private void getICanHearOther(int mSelfParyCode) {
        // The list is cleared in place, so one obtained earlier from getmOtherCanNotHearMe is
        // emptied and refilled, whereas mICanNotHearOther may be replaced by a new list.
        mOtherCanNotHearMe.clear();
        if(result == null || result.size() == 0)return;
        for (int i = 0; i < result.size(); i++) {
            if(result.get(i) != null && result.get(i).getRtilCode() != mSelfParyCode){
                List<Integer> muteRtilCodes = result.get(i).getMuteRtilCodes();
                // contains boxes the int, so Integer.equals matches by value.
                if(muteRtilCodes != null && !muteRtilCodes.isEmpty() && muteRtilCodes.contains(mSelfParyCode)){
                    // this other party has muted me
                    mOtherCanNotHearMe.add(result.get(i).getRtilCode());
                }

            }

        }


    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }


    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public List<resultBean> getResult() {
        return result;
    }

    public void setResult(List<resultBean> result) {
        this.result = result;
    }

    public String getRepeated() {
        return repeated;
    }

    public void setRepeated(String repeated) {
        this.repeated = repeated;
    }


    /**
     * The two passes are independent, so their order does not affect the result.
     */
    public void getAllInfo(int mSelfParyCode ) {
        getICanHearOther(mSelfParyCode);
        getICanHearMe(mSelfParyCode);
    }

    public List<Integer> getmICanNotHearOther() {
        return mICanNotHearOther;
    }

    public List<Integer> getmOtherCanNotHearMe() {
        return mOtherCanNotHearMe;
    }

    // codes muted in both directions
    private List<Integer> mCanNotHearEachOther = new ArrayList<>();
    @RequiresApi(api = Build.VERSION_CODES.N)
    public List<Integer> getmCanNotHearEachOther(){
        // Keeps the order of mICanNotHearOther and recomputes on every call from the lists as of
        // the last getAllInfo; stream() needs API 24, hence the annotation.
        mCanNotHearEachOther = mICanNotHearOther.stream().filter(integer -> mOtherCanNotHearMe.contains(integer)).collect(Collectors.toList());
        return mCanNotHearEachOther;
    }
    /**
     * One party's entry: its own code and the codes it has muted.
     */
    public static class resultBean {

        @SerializedName("rtilCode")
        @Expose
        private Integer rtilCode;
        @SerializedName("muteRtilCodes")
        @Expose
        private List<Integer> muteRtilCodes;

        public Integer getRtilCode() {
            return rtilCode;
        }

        public void setRtilCode(Integer rtilCode) {
            this.rtilCode = rtilCode;
        }

        public List<Integer> getMuteRtilCodes() {
            return muteRtilCodes;
        }

        public void setMuteRtilCodes(List<Integer> muteRtilCodes) {
            this.muteRtilCodes = muteRtilCodes;
        }

    }
}
