// Stand-in for the Agora RTM 2.x SDK type io.agora.rtm.TopicEvent, written from the project's callers.
package io.agora.rtm;

/** Parameter type of RtmEventListener; the stand-in client never sends it. */
public class TopicEvent {
}
