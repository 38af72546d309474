package live.crowdcontrol.cc4j.websocket.data;

import java.util.UUID;

/** Stand-in of the cc4j client: the answer to an instant effect. */
public class CCInstantEffectResponse extends CCEffectResponse {
    public CCInstantEffectResponse(UUID requestId, ResponseStatus status, String message) {
        super(requestId, status, message, 0);
    }
}
