package live.crowdcontrol.cc4j;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import live.crowdcontrol.cc4j.util.EventManager;
import live.crowdcontrol.cc4j.websocket.UserToken;
import live.crowdcontrol.cc4j.websocket.data.CCEffectResponse;

/** Stand-in of the cc4j client: one player's connection to the effects service. */
public interface CCPlayer {
    UUID getUuid();

    /** Null while the player is not logged in. */
    UserToken getUserToken();

    /** Null while the player has no session. */
    String getGameSessionId();

    EventManager getEventManager();

    /** The service's page that redeems the current auth code. */
    String getAuthUrl();

    void regenerateAuthCode();

    /** Fails when the player is not logged in. */
    CompletableFuture<String> startSession();

    void stopSession();

    /** Forgets the login and deletes its stored token. */
    void clearToken();

    void sendResponse(CCEffectResponse response);
}
