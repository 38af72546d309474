package live.crowdcontrol.cc4j.websocket.data;

/** Stand-in of the cc4j client: how an effect request ended, or where a timed one stands. */
public enum ResponseStatus {
    SUCCESS, FAIL_TEMPORARY, FAIL_PERMANENT, TIMED_BEGIN, TIMED_END
}
