package live.crowdcontrol.cc4j.websocket;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import live.crowdcontrol.cc4j.CCEventType;
import live.crowdcontrol.cc4j.CCPlayer;
import live.crowdcontrol.cc4j.CrowdControl;
import live.crowdcontrol.cc4j.util.EventManager;
import live.crowdcontrol.cc4j.websocket.data.CCEffectResponse;

/**
 * Stand-in of the cc4j client: a player's connection to the stand-in service. The login is a
 * JWT-shaped token (base64url header.payload.signature, the payload holding "name" and "exp")
 * stored in {@code <dataDir>/<uuid>.token}. An auth code lasts 180 s, or the seconds in the
 * system property {@code cc4j.codeSeconds}.
 */
public class ConnectedPlayer implements CCPlayer {
    private static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"");
    private static final Base64.Encoder BASE64 = Base64.getUrlEncoder().withoutPadding();

    private final CrowdControl cc;
    private final UUID uuid;
    private final Path tokenFile;
    private final EventManager eventManager = new EventManager();
    private volatile UserToken token;
    private volatile String gameSessionId;
    private volatile String authCode;
    private ScheduledFuture<?> codeTimer;
    private volatile boolean closed;

    public ConnectedPlayer(CrowdControl cc, UUID uuid, Path dataDir) {
        this.cc = cc;
        this.uuid = uuid;
        this.tokenFile = dataDir.resolve(uuid + ".token");
    }

    /** The socket is up: a stored login logs the player in, else the player gets an auth code. */
    public void connect() {
        if (closed) return;
        token = storedToken();
        eventManager.dispatch(CCEventType.CONNECTED, null);
        if (token == null) regenerateAuthCode();
    }

    private UserToken storedToken() {
        try {
            String claims = new String(Base64.getUrlDecoder().decode(Files.readString(tokenFile).trim().split("\\.")[1]),
                    StandardCharsets.UTF_8);
            Matcher m = NAME.matcher(claims);
            return m.find() ? new UserToken(m.group(1)) : null;
        } catch (IOException | RuntimeException e) {
            return null; // no token, or not one the service can read: not logged in
        }
    }

    /** The service redeems {@code code} as the login {@code name}; false when it isn't the current code. */
    public synchronized boolean redeem(String code, String name) throws IOException {
        if (closed || code == null || !code.equals(authCode)) return false;
        authCode = null;
        codeTimer.cancel(false);
        long exp = Instant.now().plus(Duration.ofDays(30)).getEpochSecond();
        Files.createDirectories(tokenFile.getParent());
        Files.writeString(tokenFile, encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "."
                + encode("{\"name\":\"" + name + "\",\"exp\":" + exp + "}") + "." + encode("stand-in"));
        token = new UserToken(name);
        eventManager.dispatch(CCEventType.AUTHENTICATED, null);
        return true;
    }

    private static String encode(String json) {
        return BASE64.encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** The service ends the login: the player is logged out. */
    public void expire() {
        token = null;
        gameSessionId = null;
        eventManager.dispatch(CCEventType.AUTH_EXPIRED, null);
    }

    /** The service drops the connection. */
    public void drop() {
        close();
        eventManager.dispatch(CCEventType.DISCONNECTED, "dropped by the service");
    }

    @Override
    public synchronized void regenerateAuthCode() {
        String code = String.format("%06X", ThreadLocalRandom.current().nextInt(0x1000000));
        authCode = code;
        if (codeTimer != null) codeTimer.cancel(false);
        codeTimer = cc.getTimedEffectPool().schedule(() -> expireCode(code),
                Long.getLong("cc4j.codeSeconds", 180), TimeUnit.SECONDS);
        eventManager.dispatch(CCEventType.GENERATED_AUTH_CODE, new CCEventType.AuthCode(code));
    }

    private synchronized void expireCode(String code) {
        if (!code.equals(authCode)) return;
        authCode = null;
        eventManager.dispatch(CCEventType.ERRORED_AUTH_CODE, "The auth code expired.");
    }

    @Override
    public CompletableFuture<String> startSession() {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not logged in"));
        gameSessionId = UUID.randomUUID().toString();
        eventManager.dispatch(CCEventType.SESSION_STARTED, gameSessionId);
        return CompletableFuture.completedFuture(gameSessionId);
    }

    @Override
    public void stopSession() {
        String session = gameSessionId;
        gameSessionId = null;
        if (session != null) eventManager.dispatch(CCEventType.SESSION_STOPPED, session);
    }

    @Override
    public void clearToken() {
        token = null;
        try {
            Files.deleteIfExists(tokenFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void sendResponse(CCEffectResponse response) {
        if (!closed) cc.report(response.toString());
    }

    /** Ends the connection quietly; closing twice is harmless. */
    public synchronized void close() {
        closed = true;
        if (codeTimer != null) codeTimer.cancel(false);
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Override
    public UserToken getUserToken() {
        return token;
    }

    @Override
    public String getGameSessionId() {
        return gameSessionId;
    }

    @Override
    public EventManager getEventManager() {
        return eventManager;
    }

    @Override
    public String getAuthUrl() {
        return cc.serviceUrl() + "/auth?code=" + authCode;
    }
}
