/*
 * Web jobs J3 and J6 to J13 over HTTP, with StatsAddon enabled in the stand-in host and the
 * LiteBans/LuckPerms tables of the local MariaDB filled by each test.
 */
package de.galvedor.stats;

import static de.galvedor.stats.TestServer.ALEX;
import static de.galvedor.stats.TestServer.BEDI;
import static de.galvedor.stats.TestServer.STEVE;
import static de.galvedor.stats.TestServer.await;
import static de.galvedor.stats.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebJobsTest {
    @TempDir
    Path tmp;
    Path dir;

    @BeforeEach
    void setUp() throws Exception {
        TestServer.freshDb();
        dir = TestServer.folder(tmp);
        TestServer.playTime(dir, STEVE, 3600);
        TestServer.playTime(dir, ALEX, 1800);
        TestServer.playTime(dir, BEDI, 900);
    }

    private static TestServer started(TestServer s) {
        await(() -> s.addon.players().size() == 3, "Cache");
        return s;
    }

    private static List<String> names(JsonArray array) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : array) out.add(e.getAsJsonObject().get("name").getAsString());
        return out;
    }

    private static JsonObject obj(TestServer.Res res) {
        return res.json().getAsJsonObject();
    }

    @Test
    void j3StatusShowsOnlinePlayersAndTheTeamFromLuckPerms() throws Exception {
        sql("INSERT INTO luckperms_user_permissions (uuid, permission) VALUES (?, 'group.admin'), (?, 'group.default')", ALEX, ALEX);
        sql("INSERT INTO luckperms_user_permissions (uuid, permission, expiry) VALUES (?, 'group.moderator', 1)", STEVE);
        sql("INSERT INTO luckperms_group_permissions (name, permission) VALUES ('admin', 'displayname.Administrator'), ('admin', 'weight.100')");
        try (TestServer s = started(new TestServer(dir, Map.of()))) {
            s.run("join Steve " + STEVE);
            await(() -> s.addon.snapshot().online() == 1, "Snapshot");
            JsonObject status = obj(s.anonGet("/api/status"));
            assertEquals(1, status.get("playersOnline").getAsInt());
            assertEquals(20.0, status.get("tps").getAsDouble());
            assertEquals(List.of("Steve"), names(status.getAsJsonArray("players")));
            JsonArray team = status.getAsJsonArray("team");
            assertEquals(List.of("Alex"), names(team));
            JsonObject alex = team.get(0).getAsJsonObject();
            assertEquals("admin", alex.get("rank").getAsString());
            JsonObject group = alex.getAsJsonArray("groups").get(0).getAsJsonObject();
            assertEquals("Administrator", group.get("label").getAsString());
            assertEquals(100, group.get("weight").getAsInt());
            assertFalse(alex.get("online").getAsBoolean());
        }
    }

    @Test
    void j6LoginWithACodeGivesASessionWrongOrUsedCodesAreRefusedAndLogoutEndsIt() throws Exception {
        try (TestServer s = started(new TestServer(dir, Map.of()))) {
            s.run("join Steve " + STEVE);
            TestServer.Res login = s.login("Steve");
            assertEquals(200, login.status());
            assertTrue(login.setCookie().startsWith("sd_session=") && login.setCookie().contains("HttpOnly"));
            JsonObject me = obj(s.get("/api/me"));
            assertEquals(STEVE, me.get("uuid").getAsString());
            assertEquals("Steve", me.get("name").getAsString());
            assertFalse(me.getAsJsonObject("privacy").get("private").getAsBoolean());

            String used = s.output().replaceAll("(?s).*Anmelde-Code: (\\w+).*", "$1");
            assertEquals(401, s.post("/api/login", "{\"code\":\"" + used + "\"}").status());
            for (int i = 0; i < 3; i++) assertEquals(401, s.post("/api/login", "{\"code\":\"ZZZZZZ\"}").status());
            assertEquals(429, s.post("/api/login", "{\"code\":\"ZZZZZZ\"}").status());

            assertEquals(200, s.post("/api/logout", "").status());
            assertEquals(401, s.get("/api/me").status());
        }
    }

    @Test
    void loginBehindATrustedProxyLimitsPerForwardedAddressAndMarksTheCookieSecure() throws Exception {
        try (TestServer s = started(new TestServer(dir, Map.of("web.behind-proxy", true)))) {
            String wrong = "{\"code\":\"ZZZZZZ\"}";
            for (int i = 0; i < Session.LOGIN_LIMIT; i++) {
                assertEquals(401, s.post("/api/login", wrong, "X-Forwarded-For", "203.0.113.1").status());
            }
            assertEquals(429, s.post("/api/login", wrong, "X-Forwarded-For", "198.51.100.9, 203.0.113.1").status());
            assertEquals(401, s.post("/api/login", wrong, "X-Forwarded-For", "203.0.113.2").status());
            s.run("join Steve " + STEVE);
            assertFalse(s.login("Steve").setCookie().contains("Secure"));
            assertTrue(s.login("Steve", "X-Forwarded-Proto", "https").setCookie().contains("; Secure"));
        }
    }

    @Test
    void j7PrivacyIsStoredObeyedByProfileAndLeaderboardsAndKeptAcrossRestart() throws Exception {
        try (TestServer s = started(new TestServer(dir, Map.of()))) {
            assertEquals(401, s.post("/api/privacy", "{\"private\":true,\"hidden\":[]}").status());
            s.run("join Steve " + STEVE);
            s.login("Steve");
            assertEquals(400, s.post("/api/privacy", "{\"private\":\"ja\",\"hidden\":[]}").status());
            assertEquals(400, s.post("/api/privacy", "{kaputt").status());
            JsonObject stored = obj(s.post("/api/privacy", "{\"private\":true,\"hidden\":[\"combat\"]}"));
            assertTrue(stored.get("private").getAsBoolean());
            assertEquals("combat", stored.getAsJsonArray("hidden").get(0).getAsString());

            JsonObject other = obj(s.anonGet("/api/profile?name=Steve"));
            assertTrue(other.get("stats").isJsonNull());
            assertTrue(other.get("private").getAsBoolean());
            assertEquals(List.of("Alex", "Bedi"),
                    names(obj(s.anonGet("/api/leaderboard?stat=playTime")).getAsJsonArray("entries")));
            JsonObject own = obj(s.get("/api/profile?name=Steve"));
            assertEquals(3600, own.getAsJsonObject("stats").get("playTime").getAsLong());
            assertTrue(own.get("isOwner").getAsBoolean());
        }
        try (TestServer s = started(new TestServer(dir, Map.of()))) {
            assertTrue(obj(s.anonGet("/api/profile?name=Steve")).get("private").getAsBoolean());
        }
    }

    @Test
    void j8PunishmentListsByTypePagedActiveOnlyWithNames() throws Exception {
        long now = System.currentTimeMillis();
        sql("INSERT INTO litebans_bans (uuid, reason, banned_by_name, time, until) VALUES (?, 'Griefing', 'Mod', ?, -1)", STEVE, now - 1000);
        sql("INSERT INTO litebans_bans (uuid, reason, time, until) VALUES (?, 'Alt', ?, ?)", ALEX, now - 5000, now - 2000);
        sql("INSERT INTO litebans_mutes (uuid, reason, time, until, active, removed_by_name, removed_by_date)"
                + " VALUES (?, 'Spam', ?, -1, 0, 'Mod', NOW())", STEVE, now - 3000);
        sql("INSERT INTO litebans_warnings (uuid, reason, time) SELECT ?, CONCAT('w', seq), seq FROM seq_1_to_26", ALEX);
        sql("INSERT INTO litebans_history (uuid, name) VALUES (?, 'Steve'), (?, 'Alex')", STEVE, ALEX);
        try (TestServer s = started(new TestServer(dir, Map.of()))) {
            JsonObject all = obj(s.anonGet("/api/punishments?type=all"));
            assertEquals(29, all.get("total").getAsLong());
            assertEquals(2, all.get("pages").getAsInt());
            JsonArray items = all.getAsJsonArray("items");
            assertEquals(List.of("Steve", "Steve", "Alex"), names(items).subList(0, 3));
            JsonObject ban = items.get(0).getAsJsonObject();
            assertEquals("ban", ban.get("type").getAsString());
            assertTrue(ban.get("active").getAsBoolean());
            assertEquals("Mod", ban.get("staffName").getAsString());
            assertFalse(items.get(1).getAsJsonObject().get("active").getAsBoolean());

            JsonObject warns = obj(s.anonGet("/api/punishments?type=warn&page=2"));
            assertEquals(1, warns.getAsJsonArray("items").size());
            JsonObject active = obj(s.anonGet("/api/punishments?type=ban&active=true"));
            assertEquals(1, active.get("total").getAsLong());
            assertEquals(400, s.anonGet("/api/punishments?type=jail").status());
            assertEquals(400, s.anonGet("/api/punishments?page=0").status());
        }
    }

    @Test
    void j9SearchFindsKnownPlayersHistoryNamesAndLuckPermsPlayersByPrefix() throws Exception {
        sql("INSERT INTO litebans_history (uuid, name) VALUES (?, 'Alexander')", ALEX);
        sql("INSERT INTO luckperms_players (uuid, username) VALUES ('33333333-3333-3333-3333-333333333333', 'alfred')");
        try (TestServer s = started(new TestServer(dir, Map.of()))) {
            assertEquals(List.of("Alexander", "alfred"), names(s.anonGet("/api/search?q=Al").json().getAsJsonArray()));
            assertEquals(List.of("Steve"), names(s.anonGet("/api/search?q=st").json().getAsJsonArray()));
        }
    }

    @Test
    void j10ProfileShowsStatsRankGroupsPunishmentsAndPlacements() throws Exception {
        sql("INSERT INTO luckperms_user_permissions (uuid, permission) VALUES (?, 'group.moderator')", ALEX);
        sql("INSERT INTO litebans_kicks (uuid, reason, time) VALUES (?, 'AFK', 1)", ALEX);
        try (TestServer s = started(new TestServer(dir, Map.of()))) {
            JsonObject p = obj(s.anonGet("/api/profile?name=alex"));
            assertEquals(ALEX, p.get("uuid").getAsString());
            assertEquals("Alex", p.get("name").getAsString());
            assertEquals("moderator", p.get("rank").getAsString());
            assertEquals("Moderator", p.getAsJsonArray("groups").get(0).getAsJsonObject().get("label").getAsString());
            assertEquals(1800, p.getAsJsonObject("stats").get("playTime").getAsLong());
            assertEquals("AFK", p.getAsJsonArray("punishments").get(0).getAsJsonObject().get("reason").getAsString());
            assertEquals(2, p.getAsJsonObject("placements").get("playTime").getAsLong());
            assertEquals(404, s.anonGet("/api/profile?name=Niemand").status());
        }
    }

    @Test
    void j11DetailListsEveryCategoryWithGermanNamesAndRefusesAPrivateProfile() throws Exception {
        TestServer.stats(dir, STEVE, "\"minecraft:custom\":{\"minecraft:play_time\":72000,\"minecraft:jump\":9},"
                + "\"minecraft:killed\":{\"minecraft:zombie\":4,\"minecraft:creeper\":6}");
        try (TestServer s = started(new TestServer(dir, Map.of()))) {
            JsonObject categories = obj(s.anonGet("/api/detail?name=Steve")).getAsJsonObject("categories");
            JsonObject first = categories.getAsJsonArray("custom").get(0).getAsJsonObject();
            assertEquals("play_time", first.get("key").getAsString());
            assertEquals("Spielzeit", first.get("name").getAsString());
            assertEquals(List.of("Creeper", "Zombie"), names(categories.getAsJsonArray("killed")));

            s.run("join Steve " + STEVE);
            s.login("Steve");
            s.post("/api/privacy", "{\"private\":true,\"hidden\":[]}");
            assertEquals(403, s.anonGet("/api/detail?name=Steve").status());
            assertEquals(200, s.get("/api/detail?name=Steve").status());
        }
    }

    @Test
    void j12LeaderboardsMenuHomeOneStatPlatformHiddenPlayersAndOwnPlacement() throws Exception {
        sql("INSERT INTO litebans_bans (uuid, reason, time, until) VALUES (?, 'x', 1, -1)", BEDI);
        sql("INSERT INTO luckperms_user_permissions (uuid, permission) VALUES (?, 'group.admin')", ALEX);
        try (TestServer s = started(new TestServer(dir, Map.of("leaderboards.hide.team", true)))) {
            JsonObject menu = obj(s.anonGet("/api/leaderboards"));
            assertEquals("playTime", menu.getAsJsonArray("keys").get(0).getAsJsonObject().get("stat").getAsString());
            assertEquals("Spielzeit", menu.getAsJsonArray("keys").get(0).getAsJsonObject().get("label").getAsString());
            JsonObject home = s.anonGet("/api/leaderboards/home").json().getAsJsonArray().get(0).getAsJsonObject();
            assertEquals(List.of("Steve"), names(home.getAsJsonArray("entries")));
            assertEquals(404, s.anonGet("/api/leaderboard?stat=nichts").status());
        }
        try (TestServer s = started(new TestServer(dir, Map.of("leaderboards.hide.team", false,
                "leaderboards.hide.banned", false)))) {
            assertEquals(List.of("Bedi"), names(obj(s.anonGet("/api/leaderboard?stat=playTime&platform=bedrock")).getAsJsonArray("entries")));
            s.run("join Alex " + ALEX);
            s.login("Alex");
            JsonObject me = obj(s.get("/api/leaderboard?stat=playTime")).getAsJsonObject("me");
            assertEquals(2, me.get("rank").getAsInt());
            assertEquals(3, me.get("of").getAsInt());
        }
        try (TestServer s = started(new TestServer(dir, Map.of("leaderboards.require-login", true)))) {
            assertEquals(401, s.anonGet("/api/leaderboards").status());
            assertEquals(401, s.anonGet("/api/leaderboard?stat=playTime").status());
        }
    }

    @Test
    void j13RecentListsAPlayerWhoJoinedAndQuit() throws Exception {
        try (TestServer s = started(new TestServer(dir, Map.of()))) {
            s.run("join Alex " + ALEX);
            s.run("quit Alex");
            await(() -> s.player(ALEX).lastSeen() > 0, "lastSeen im Cache");
            JsonObject first = s.anonGet("/api/recent").json().getAsJsonArray().get(0).getAsJsonObject();
            assertEquals("Alex", first.get("name").getAsString());
            assertFalse(first.get("online").getAsBoolean());
        }
    }
}
