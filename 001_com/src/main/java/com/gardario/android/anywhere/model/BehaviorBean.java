/*
 * Holds one behavior record that Gson fills from JSON or writes to JSON. It has the string fields
 * key, subKey, value, mark, annotation and initiator, plus a nullable notify flag. The class only
 * stores values and adds no checks.
 */
package com.gardario.android.anywhere.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BehaviorBean {
    /**
     * These are constant key names with the KEY_BEHAVIOR_ prefix. No method in this class reads
     * them, so setKey accepts any string.
     */
    public static final String KEY_BEHAVIOR_PRIVATE_CHAT = "privateChat";
    public static final String KEY_BEHAVIOR_CALLALL = "callAll";
    public static final String KEY_BEHAVIOR_CALLHOST = "callHost";
    public static final String KEY_BEHAVIOR_CALLPIP = "callPip";
    public static final String KEY_BEHAVIOR_ORGANIZATION = "organization";
    public static final String KEY_BEHAVIOR_NO_CAMERA = "noCamera";
    public static final String KEY_BEHAVIOR_NO_AUDIO = "noAudio";
    public static final String KEY_BEHAVIOR_NICKNAME = "nickName";
    @SerializedName("key")
    @Expose
    private String key;
    @SerializedName("subKey")
    @Expose
    private String subKey;
    @SerializedName("value")
    @Expose
    private String value;
    /**
     * Boxed, so it stays null when the JSON has no notify entry, and unboxing it to boolean would
     * then throw.
     */
    @SerializedName("notify")
    @Expose
    private Boolean notify;
    @SerializedName("mark")
    @Expose
    private String mark;
    @SerializedName("annotation")
    @Expose
    private String annotation;
    @SerializedName("initiator")
    @Expose
    private String initiator;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSubKey() {
        return subKey;
    }

    public void setSubKey(String subKey) {
        this.subKey = subKey;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Boolean getNotify() {
        return notify;
    }

    public void setNotify(Boolean notify) {
        this.notify = notify;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getAnnotation() {
        return annotation;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public String getInitiator() {
        return initiator;
    }

    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }

    @Override
    public String toString() {
        // Builds a debug string that leaves out subKey, so two beans that differ only there print
        // the same.
        return "BehaviorBean{" +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                ", notify=" + notify +
                ", mark='" + mark + '\'' +
                ", annotation='" + annotation + '\'' +
                ", initiator='" + initiator + '\'' +
                '}';
    }
}
