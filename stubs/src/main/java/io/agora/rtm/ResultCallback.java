// Stand-in for the Agora RTM 2.x SDK type io.agora.rtm.ResultCallback, written from the project's callers.
package io.agora.rtm;

/** Outcome of a call, told on the client's thread. */
public interface ResultCallback<T> {
    void onSuccess(T responseInfo);

    void onFailure(ErrorInfo errorInfo);
}
