package util;

/**
 * State of the current live session, reported in the debug line sent to the server.
 */
public class SessionInfo {
    public static int currentState = 0;
}
