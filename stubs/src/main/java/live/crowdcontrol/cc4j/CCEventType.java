package live.crowdcontrol.cc4j;

/** Stand-in of the cc4j client: the events a player's connection fires, with their payload types. */
public final class CCEventType<T> {
    public static final CCEventType<AuthCode> GENERATED_AUTH_CODE = new CCEventType<>();
    public static final CCEventType<Void> AUTHENTICATED = new CCEventType<>();
    /** Payload: why the code failed. */
    public static final CCEventType<String> ERRORED_AUTH_CODE = new CCEventType<>();
    public static final CCEventType<Void> AUTH_EXPIRED = new CCEventType<>();
    /** Payload: the session id. */
    public static final CCEventType<String> SESSION_STARTED = new CCEventType<>();
    public static final CCEventType<String> SESSION_STOPPED = new CCEventType<>();
    public static final CCEventType<Void> CONNECTED = new CCEventType<>();
    /** Payload: why the connection closed. */
    public static final CCEventType<String> DISCONNECTED = new CCEventType<>();

    private CCEventType() {}

    public record AuthCode(String code) {}
}
