package live.crowdcontrol.cc4j.websocket.payload;

import java.util.UUID;

/** Stand-in of the cc4j client: an effect request that the service sends to a player. */
public class PublicEffectPayload {
    private final UUID requestId;
    private final CCUserRecord requester;
    private final boolean anonymous;
    private final int quantity;
    private final Effect effect;

    public PublicEffectPayload(UUID requestId, CCUserRecord requester, boolean anonymous, int quantity, Effect effect) {
        this.requestId = requestId;
        this.requester = requester;
        this.anonymous = anonymous;
        this.quantity = quantity;
        this.effect = effect;
    }

    public UUID getRequestId() {
        return requestId;
    }

    /** Null when the service names no viewer. */
    public CCUserRecord getRequester() {
        return requester;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public int getQuantity() {
        return quantity;
    }

    public Effect getEffect() {
        return effect;
    }

    public static class Effect {
        private final String effectId;
        private final long durationMillis;

        public Effect(String effectId, long durationMillis) {
            this.effectId = effectId;
            this.durationMillis = durationMillis;
        }

        public String getEffectId() {
            return effectId;
        }

        public long getDurationMillis() {
            return durationMillis;
        }
    }
}
