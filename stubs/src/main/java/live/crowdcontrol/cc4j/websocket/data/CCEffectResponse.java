package live.crowdcontrol.cc4j.websocket.data;

import java.util.UUID;

/** Stand-in of the cc4j client: a game's answer to an effect request, as the service prints it. */
public abstract class CCEffectResponse {
    private final UUID requestId;
    private final ResponseStatus status;
    private final String message;
    private final long remainingMillis;

    protected CCEffectResponse(UUID requestId, ResponseStatus status, String message, long remainingMillis) {
        this.requestId = requestId;
        this.status = status;
        this.message = message;
        this.remainingMillis = remainingMillis;
    }

    @Override
    public String toString() {
        return requestId + " " + status + " \"" + message + "\" " + remainingMillis + "ms";
    }
}
