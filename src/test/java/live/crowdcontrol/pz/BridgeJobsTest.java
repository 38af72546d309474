/*
 * Drives each CCBridge Lua global the way the game would, through the Game helpers: call invokes
 * the bound JavaFunction, event drains CCBridgePoll until a matching event appears, link and
 * redeem log a player in through the loopback service, and reached searches what the service
 * printed. Every test shares the one agent that Game starts and one data folder, so each test uses
 * its own player names to keep stored logins and queued events apart. Events that event() drains
 * but does not match stay in Game's shared list for later tests.
 */
package live.crowdcontrol.pz;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.JavaFunction;
import zombie.Lua.LuaManager;

import static live.crowdcontrol.pz.Game.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test for each job the agent offers, through the globals as the game calls them. */
class BridgeJobsTest {

    /**
     * The test below passes only once every one of these eleven names is a JavaFunction in
     * LuaManager.env.
     */
    private static final List<String> GLOBALS = List.of("CCBridgeVersion", "CCBridgePoll", "CCBridgeLink",
            "CCBridgeReconnect", "CCBridgeUnlink", "CCBridgeStatus", "CCBridgePlayerOnline",
            "CCBridgePlayerOffline", "CCBridgeRespond", "CCBridgeOpenUrl", "CCBridgeRegisterEffects");

    @Test
    void globalsAreBoundAndBoundAgainWhenTheEnvironmentIsReplaced() {
        // Two rounds: the first waits for the bindings in the current environment, then an empty
        // table replaces it, and the second round passes only if the agent notices the new table
        // and binds every global again. The loop also ends by replacing the environment, so later
        // calls rely on await inside call to wait for that rebinding.
        for (int reloads = 0; reloads < 2; reloads++) {
            await(() -> GLOBALS.stream().allMatch(name -> LuaManager.env.rawget(name) instanceof JavaFunction));
            LuaManager.env = LuaManager.platform.newTable();
        }
    }

    @Test
    void versionIsTheBridgeVersion() {
        assertEquals(List.of("2.0.4"), call("CCBridgeVersion"));
    }

    @Test
    void linkGivesACodeWhoseRedemptionStartsTheSession() {
        assertEquals(List.of(true), call("CCBridgeLink", "Bob"));
        assertEquals(true, event("status", "Bob").get("connected"));
        Map<Object, Object> code = event("authCode", "Bob");
        // 180 is the stub's default code lifetime, reported as a Lua number, which is a double.
        assertEquals(180.0, code.get("expiresInSec"));
        assertTrue(((String) code.get("url")).endsWith("/auth?code=" + code.get("code")));
        // Redeeming makes the stub write the token file and fire AUTHENTICATED, after which the
        // bridge starts the session; redeem has already drained authRedeemed and sessionStarted.
        redeem(code, "BobCC");
        assertTrue(Files.exists(token("Bob")));
        // An empty result means nothing else is queued, so the link produced no extra events
        // beyond those drained above.
        assertEquals(List.of(), call("CCBridgePoll"));
        assertEquals(Map.of("linked", true, "ccName", "BobCC", "sessionActive", true, "connected", true),
                status("Bob"));
    }

    @Test
    void onlyRegisteredEffectsCanBeSentAndTheyArriveAsEvents() {
        link("Cid", "CidCC");
        // heal is listed twice; the stub's addEffect refuses the second copy, and the effect still
        // works below.
        call("CCBridgeRegisterEffects", table("heal", "heal", "spawn"));
        String requestId = service("/effect?name=CidCC&effect=heal&viewer=Ann&quantity=3&durationMs=1500");
        // An unregistered effect gets a 400 from the service, but get returns the body whatever
        // the status, so the reason text is compared.
        assertEquals("Unknown effect.", service("/effect?name=CidCC&effect=unregistered"));
        Map<Object, Object> effect = event("effect", requestId);
        // quantity=3 and durationMs=1500 arrive as Lua numbers 3.0 and 1500.0.
        assertEquals(Map.of("type", "effect", "requestId", requestId, "effectId", "heal", "player", "Cid",
                "viewer", "Ann", "durationMs", 1500.0, "quantity", 3.0), effect);
    }

    @Test
    void everyResponseStatusReachesTheService() {
        link("Dee", "DeeCC");
        call("CCBridgeRegisterEffects", table("heal"));
        for (String status : List.of("success", "failTemporary", "failPermanent")) {
            String id = service("/effect?name=DeeCC&effect=heal");
            call("CCBridgeRespond", id, status, "done");
            // The status name becomes upper snake case in the service line, for example
            // failTemporary becomes fail_Temporary and then FAIL_TEMPORARY, giving "<id>
            // FAIL_TEMPORARY \"done\" 0ms"; plain responses report 0ms.
            assertTrue(reached(id + " " + status.replaceAll("([A-Z])", "_$1").toUpperCase() + " \"done\" 0ms"), status);
        }
        String id = service("/effect?name=DeeCC&effect=heal&durationMs=9000");
        call("CCBridgeRespond", id, "timedBegin", "", 9000.0);
        call("CCBridgeRespond", id, "timedPause");
        call("CCBridgeRespond", id, "timedResume");
        // The 5.0 passed with timedEnd does not reach the service, which reports 0ms below, while
        // timedBegin's 9000.0 is reported as 9000ms.
        call("CCBridgeRespond", id, "timedEnd", "over", 5.0);
        assertTrue(reached(id + " TIMED_BEGIN \"\" 9000ms"));
        assertTrue(reached(id + " TIMED_PAUSE"));
        assertTrue(reached(id + " TIMED_RESUME"));
        assertTrue(reached(id + " TIMED_END \"over\" 0ms"));
    }

    @Test
    void unlinkStopsTheSessionAndForgetsTheLogin() {
        link("Eve", "EveCC");
        // Unlink fires sessionStopped and deletes the token file; the status table then has no
        // ccName key at all.
        call("CCBridgeUnlink", "Eve");
        event("sessionStopped", "Eve");
        assertFalse(Files.exists(token("Eve")));
        assertEquals(Map.of("linked", false, "sessionActive", false, "connected", false), status("Eve"));
    }

    @Test
    void reconnectResumesAStoredLoginElseGivesACode() {
        link("Fay", "FayCC");
        // With the token file present, reconnect resumes the login; after the unlink below there
        // is no file, so reconnect falls back to a fresh auth code.
        assertEquals(List.of(true, "reconnected"), call("CCBridgeReconnect", "Fay"));
        event("sessionStarted", "Fay");
        assertEquals(true, status("Fay").get("linked"));
        call("CCBridgeUnlink", "Fay");
        assertEquals(List.of(true, "code"), call("CCBridgeReconnect", "Fay"));
        event("authCode", "Fay");
    }

    @Test
    void leavingDropsTheConnectionAndJoiningResumesTheStoredLogin() {
        link("Gus", "GusCC");
        // Going offline keeps the token file, so coming online below resumes the login without a
        // new code.
        call("CCBridgePlayerOffline", "Gus");
        assertTrue(Files.exists(token("Gus")));
        assertEquals(Map.of("linked", false, "sessionActive", false, "connected", false), status("Gus"));
        call("CCBridgePlayerOnline", "Gus");
        event("sessionStarted", "Gus");
        assertEquals(Map.of("linked", true, "ccName", "GusCC", "sessionActive", true, "connected", true),
                status("Gus"));
    }

    @Test
    void openUrlRefusesWhatIsNotHttp() {
        // A file: URL is refused with a single false.
        assertEquals(List.of(false), call("CCBridgeOpenUrl", "file:///etc/passwd"));
    }

    @Test
    void anExpiredCodeOrLoginIsReportedAndAnExpiredLoginGetsANewCode() {
        // The stub reads this property each time it makes a code, so a 1 s lifetime makes the code
        // expire and report authError; the property is cleared before the later link so that link
        // gets 180 s.
        System.setProperty("cc4j.codeSeconds", "1");
        try {
            call("CCBridgeLink", "Hal");
            event("authCode", "Hal");
            event("authError", "Hal");
        } finally {
            System.clearProperty("cc4j.codeSeconds");
        }
        link("Hal", "HalCC");
        // /expire fires AUTH_EXPIRED; the bridge then reports the expired login, deletes the token
        // file and asks for a new code.
        service("/expire?name=HalCC");
        assertTrue(((String) event("authError", "Hal").get("message")).contains("login expired"));
        assertFalse(Files.exists(token("Hal")));
        event("authCode", "Hal");
    }

    @Test
    void aDroppedConnectionIsReported() {
        link("Ida", "IdaCC");
        // This is the status event queued by link's connection, which link itself left undrained.
        assertEquals(true, event("status", "Ida").get("connected"));
        // /drop closes the stub connection and fires DISCONNECTED, which the bridge turns into a
        // status event with connected false.
        assertEquals("Connection dropped", service("/drop?name=IdaCC"));
        assertEquals(false, event("status", "Ida").get("connected"));
        assertEquals(false, status("Ida").get("connected"));
    }
}
