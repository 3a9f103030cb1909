// Stand-in for WebRTC's org.webrtc.StatsReport (the legacy stats format), written from the project's callers.
package org.webrtc;

/** One statistics object: an id, a type and name/value pairs. */
public class StatsReport {
    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final String id;
    public final String type;
    public final Value[] values;

    public StatsReport(String id, String type, Value[] values) {
        this.id = id;
        this.type = type;
        this.values = values;
    }
}
