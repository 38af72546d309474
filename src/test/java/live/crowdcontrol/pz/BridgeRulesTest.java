/*
 * Checks the rules the jobs rest on: which stored logins are resumed, when a request stops
 * accepting responses, how effect fields are normalised, where effect registration stops, and what
 * link refuses. A single player is linked and effects are registered once before all tests, and
 * every test shares Game's agent, so queued events and printed output build up across tests.
 */
package live.crowdcontrol.pz;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static live.crowdcontrol.pz.Game.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules and error paths the jobs rest on. */
class BridgeRulesTest {

    @BeforeAll
    static void linkStreamer() {
        link("Max", "MaxCC");
        // The null leaves a hole at index 2, so afterHole is never registered; the test at the end
        // of this file checks this.
        call("CCBridgeRegisterEffects", table("heal", null, "afterHole"));
    }

    /**
     * Writes the token file before the player comes online, so the stub's connect reads it.
     */
    private static Path storeToken(String player, String jwt) throws Exception {
        Path file = token(player);
        Files.writeString(file, jwt);
        return file;
    }

    /**
     * An unsigned JWT-shaped token: an empty JSON header, the given claims base64url-encoded
     * without padding, and the literal signature "sig".
     */
    private static String jwt(String claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    @Test
    void storedLoginsAreResumedOnlyWhenUsable() throws Exception {
        // "not-a-jwt" has no second dot-separated part, so the login is not resumed and the file
        // is deleted.
        Path malformed = storeToken("Jo", "not-a-jwt");
        call("CCBridgePlayerOnline", "Jo");
        assertFalse(Files.exists(malformed));

        // An exp only one hour away is still treated as unusable, and that file is deleted too; a
        // token with no exp at all is resumed below.
        long soon = Instant.now().plusSeconds(3600).getEpochSecond();
        Path expiring = storeToken("Kim", jwt("{\"name\":\"KimCC\",\"exp\":" + soon + "}"));
        call("CCBridgePlayerOnline", "Kim");
        assertFalse(Files.exists(expiring));

        storeToken("Lee", jwt("{\"name\":\"LeeCC\"}"));
        call("CCBridgePlayerOnline", "Lee");
        event("sessionStarted", "Lee");
        assertEquals("LeeCC", status("Lee").get("ccName"));
        assertEquals(false, status("Jo").get("connected"));
        assertEquals(false, status("Kim").get("connected"));
    }

    @Test
    void onlyAFinalStatusEndsARequestAndBadResponsesReachNothing() {
        String id = service("/effect?name=MaxCC&effect=heal");
        // The duration passed as the string "12.7" is reported as 12ms.
        call("CCBridgeRespond", id, "timedBegin", "", "12.7");
        assertTrue(reached(id + " TIMED_BEGIN \"\" 12ms"));
        call("CCBridgeRespond", id, "success");
        // After success, nothing else may reach the service: a second status for the closed
        // request, an id that is not a UUID, and an unknown status word must all leave OUT
        // unchanged. Opening a new effect prints nothing either, which before == opened checks.
        int before = OUT.length();
        call("CCBridgeRespond", id, "failPermanent");
        call("CCBridgeRespond", "not-a-uuid", "success");
        String open = service("/effect?name=MaxCC&effect=heal");
        int opened = OUT.length();
        call("CCBridgeRespond", open, "explode");
        assertEquals(before, opened);
        assertEquals(opened, OUT.length());
        assertTrue(reached(id + " SUCCESS"));
    }

    @Test
    void effectEventsCountAtLeastOneAndHideAnonymousViewers() {
        // anonymous=true blanks the viewer, and quantity=0 is raised to 1.
        String id = service("/effect?name=MaxCC&effect=heal&viewer=Ann&anonymous=true&quantity=0");
        Map<Object, Object> effect = event("effect", id);
        assertEquals("", effect.get("viewer"));
        assertEquals(1.0, effect.get("quantity"));
    }

    @Test
    void registeringStopsAtTheFirstNil() {
        assertEquals("Unknown effect.", service("/effect?name=MaxCC&effect=afterHole"));
    }

    @Test
    void linkRefusesALinkedPlayerAndABridgeWithoutCredentials(@TempDir Path empty) throws Exception {
        // Max is already linked from the setup above, so link is refused with a message naming the
        // login.
        assertEquals(List.of(false, "Already linked as MaxCC. Use /cc unlink first."), call("CCBridgeLink", "Max"));
        // The empty folder has no ccbridge.properties, so no app-id is loaded and link is refused;
        // the property is then restored so later BridgeConfig.load calls find the test settings.
        System.setProperty("ccbridge.dataDir", empty.toString());
        try {
            assertArrayEquals(new Object[]{false, "The bridge has no Crowd Control app credentials configured."},
                    new BridgeCore(BridgeConfig.load()).link("Max"));
        } finally {
            System.setProperty("ccbridge.dataDir", DATA_DIR.toString());
        }
    }

    @Test
    void aSecondAgentLoadIsIgnored() {
        // premain already ran in Game's static block, so this second load only prints the
        // duplicate notice.
        CCAgent.agentmain(null, null);
        assertTrue(OUT.indexOf("Already loaded in this JVM; ignoring duplicate agent load.") >= 0);
    }
}
