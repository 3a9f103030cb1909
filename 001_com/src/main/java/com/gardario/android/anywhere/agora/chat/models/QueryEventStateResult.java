/*
 * Payload of HttpInterface.getEventState, nesting Source and then Pgm to reach the program slot of
 * an event. A caller reads getSource().getPgm().getSlot(), and any level can be null if the server
 * omits it.
 */
package com.gardario.android.anywhere.agora.chat.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class QueryEventStateResult {

    /**
     * Null when the response has no source key, so callers must check before calling getPgm.
     */
    @Expose
    @SerializedName("source")
    private Source source;

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return "QueryEventStateResult{" +
                "source=" + source +
                '}';
    }

    /**
     * Holds the event's slot layout and its program (pgm) selection as returned by the state
     * endpoint.
     */
    public static class Source {
        @Expose
        @SerializedName("slots")
        private Object slots;

        @Expose
        @SerializedName("pgm")
        private Pgm pgm;

        public Object getSlots() {
            return slots;
        }

        public void setSlots(Object slots) {
            this.slots = slots;
        }

        public Pgm getPgm() {
            return pgm;
        }

        public void setPgm(Pgm pgm) {
            this.pgm = pgm;
        }

        @Override
        public String toString() {
            return "Source{" +
                    "slots=" + slots +
                    ", pgm=" + pgm +
                    '}';
        }
    }

    /**
     * Only the slot identifier of the program output is read; other keys in the JSON are ignored.
     */
    public static class Pgm {
        @Expose
        @SerializedName("slot")
        private String slot;

        public String getSlot() {
            return slot;
        }

        public void setSlot(String slot) {
            this.slot = slot;
        }

        @Override
        public String toString() {
            return "Pgm{" +
                    "slot='" + slot + '\'' +
                    '}';
        }
    }
}
