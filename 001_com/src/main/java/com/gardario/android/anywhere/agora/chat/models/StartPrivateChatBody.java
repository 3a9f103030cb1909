/*
 * Request body for HttpInterface.startPrivateChat, which posts to the userkkv setList endpoint. It
 * holds a list of PrivateChatBean entries plus a top-level annotation. Gson serializes the entry
 * list under the JSON key userKkvs rather than the Java field name.
 */
package com.gardario.android.anywhere.agora.chat.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StartPrivateChatBody {

    /**
     * The JSON name userKkvs differs from the Java name, so renaming the field is safe, but
     * changing the annotation value changes the request the server sees.
     */
    @Expose
    @SerializedName("userKkvs")
    private List<PrivateChatBean> privateChatBeanList;
    /**
     * A top-level annotation, separate from the per-entry annotation on PrivateChatBean.
     */
    @Expose
    @SerializedName("annotation")
    private String annotation;

    public List<PrivateChatBean> getPrivateChatBeanList() {
        return privateChatBeanList;
    }

    public void setPrivateChatBeanList(List<PrivateChatBean> privateChatBeanList) {
        this.privateChatBeanList = privateChatBeanList;
    }

    public String getAnnotation() {
        return annotation;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    @Override
    public String toString() {
        return "StartPrivateChatBody{" +
                "privateChatBeanList=" + privateChatBeanList +
                ", annotation='" + annotation + '\'' +
                '}';
    }

    /**
     * One record in userKkvs, made of module, key and subKey, plus a mark and a Boolean value. By
     * default Gson drops fields that are still null when serializing.
     */
    public static class PrivateChatBean {
        @Expose
        @SerializedName("annotation")
        private String annotation;
        @Expose
        @SerializedName("module")
        private String module;
        @Expose
        @SerializedName("key")
        private String key;
        /**
         * Boxed Integer, so leaving it unset omits subKey from the JSON instead of sending 0.
         */
        @Expose
        @SerializedName("subKey")
        private Integer subKey;
        @Expose
        @SerializedName("mark")
        private Integer mark;
        /**
         * Boolean wrapper with three states: true, false, or unset and therefore left out of the
         * request.
         */
        @Expose
        @SerializedName("value")
        private Boolean value;

        public String getAnnotation() {
            return annotation;
        }

        public void setAnnotation(String annotation) {
            this.annotation = annotation;
        }

        public String getModule() {
            return module;
        }

        public void setModule(String module) {
            this.module = module;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public Integer getSubKey() {
            return subKey;
        }

        public void setSubKey(Integer subKey) {
            this.subKey = subKey;
        }

        public Integer getMark() {
            return mark;
        }

        public void setMark(Integer mark) {
            this.mark = mark;
        }

        public Boolean getValue() {
            return value;
        }

        public void setValue(Boolean value) {
            this.value = value;
        }

        /**
         * Lists all six fields, printing null for any that are unset.
         */
        @Override
        public String toString() {
            return "PrivateChatBean{" +
                    "annotation='" + annotation + '\'' +
                    ", module='" + module + '\'' +
                    ", key='" + key + '\'' +
                    ", subKey=" + subKey +
                    ", mark=" + mark +
                    ", value=" + value +
                    '}';
        }
    }
}
