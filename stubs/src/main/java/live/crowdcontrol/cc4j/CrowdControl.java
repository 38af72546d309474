/*
 * In this stub the service is played on a loopback HTTP server, and game responses are printed
 * rather than sent anywhere, unlike cc4j, which talks to the Crowd Control service over the
 * network.
 */
package live.crowdcontrol.cc4j;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import com.sun.net.httpserver.HttpServer;

import live.crowdcontrol.cc4j.websocket.ConnectedPlayer;
import live.crowdcontrol.cc4j.websocket.payload.CCUserRecord;
import live.crowdcontrol.cc4j.websocket.payload.PublicEffectPayload;

/**
 * Stand-in of the cc4j client of the remote effects service, with the service itself played on
 * loopback: an HTTP server on 127.0.0.1 (port from the system property {@code cc4j.port}, else any
 * free port) whose GET pages do what the service would:
 * {@code /auth?code=C&name=N} redeems a code as the login N;
 * {@code /effect?name=N&effect=E[&viewer=V][&quantity=Q][&durationMs=D][&anonymous=true]} sends
 * an effect to the player logged in as N, and answers its request id;
 * {@code /expire?name=N} ends that login; {@code /drop?name=N} drops that player's connection.
 * What the game answers is printed, one line each.
 */
public class CrowdControl {
    private final Path dataDir;
    private final Map<UUID, ConnectedPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, BiConsumer<PublicEffectPayload, CCPlayer>> effects = new ConcurrentHashMap<>();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "cc4j-pool");
        thread.setDaemon(true);
        return thread;
    });
    private final HttpServer server;

    public CrowdControl(String gameId, String gamePackId, String appId, Path dataDir) {
        this(gameId, gamePackId, appId, null, dataDir);
    }

    /**
     * gameId, gamePackId, appId and appSecret are ignored in this stub; cc4j uses them to identify
     * the app to the service.
     */
    public CrowdControl(String gameId, String gamePackId, String appId, String appSecret, Path dataDir) {
        this.dataDir = dataDir;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("cc4j.port", 0)), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        page("/auth", q -> {
            String name = q.getOrDefault("name", "").trim();
            if (name.isEmpty()) throw new IllegalArgumentException("Add &name=<your login name> to redeem the code.");
            for (ConnectedPlayer player : players.values()) {
                if (player.redeem(q.get("code"), name)) return "Logged in as " + name;
            }
            throw new IllegalArgumentException("Unknown or expired code.");
        });
        page("/effect", q -> {
            ConnectedPlayer player = loggedIn(q.get("name"));
            BiConsumer<PublicEffectPayload, CCPlayer> handler = effects.get(q.getOrDefault("effect", ""));
            if (player.getGameSessionId() == null) throw new IllegalArgumentException("No session is running.");
            if (handler == null) throw new IllegalArgumentException("Unknown effect.");
            UUID requestId = UUID.randomUUID();
            String viewer = q.get("viewer");
            handler.accept(new PublicEffectPayload(requestId, viewer == null ? null : new CCUserRecord(viewer),
                    Boolean.parseBoolean(q.get("anonymous")), Integer.parseInt(q.getOrDefault("quantity", "1")),
                    new PublicEffectPayload.Effect(q.get("effect"), Long.parseLong(q.getOrDefault("durationMs", "0")))),
                    player);
            return requestId.toString();
        });
        page("/expire", q -> {
            loggedIn(q.get("name")).expire();
            return "Login expired";
        });
        page("/drop", q -> {
            loggedIn(q.get("name")).drop();
            return "Connection dropped";
        });
        server.start();
        System.out.println("[cc4j service] listening on " + serviceUrl());
    }

    private interface Page {
        String answer(Map<String, String> query) throws IOException;
    }

    /** A GET page: a query answered with 200, or with 400 and the reason. */
    private void page(String path, Page page) {
        server.createContext(path, exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            int status = 200;
            String body;
            try {
                body = page.answer(query);
            } catch (IllegalArgumentException e) {
                status = 400;
                body = e.getMessage();
            }
            byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private ConnectedPlayer loggedIn(String name) {
        for (ConnectedPlayer player : players.values()) {
            if (player.getUserToken() != null && player.getUserToken().getName().equals(name)) return player;
        }
        throw new IllegalArgumentException("No player is logged in as " + name + ".");
    }

    public String serviceUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The service received something from the game. */
    public void report(String line) {
        System.out.println("[cc4j service] " + line);
    }

    /** False for a blank id or one already added. */
    public boolean addEffect(String id, BiConsumer<PublicEffectPayload, CCPlayer> handler) {
        return !id.isBlank() && effects.putIfAbsent(id, handler) == null;
    }

    public CCPlayer getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    /** Returns at once; the player connects a moment later, once its consumers are registered. */
    public CCPlayer addPlayer(UUID uuid) {
        ConnectedPlayer player = new ConnectedPlayer(this, uuid, dataDir);
        players.put(uuid, player);
        pool.schedule(player::connect, 200, TimeUnit.MILLISECONDS);
        return player;
    }

    public void removePlayer(UUID uuid) {
        players.remove(uuid);
    }

    public ScheduledExecutorService getTimedEffectPool() {
        return pool;
    }

    /**
     * In this stub, pause and resume only print a line and pause nothing, unlike cc4j, which
     * pauses or resumes the timed effect.
     */
    public void pauseByRequestId(UUID requestId) {
        report(requestId + " TIMED_PAUSE");
    }

    public void resumeByRequestId(UUID requestId) {
        report(requestId + " TIMED_RESUME");
    }

    public void close() {
        players.values().forEach(ConnectedPlayer::close);
        server.stop(0);
        pool.shutdownNow();
        System.out.println("[cc4j service] stopped");
    }
}
