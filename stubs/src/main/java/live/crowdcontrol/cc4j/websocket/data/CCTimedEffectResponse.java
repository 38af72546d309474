package live.crowdcontrol.cc4j.websocket.data;

import java.util.UUID;

/** Stand-in of the cc4j client: the answer to a timed effect, with the time it has left. */
public class CCTimedEffectResponse extends CCEffectResponse {
    public CCTimedEffectResponse(UUID requestId, ResponseStatus status, String message, long remainingMillis) {
        super(requestId, status, message, remainingMillis);
    }
}
