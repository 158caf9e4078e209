/* The rules that the web and login jobs rest on: leaderboard settings, privacy filtering, session tokens, login codes, count-from. */
package de.galvedor.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class RulesTest {
    private static final UUID U = UUID.fromString(TestServer.STEVE);

    /**
     * Builds a record whose only stat is play time in ticks, under a random uuid. 20 ticks make
     * one second.
     */
    private static PlayerRec rec(String name, long playTicks) {
        var root = JsonParser.parseString("{\"stats\":{\"minecraft:custom\":{\"minecraft:play_time\":" + playTicks + "}}}")
                .getAsJsonObject();
        return new PlayerRec(UUID.randomUUID().toString(), name, 0, 0, false, false, null,
                StatsCalc.compute(root, k -> true), StatsCalc.custom(root));
    }

    @Test
    void lbConfigCleansSizeStatsHomeGroupsAndHidesPlayers() {
        LbConfig c = LbConfig.of(250, List.of("PLAYTIME", "nope", "deaths", "deaths"), true, List.of(),
                LbConfig.DEFAULT_CUSTOM_HIDE, List.of("custom:minecraft:Jump", "Custom:Walk_One_cm", "blocksMined",
                        "custom:total_world_time", "deaths"), List.of(" Steve "), List.of("Admin", "kein name!"),
                false, true, 30, true, false);
        // 250 is clamped down to 100.
        assertEquals(100, c.size());
        // 0 is raised to 1.
        assertEquals(1, LbConfig.of(0, List.of(), true, null, null, null, null, null, false, false, -5, true, false).size());
        // PLAYTIME is matched to playTime regardless of case, nope is dropped, and the second
        // deaths is removed.
        assertEquals(List.of("playTime", "deaths"), c.stats());
        // Home keeps only allowed entries, in lowercase. The jump and total_world_time entries are
        // dropped, and so is blocksMined, which allowed refuses below.
        assertEquals(List.of("custom:walk_one_cm", "deaths"), c.home());
        // Group names are lowercased, and one with a space and ! is rejected.
        assertEquals(List.of("admin"), c.hideGroups());
        assertTrue(c.allowed("custom:walk_one_cm"));
        assertFalse(c.allowed("custom:jump"));
        assertFalse(c.allowed("blocksMined"));
        // The entry " Steve " matches steve after trimming and ignoring case.
        assertTrue(c.playerHidden(rec("steve", 72000)));
        // 1799 seconds of play is hidden and 1800 is not, so the 30 given above sits at 30
        // minutes.
        assertTrue(c.playerHidden(rec("Alex", 1799 * 20)));
        assertFalse(c.playerHidden(rec("Alex", 1800 * 20)));
    }

    @Test
    void privacyViewStripsHiddenSectionsForOthersOnly() {
        Map<String, Object> profile = new LinkedHashMap<>(Map.of("firstPlayed", 1L, "lastSeen", 2L, "online", true));
        Map<String, Object> stats = Map.of("playTime", 10L, "deaths", 2L, "distance", 5L, "travel", Map.of());
        Map<String, Long> placements = Map.of("playTime", 1L, "deaths", 3L);

        // With combat hidden from another viewer, deaths disappears from stats and placements,
        // while the other stats and firstPlayed stay.
        var combat = PrivacyView.filterProfile(profile, placements, stats, new PrivacyView.Priv(false, List.of("combat")), false);
        assertEquals(Map.of("playTime", 10L, "distance", 5L, "travel", Map.of()), combat.get("stats"));
        assertEquals(Map.of("playTime", 1L), combat.get("placements"));
        assertEquals(1L, combat.get("firstPlayed"));
        // lastSeen hides firstPlayed and online as well.
        var lastSeen = PrivacyView.filterProfile(profile, placements, stats, new PrivacyView.Priv(false, List.of("lastSeen")), false);
        assertNull(lastSeen.get("firstPlayed"));
        assertNull(lastSeen.get("online"));
        // A private profile drops stats, and the hidden list is sent empty.
        var hidden = PrivacyView.filterProfile(profile, placements, stats, new PrivacyView.Priv(true, List.of("combat")), false);
        assertNull(hidden.get("stats"));
        assertEquals(List.of(), hidden.get("hidden"));
        // The owner (last argument true) sees everything even with PRIVATE_ALL.
        var owner = PrivacyView.filterProfile(profile, placements, stats, PrivacyView.Priv.PRIVATE_ALL, true);
        assertEquals(stats, owner.get("stats"));

        Map<String, List<Map<String, Object>>> detail = Map.of(
                "custom", List.of(Map.of("key", "player_kills"), Map.of("key", "walk_one_cm")),
                "killed", List.of(Map.of("key", "zombie")), "mined", List.of(Map.of("key", "stone")));
        // Combat removes player_kills from custom and the whole killed category, but keeps mined.
        var noCombat = PrivacyView.filterDetail(detail, new PrivacyView.Priv(false, List.of("combat")), false);
        assertEquals(List.of(Map.of("key", "walk_one_cm")), noCombat.get("custom"));
        assertFalse(noCombat.containsKey("killed"));
        assertTrue(noCombat.containsKey("mined"));
        // Other viewers get an empty detail map for a fully private profile.
        assertEquals(Map.of(), PrivacyView.filterDetail(detail, PrivacyView.Priv.PRIVATE_ALL, false));
    }

    @Test
    void privacyRulesAcceptOnlyWellFormedValues() {
        // Duplicate sections are removed while their order is kept.
        var v = PrivacyRules.validate(JsonParser.parseString("{\"private\":false,\"hidden\":[\"combat\",\"travel\",\"combat\"]}"));
        assertEquals(List.of("combat", "travel"), v.hidden());
        // 21 entries are refused even though all are the same valid value.
        List<String> many = new ArrayList<>(Collections.nCopies(21, "\"combat\""));
        // These are refused: an unknown section, a non-boolean private, a missing hidden, hidden
        // as a string, a root array and the overlong list.
        for (String bad : List.of("{\"private\":false,\"hidden\":[\"secret\"]}", "{\"private\":1,\"hidden\":[]}",
                "{\"private\":true}", "{\"private\":true,\"hidden\":\"combat\"}", "[]",
                "{\"private\":true,\"hidden\":[" + String.join(",", many) + "]}")) {
            // The input is passed as the failure message, so a failing case names itself.
            assertNull(PrivacyRules.validate(JsonParser.parseString(bad)), bad);
        }
    }

    @Test
    void sessionTokensVerifyOnlyUntouchedUnexpiredAndRateLimitSlides() {
        Session s = new Session("k".repeat(32));
        String token = s.sign(U, "Steve", 1000);
        assertEquals(new Session.Data(U, "Steve"), s.verify(token, 2000));
        // At exactly SESSION_MS after signing, the token is already expired.
        assertNull(s.verify(token, 1000 + Session.SESSION_MS));
        // A Session built with a different key rejects the token.
        assertNull(new Session("x".repeat(32)).verify(token, 2000));
        // Alex's payload joined to Steve's signature must fail.
        String forged = s.sign(UUID.randomUUID(), "Alex", 1000).split("\\.")[0] + "." + token.split("\\.")[1];
        assertNull(s.verify(forged, 2000));
        // A token with an extra dot part is rejected.
        assertNull(s.verify(token + ".x", 2000));

        // LOGIN_LIMIT attempts from one address pass and the next, at time 10, is refused. Another
        // address keeps its own count.
        for (int i = 0; i < Session.LOGIN_LIMIT; i++) assertTrue(s.rateLimit("1.2.3.4", i));
        assertFalse(s.rateLimit("1.2.3.4", 10));
        assertTrue(s.rateLimit("5.6.7.8", 10));
        // Once LOGIN_WINDOW_MS has passed, the earliest attempt has left the window and a new
        // attempt passes.
        assertTrue(s.rateLimit("1.2.3.4", Session.LOGIN_WINDOW_MS));
    }

    @Test
    void loginCodesAreSingleUseReplacedByANewOneAndExpire() {
        // A one-element array lets the lambda's clock be moved forward.
        long[] now = { 1000 };
        LoginCodes codes = new LoginCodes(() -> now[0]);
        String first = codes.issue(U, "Steve");
        String second = codes.issue(U, "Steve");
        assertTrue(second.matches("[" + LoginCodes.ALPHABET + "]{6}"));
        // Issuing again replaces the first code. If both happen to be equal, the fixed XXXXXX is
        // tried instead.
        assertNull(codes.redeem(first.equals(second) ? "XXXXXX" : first));
        // Codes are matched without regard to case.
        assertEquals(U, codes.redeem(second.toLowerCase()).uuid());
        assertNull(codes.redeem(second));
        String late = codes.issue(U, "Steve");
        // At exactly TTL_MS after issue the code is expired.
        now[0] += LoginCodes.TTL_MS;
        assertNull(codes.redeem(late));
    }

    @Test
    void countFromParsesInItsZoneAndSubtractionClampsAtZero() {
        // A date alone means midnight in the given zone.
        Baseline.Start day = Baseline.parse("2026-12-06", "UTC");
        assertEquals("2026-12-06 00:00", day.key());
        // Berlin is UTC+1 in December, so 01:00 there is midnight UTC.
        assertEquals(Baseline.parse("2026-12-06T01:00", "Europe/Berlin").ms(), day.ms());
        // Blank input means no count-from date.
        assertNull(Baseline.parse(" ", "UTC"));
        // Seconds aren't accepted in the time, and an unknown zone is refused as well.
        assertThrows(IllegalArgumentException.class, () -> Baseline.parse("2026-12-06 18:00:00", "UTC"));
        assertThrows(IllegalArgumentException.class, () -> Baseline.parse("2026-12-06", "Mars/Base"));

        // max keeps the larger value per key. a is max(5, 3) = 5, and b comes only from the second
        // map.
        var merged = Baseline.max(Map.of("c", Map.of("a", 5L)), Map.of("c", new HashMap<>(Map.of("a", 3L, "b", 9L))));
        assertEquals(Map.of("c", Map.of("a", 5L, "b", 9L)), merged);
        var world = JsonParser.parseString("{\"stats\":{\"c\":{\"a\":4,\"b\":20,\"d\":1}}}").getAsJsonObject();
        // Subtraction clamps at 0: a is 4 - 5, which becomes 0, b is 20 - 9 = 11, and d has no
        // baseline and stays 1.
        assertEquals("{\"stats\":{\"c\":{\"a\":0,\"b\":11,\"d\":1}}}", Baseline.subtract(world, merged).toString());
    }
}
