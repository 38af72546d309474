package live.crowdcontrol.pz;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import live.crowdcontrol.cc4j.CCEventType;
import live.crowdcontrol.cc4j.CCPlayer;
import live.crowdcontrol.cc4j.CrowdControl;
import live.crowdcontrol.cc4j.util.EventManager;
import live.crowdcontrol.cc4j.websocket.UserToken;
import live.crowdcontrol.cc4j.websocket.data.CCInstantEffectResponse;
import live.crowdcontrol.cc4j.websocket.data.CCTimedEffectResponse;
import live.crowdcontrol.cc4j.websocket.data.ResponseStatus;
import live.crowdcontrol.cc4j.websocket.payload.CCUserRecord;
import live.crowdcontrol.cc4j.websocket.payload.PublicEffectPayload;
import live.crowdcontrol.pz.shaded.slf4j.Logger;
import live.crowdcontrol.pz.shaded.slf4j.LoggerFactory;

/**
 * Owns all cc4j use for the Lua layer. Lua drains queued events through {@link #poll()} and
 * reports effect results back through {@link #respond}.
 */
public final class BridgeCore {

    public static final String VERSION = "2.0.4";
    private static final Logger log = LoggerFactory.getLogger("CCBridge");

    private final BridgeConfig config;
    private final CrowdControl cc;

    /** Outbound event queue, drained by {@link #poll()}. Thread-safe for pubsub callbacks. */
    private final ConcurrentLinkedQueue<BridgeEvent> events = new ConcurrentLinkedQueue<>();

    /**
     * Filled by addAndHook, cleared by removeAndReap. onEffectTrigger answers FAIL_TEMPORARY for
     * any UUID missing here.
     */
    private final Map<UUID, String> uuidToUsername = new ConcurrentHashMap<>();
    /**
     * Maps a request id to the player whose socket delivered it. The entry stays until Lua reports
     * success, failTemporary, failPermanent or timedEnd.
     */
    private final Map<UUID, CCPlayer> pendingRequests = new ConcurrentHashMap<>();
    private final Map<String, Boolean> registeredEffects = new ConcurrentHashMap<>();
    /** pubsub socket state, maintained purely from CONNECTED/DISCONNECTED callbacks. */
    private final Map<UUID, Boolean> socketConnected = new ConcurrentHashMap<>();
    /** Tracks which player UUIDs already have event consumers hooked (add-once). */
    private final Map<UUID, Boolean> hooked = new ConcurrentHashMap<>();
    /**
     * Wrapped in synchronizedMap so the putIfAbsent in onEffectTrigger is a single atomic
     * check-and-insert, even when pubsub callbacks arrive on different threads.
     */
    private final Map<UUID, Boolean> recentRequests = Collections.synchronizedMap(
            // Insertion-ordered: keeps the most recent 512 request ids, dropping the oldest.
            new LinkedHashMap<UUID, Boolean>() {
                @Override protected boolean removeEldestEntry(Map.Entry<UUID, Boolean> eldest) {
                    return size() > 512;
                }
            });

    public BridgeCore(BridgeConfig config) {
        this.config = config;
        if (config.hasCredentials()) {
            // Public clients have no app secret; confidential clients pass theirs.
            cc = config.isPublicClient()
                    ? new CrowdControl(config.gameId, config.gamePackId, config.appId, config.dataDir)
                    : new CrowdControl(config.gameId, config.gamePackId, config.appId,
                        config.appSecret, config.dataDir);
            log.info("Crowd Control bridge {} ready (game-pack {}, {} client)",
                    VERSION, config.gamePackId,
                    config.isPublicClient() ? "public/PKCE" : "confidential");
        } else {
            cc = null;
            log.warn("No app-id in {} - bridge is idle until configured.",
                    config.dataDir.resolve("ccbridge.properties"));
        }
    }

    /** Stable per-player UUID from the in-game character name. */
    static UUID uuidFor(String username) {
        // Lower-casing makes "Bob" and "bob" the same player. nameUUIDFromBytes is deterministic,
        // so the UUID stays the same across restarts. The "<uuid>.token" file name depends on
        // this.
        return UUID.nameUUIDFromBytes(("pz-cc:" + username.toLowerCase()).getBytes(StandardCharsets.UTF_8));
    }

    public String version() {
        return VERSION;
    }

    /** Drains all queued events. */
    public List<BridgeEvent> poll() {
        // Returns an immutable empty list, so callers must not add to the result.
        if (events.isEmpty()) return List.of();
        List<BridgeEvent> drained = new ArrayList<>();
        BridgeEvent ev;
        while ((ev = events.poll()) != null) drained.add(ev);
        return drained;
    }

    /**
     * Registers effect ids with cc4j, once per id. Ids that cc4j rejects are logged, never fatal.
     */
    public void registerEffects(List<String> effectIds) {
        if (cc == null) return;
        for (String id : effectIds) {
            // The id is marked before cc4j sees it. A rejected id is therefore never offered
            // again, and it still counts in the logged total.
            if (registeredEffects.putIfAbsent(id, Boolean.TRUE) != null) continue;
            if (!cc.addEffect(id, this::onEffectTrigger)) {
                log.warn("Effect id rejected by cc4j: {}", id);
            }
        }
        log.info("Registered {} effects", registeredEffects.size());
    }

    /**
     * Adds the player or requests a fresh auth code. Returns {@code {true}} on success or
     * {@code {false, error}}.
     */
    public Object[] link(String username) {
        // The array shape is for Lua: {true} on success, or {false, message} on failure.
        if (cc == null) return new Object[]{false, "The bridge has no Crowd Control app credentials configured."};
        UUID uuid = uuidFor(username);
        CCPlayer player = cc.getPlayer(uuid);
        if (player == null) {
            addAndHook(username, uuid);
            return new Object[]{true};
        }
        UserToken token = player.getUserToken();
        if (token != null) {
            return new Object[]{false, "Already linked as " + token.getName() + ". Use /cc unlink first."};
        }
        // GENERATED_AUTH_CODE (from regenerateAuthCode) drives the "authCode" Lua event.
        player.regenerateAuthCode();
        return new Object[]{true};
    }

    /**
     * {@code /cc reconnect}: drop the current connection (keep the stored token) and bring it
     * back up. With a usable stored token the player is re-added directly; otherwise this falls
     * back to {@link #link}. Returns {true, "reconnected"}, {true, "code"} or link()'s failure.
     */
    public Object[] reconnect(String username) {
        if (cc == null) return new Object[]{false, "The bridge has no Crowd Control app credentials configured."};
        UUID uuid = uuidFor(username);
        // Clears the hooked mark, so the following addAndHook wires consumers onto the newly added
        // player.
        removeAndReap(uuid);
        // Only resume when the stored token is usable; otherwise go through an interactive
        // link so the player gets a code.
        if (hasUsableToken(uuid)) {
            log.info("Reconnecting {} with their stored token", username);
            addAndHook(username, uuid);
            return new Object[]{true, "reconnected"};
        }
        Object[] linked = link(username);
        return Boolean.TRUE.equals(linked[0])
                ? new Object[]{true, "code"} : linked; // propagate link()'s own failure message
    }

    public void unlink(String username) {
        if (cc == null) return;
        UUID uuid = uuidFor(username);
        CCPlayer player = cc.getPlayer(uuid);
        if (player == null) return;
        // The finally block detaches the player even when stopSession or clearToken throws.
        try {
            // Stop the session before forgetting the token.
            player.stopSession();
            player.clearToken();
        } finally {
            removeAndReap(uuid);
        }
    }

    /** Opens an http(s) URL in the player's default browser. */
    public boolean openUrl(String url) {
        // Only http and https URLs are passed to the OS launcher. Null or any other scheme returns
        // false without starting a process.
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) return false;
        try {
            String os = System.getProperty("os.name", "").toLowerCase();
            if (os.contains("win")) {
                new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
            } else if (os.contains("mac")) {
                new ProcessBuilder("open", url).start();
            } else {
                new ProcessBuilder("xdg-open", url).start();
            }
            log.info("Opened {} in the default browser", url);
            return true;
        } catch (Exception e) {
            log.warn("Could not open a browser for {}", url, e);
            return false;
        }
    }

    public Map<String, Object> status(String username) {
        Map<String, Object> out = new LinkedHashMap<>();
        UUID uuid = uuidFor(username);
        // With no credentials or no added player, every flag reports false and "ccName" is left
        // out.
        CCPlayer player = cc != null ? cc.getPlayer(uuid) : null;
        UserToken token = player != null ? player.getUserToken() : null;
        out.put("linked", token != null);
        if (token != null) out.put("ccName", token.getName());
        out.put("sessionActive", player != null && player.getGameSessionId() != null);
        out.put("connected", Boolean.TRUE.equals(socketConnected.get(uuid)));
        return out;
    }

    /**
     * Auto-resume a player at world join: if a usable stored token exists, add the player
     * without waiting for /cc link. A no-op when there's no token or the player is already
     * added.
     */
    public void playerOnline(String username) {
        if (cc == null) return;
        UUID uuid = uuidFor(username);
        // An already-added player is left as is, so joining twice doesn't replace its socket.
        if (cc.getPlayer(uuid) != null) return;
        if (hasUsableToken(uuid)) {
            log.info("{} has a stored Crowd Control token, resuming", username);
            addAndHook(username, uuid);
        }
    }

    /** True when the player already has a persisted, non-expired Crowd Control token. */
    private boolean hasUsableToken(UUID uuid) {
        java.nio.file.Path path = config.dataDir.resolve(uuid + ".token");
        try {
            if (!java.nio.file.Files.isRegularFile(path)) return false;
            // A malformed token is not a valid session: delete it so a fresh link is offered.
            String jwt = java.nio.file.Files.readString(path).trim();
            String[] parts = jwt.split("\\.");
            // A JWT needs at least header.payload; the claims are read from the second part.
            if (parts.length < 2) {
                log.info("Stored token for {} is malformed; treating as not linked", uuid);
                java.nio.file.Files.deleteIfExists(path);
                return false;
            }
            String payload = new String(java.util.Base64.getUrlDecoder().decode(parts[1]),
                    StandardCharsets.UTF_8);
            // Match "exp" only as an actual JWT claim KEY (followed by ':'), not as a substring of
            // some longer key like "expires_at".
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("\"exp\"\\s*:\\s*(\\d+)").matcher(payload);
            if (!m.find()) return true; // no exp claim -> treat as usable
            java.time.Instant expiry = java.time.Instant.ofEpochSecond(Long.parseLong(m.group(1)));
            // Tokens expiring within the next six hours count as expired.
            if (expiry.minus(6, java.time.temporal.ChronoUnit.HOURS).isBefore(java.time.Instant.now())) {
                log.info("Stored token for {} is expired; treating as not linked", uuid);
                java.nio.file.Files.deleteIfExists(path);
                return false;
            }
            return true;
        } catch (Exception e) {
            log.warn("Could not validate stored token for {}", uuid, e);
            return true; // can't validate, so keep it
        }
    }

    /**
     * Drop a player's connection WITHOUT deleting their stored token, so they can resume on
     * rejoin.
     */
    public void playerOffline(String username) {
        if (cc == null) return;
        UUID uuid = uuidFor(username);
        removeAndReap(uuid);
    }

    /** Detach a player's CCPlayer from cc4j and reap its socket. */
    private void removeAndReap(UUID uuid) {
        // The player is removed from cc4j before its socket is closed. This way onEffectTrigger
        // sees a different current player for anything still arriving on the old socket.
        CCPlayer old = cc.getPlayer(uuid);
        if (old == null) return;
        cc.removePlayer(uuid);
        uuidToUsername.remove(uuid);
        hooked.remove(uuid);
        socketConnected.remove(uuid);
        reap(old);
    }

    /** Close a detached CCPlayer's socket, retrying after 5, 30 and 120 seconds. */
    private void reap(CCPlayer player) {
        if (player instanceof live.crowdcontrol.cc4j.websocket.ConnectedPlayer cp) {
            // All three closes are always scheduled. Failures are only logged at debug level, so
            // closing an already-closed socket is harmless here.
            for (long delaySec : new long[]{5, 30, 120}) {
                cc.getTimedEffectPool().schedule(() -> {
                    try { cp.close(); }
                    catch (Exception e) { log.debug("Reaping old socket failed", e); }
                }, delaySec, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Lua reports execution results: success / failTemporary / failPermanent / timedBegin /
     * timedPause / timedResume / timedEnd.
     */
    public void respond(String requestIdStr, String status, String message,
                        long remainingMillis) {
        UUID requestId;
        try {
            requestId = UUID.fromString(requestIdStr);
        } catch (IllegalArgumentException e) {
            log.warn("Lua sent an invalid requestId: {}", requestIdStr);
            return;
        }
        // Ids that already got a final response are gone from pendingRequests and end up here.
        CCPlayer source = pendingRequests.get(requestId);
        if (source == null) {
            log.debug("Response for unknown/expired request {} ({})", requestId, status);
            return;
        }
        String msg = message == null ? "" : message;
        switch (status) {
            case "success" -> {
                source.sendResponse(new CCInstantEffectResponse(requestId, ResponseStatus.SUCCESS, msg));
                pendingRequests.remove(requestId);
            }
            case "failTemporary" -> {
                source.sendResponse(new CCInstantEffectResponse(requestId, ResponseStatus.FAIL_TEMPORARY, msg));
                pendingRequests.remove(requestId);
            }
            case "failPermanent" -> {
                source.sendResponse(new CCInstantEffectResponse(requestId, ResponseStatus.FAIL_PERMANENT, msg));
                pendingRequests.remove(requestId);
            }
            // timedBegin keeps the request pending, so later pause, resume and timedEnd calls can
            // still reach it.
            case "timedBegin" -> source.sendResponse(new CCTimedEffectResponse(
                    requestId, ResponseStatus.TIMED_BEGIN, msg, remainingMillis));
            // Pause and resume go through cc by request id, not through the source player.
            case "timedPause" -> cc.pauseByRequestId(requestId);
            case "timedResume" -> cc.resumeByRequestId(requestId);
            case "timedEnd" -> {
                // remainingMillis is ignored here; timedEnd always reports 0.
                source.sendResponse(new CCTimedEffectResponse(
                        requestId, ResponseStatus.TIMED_END, msg, 0));
                pendingRequests.remove(requestId);
            }
            default -> log.warn("Lua sent unknown response status '{}' for {}", status, requestId);
        }
    }

    public void shutdown() {
        if (cc != null) {
            log.info("Shutting down Crowd Control bridge");
            cc.close();
        }
    }

    // ==================== Inbound effect trigger ====================

    private void onEffectTrigger(PublicEffectPayload payload, CCPlayer source) {
        UUID requestId = payload.getRequestId();
        // After a reconnect a payload may still arrive on the old socket: close that socket
        // and handle the request through the current player instead.
        CCPlayer current = cc.getPlayer(source.getUuid());
        // Without this check, a response would be sent on the socket that removeAndReap already
        // detached.
        if (current != null && current != source) {
            log.warn("Effect {} arrived on a stale socket for {}; closing it", requestId, source.getUuid());
            reap(source);
            source = current;
        }
        String username = uuidToUsername.get(source.getUuid());
        // This runs before the duplicate guard. A request refused because the player is absent is
        // not recorded, so a later redelivery is still handled.
        if (username == null) {
            source.sendResponse(new CCInstantEffectResponse(requestId, ResponseStatus.FAIL_TEMPORARY,
                    "Streamer is not on the server."));
            return;
        }
        // Single-delivery guard: a request id already seen is ignored.
        if (recentRequests.putIfAbsent(requestId, Boolean.TRUE) != null) {
            log.warn("Ignoring duplicate delivery of request {}", requestId);
            return;
        }
        // The request is recorded before the event is queued, so a response from Lua always finds
        // its source.
        pendingRequests.put(requestId, source);
        // Anonymous or unknown requesters are reported as an empty viewer name.
        CCUserRecord requester = payload.getRequester();
        String viewer = payload.isAnonymous() || requester == null
                ? "" : requester.getName();
        // A quantity of 0 or less is sent to Lua as 1. Anonymous viewers are sent as "".
        events.add(BridgeEvent.builder("effect")
                .put("requestId", requestId.toString())
                .put("effectId", payload.getEffect().getEffectId())
                .put("player", username)
                .put("viewer", viewer)
                .put("durationMs", payload.getEffect().getDurationMillis())
                .put("quantity", Math.max(1, payload.getQuantity()))
                .build());
    }

    // ==================== Player / event listeners ====================

    /** Add a CCPlayer and, once per UUID, wire its event consumers to {@link #events}. */
    private void addAndHook(String username, UUID uuid) {
        uuidToUsername.put(uuid, username);
        CCPlayer player = cc.addPlayer(uuid);
        // uuidToUsername is still refreshed above, but consumers are registered only once until
        // removeAndReap clears the mark.
        if (hooked.putIfAbsent(uuid, Boolean.TRUE) != null) return;
        EventManager em = player.getEventManager();

        em.registerEventConsumer(CCEventType.GENERATED_AUTH_CODE,
                payload -> events.add(BridgeEvent.builder("authCode")
                        .put("player", username)
                        .put("code", payload.code())
                        .put("url", player.getAuthUrl())
                        .put("expiresInSec", 180L)
                        .build()));

        // Report the login, then (if configured) start the session after a short delay.
        em.registerEventRunnable(CCEventType.AUTHENTICATED, () -> {
            UserToken token = player.getUserToken();
            events.add(BridgeEvent.builder("authRedeemed")
                    .put("player", username)
                    .put("ccName", token != null ? token.getName() : "")
                    .build());
            // Skips scheduling when auto-start is off or a session already exists. The 3 s delay
            // runs on cc4j's timed-effect pool.
            if (!config.autoStartSession || player.getGameSessionId() != null) return;
            cc.getTimedEffectPool().schedule(() -> {
                startSession(username, player);
            }, 3, TimeUnit.SECONDS);
        });

        em.registerEventConsumer(CCEventType.ERRORED_AUTH_CODE,
                payload -> events.add(BridgeEvent.builder("authError")
                        .put("player", username)
                        .put("message", "Auth code failed or expired - use /cc link to get a new one.")
                        .build()));

        // Delete the expired stored token so it isn't resumed again, then request a new code.
        em.registerEventRunnable(CCEventType.AUTH_EXPIRED, () -> {
            try {
                java.nio.file.Files.deleteIfExists(config.dataDir.resolve(uuid + ".token"));
            } catch (Exception e) {
                log.warn("Could not delete expired token for {}", username, e);
            }
            events.add(BridgeEvent.builder("authError")
                    .put("player", username)
                    .put("message", "Your Crowd Control login expired - requesting a new link code...")
                    .build());
            player.regenerateAuthCode();
        });

        em.registerEventConsumer(CCEventType.SESSION_STARTED, payload -> {
            UserToken token = player.getUserToken();
            events.add(BridgeEvent.builder("sessionStarted")
                    .put("player", username)
                    .put("ccName", token != null ? token.getName() : "")
                    .build());
        });

        em.registerEventConsumer(CCEventType.SESSION_STOPPED,
                payload -> events.add(BridgeEvent.builder("sessionStopped")
                        .put("player", username).build()));

        em.registerEventRunnable(CCEventType.CONNECTED, () -> {
            socketConnected.put(uuid, Boolean.TRUE);
            events.add(BridgeEvent.builder("status").put("connected", true)
                    .put("message", "pubsub connected for " + username).build());
            // Start the session for an already-linked player if none is running yet.
            if (!config.autoStartSession || player.getUserToken() == null
                    || player.getGameSessionId() != null) return;
            // The session check is repeated inside the task, because the AUTHENTICATED path may
            // have started a session during the 3 s wait.
            cc.getTimedEffectPool().schedule(() -> {
                if (player.getGameSessionId() == null) {
                    startSession(username, player);
                }
            }, 3, TimeUnit.SECONDS);
        });

        em.registerEventConsumer(CCEventType.DISCONNECTED, closeData -> {
            socketConnected.put(uuid, Boolean.FALSE);
            events.add(BridgeEvent.builder("status").put("connected", false)
                    .put("message", "pubsub disconnected for " + username).build());
        });
    }

    /** Start the session, surfacing a failure to the Lua panel instead of swallowing it. */
    private void startSession(String username, CCPlayer player) {
        // Only failures are reported here. A successful start shows up through the SESSION_STARTED
        // consumer.
        player.startSession().whenComplete((result, err) -> {
            if (err != null) {
                log.warn("Failed to start session for {}", username, err);
                events.add(BridgeEvent.builder("authError").put("player", username)
                        .put("message", "Could not start the Crowd Control session - try /cc unlink and /cc link.")
                        .build());
            }
        });
    }
}
