package live.crowdcontrol.pz;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.Platform;
import zombie.Lua.LuaManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The agent started once per JVM as {@code -javaagent} starts it, with the game's Lua side and the
 * stand-in service played around it.
 */
final class Game {
    static final Path DATA_DIR;
    /** What this JVM printed since the agent started: the service prints what reaches it. */
    static final StringBuffer OUT = new StringBuffer();
    private static final List<Map<Object, Object>> polled = new ArrayList<>();
    private static String service;

    static {
        try {
            // This runs once per JVM, before any test uses Game. It writes no app-secret, so the
            // client is public.
            DATA_DIR = Files.createTempDirectory("ccbridge");
            Files.writeString(DATA_DIR.resolve("ccbridge.properties"), "app-id=test-app\ngame-pack-id=TestPack\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // This must be set before premain so that BridgeConfig.load reads this folder.
        System.setProperty("ccbridge.dataDir", DATA_DIR.toString());
        PrintStream console = System.out;
        // Every byte goes both to the console and to OUT. Each byte becomes one char, so searches
        // in OUT match ASCII text.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) {
                console.write(b);
                OUT.append((char) b);
            }
        }, true));
        // The agent starts before LuaManager has a platform or env, so the globals appear later.
        // That is why call() waits for them.
        CCAgent.premain(null, null);
        LuaManager.platform = new Platform();
        LuaManager.env = LuaManager.platform.newTable();
    }

    private Game() {}

    /** Calls a CCBridge global once it is bound, and returns what it pushed. */
    static List<Object> call(String global, Object... args) {
        JavaFunction fn = await(() -> LuaManager.env.rawget(global) instanceof JavaFunction f ? f : null);
        LuaCallFrame frame = new LuaCallFrame(args);
        // fn.call returns how many values it pushed. The result is a view of the first that many.
        return frame.pushed.subList(0, fn.call(frame, args.length));
    }

    static KahluaTable table(Object... items) {
        KahluaTable table = LuaManager.platform.newTable();
        // Lua arrays start at 1. A null item leaves a hole.
        for (int i = 0; i < items.length; i++) table.rawset(i + 1, items[i]);
        return table;
    }

    /** Where the player's stored login lives. */
    static Path token(String player) {
        return DATA_DIR.resolve(BridgeCore.uuidFor(player) + ".token");
    }

    static Map<Object, Object> status(String player) {
        return ((KahluaTable) call("CCBridgeStatus", player).get(0)).entries();
    }

    /** Waits for a value that is neither null nor false. */
    static <T> T await(Supplier<T> value) {
        // The wait gives up after 15 s, checking every 50 ms.
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // fail throws, so nothing is returned from here.
        return fail("timed out");
    }

    /** The next event of this type for this player or request, drained through CCBridgePoll. */
    static Map<Object, Object> event(String type, String who) {
        return await(() -> {
            List<Object> out = call("CCBridgePoll");
            if (!out.isEmpty()) {
                // Events drained but not yet asked for wait in polled, so waiting for them in a
                // different order loses none.
                for (Object ev : ((KahluaTable) out.get(0)).entries().values()) polled.add(((KahluaTable) ev).entries());
            }
            for (Iterator<Map<Object, Object>> it = polled.iterator(); it.hasNext(); ) {
                Map<Object, Object> ev = it.next();
                // Some events name the player only at the end of their message, as " for
                // <player>".
                if (type.equals(ev.get("type")) && (who.equals(ev.get("player")) || who.equals(ev.get("requestId"))
                        || String.valueOf(ev.get("message")).endsWith(" for " + who))) {
                    it.remove();
                    return ev;
                }
            }
            return null;
        });
    }

    /** Links the player and redeems the code as {@code login}; returns once the session started. */
    static void link(String player, String login) {
        assertEquals(List.of(true), call("CCBridgeLink", player));
        redeem(event("authCode", player), login);
    }

    static void redeem(Map<Object, Object> authCode, String login) {
        String player = (String) authCode.get("player");
        String url = (String) authCode.get("url");
        // The service address is everything before "/auth" in the code's URL, so service() needs
        // an earlier redeem.
        service = url.substring(0, url.indexOf("/auth"));
        assertEquals("Logged in as " + login, get(url + "&name=" + login));
        event("authRedeemed", player);
        event("sessionStarted", player);
    }

    /** A page of the stand-in service; its answer. */
    static String service(String pathAndQuery) {
        return get(service + pathAndQuery);
    }

    private static String get(String url) {
        try {
            return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                    HttpResponse.BodyHandlers.ofString()).body().trim();
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the service was sent a line that starts with {@code head}. */
    static boolean reached(String head) {
        // The stub prints each response with this prefix.
        return OUT.indexOf("[cc4j service] " + head) >= 0;
    }
}
