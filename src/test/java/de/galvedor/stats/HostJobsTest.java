/* Jobs J1, J2, J4, J5 and J14: StatsAddon enabled in the stand-in host on a temporary server folder. */
package de.galvedor.stats;

import static de.galvedor.stats.TestServer.BEDI;
import static de.galvedor.stats.TestServer.STEVE;
import static de.galvedor.stats.TestServer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts a TestServer on a folder under tmp and closes it with try-with-resources. After
 * close its web server no longer answers.
 */
class HostJobsTest {
    /**
     * JUnit gives each test its own empty directory, so config and stats files don't carry over
     * between tests.
     */
    @TempDir
    Path tmp;

    @BeforeAll
    static void db() throws Exception {
        // The database is reset once for the whole class, not before each test.
        TestServer.freshDb();
    }

    private String secret(Path dir) throws IOException {
        String cfg = Files.readString(dir.resolve("plugins/awd/addons/awd-stats/config.yml"));
        // (?s) lets .* run over line breaks, so the whole file text is replaced by the hex after
        // session-secret:. If that key is absent, the text stays unchanged and the length check
        // fails.
        return cfg.replaceAll("(?s).*session-secret: ([0-9a-f]+).*", "$1");
    }

    @Test
    void j1EnableKeepsSecretServesAndDisableStopsTheWebServer() throws Exception {
        Path dir = TestServer.folder(tmp.resolve("a"));
        String secret;
        TestServer first = new TestServer(dir, Map.of());
        try (first) {
            assertTrue(first.enabled);
            secret = secret(dir);
            assertEquals(64, secret.length());
            assertEquals(200, first.anonGet("/api/recent").status());
        }
        // After close the port no longer answers, so the request fails with an IOException.
        assertThrows(IOException.class, () -> first.anonGet("/api/recent"));
        try (TestServer again = new TestServer(dir, Map.of())) {
            // A second start on the same folder must reuse the secret written by the first. A
            // different secret would no longer verify cookies signed before.
            assertEquals(secret, secret(dir));
        }
        // Port 0 binds a free loopback port. Holding it open makes web.port collide, so the web
        // server cannot start.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             TestServer busy = new TestServer(TestServer.folder(tmp.resolve("b")), Map.of("web.port", taken.getLocalPort()))) {
            // A failed bind leaves the addon disabled.
            assertFalse(busy.enabled);
            assertTrue(busy.output().contains("Webserver konnte nicht starten"));
        }
    }

    @Test
    void j2StatsFilesReachThePlayersListAndNewFilesTheNextRebuild() throws Exception {
        Path dir = TestServer.folder(tmp);
        TestServer.stats(dir, STEVE, "\"minecraft:custom\":{\"minecraft:play_time\":72000,"
                + "\"minecraft:walk_one_cm\":500,\"minecraft:fall_one_cm\":300},"
                + "\"minecraft:mined\":{\"minecraft:stone\":5},\"minecraft:used\":{\"minecraft:stone\":2,\"minecraft:bread\":7}");
        try (TestServer s = new TestServer(dir, Map.of())) {
            // Stats files are read in the background, so the test polls until Steve is cached.
            await(() -> s.player(STEVE) != null, "Steve im Cache");
            StatsCalc.Stats st = s.player(STEVE).stats();
            // 72000 ticks at 20 per second give 3600 seconds.
            assertEquals(3600, st.playTime());
            assertEquals(5, st.blocksMined());
            // Only the stone use counts as placed. The 7 bread uses are left out.
            assertEquals(2, st.blocksPlaced());
            // distance equals walk_one_cm alone here, and the 300 fall centimetres don't add to
            // it.
            assertEquals(500, st.distance());
            assertEquals("Steve", s.player(STEVE).name());
            TestServer.playTime(dir, BEDI, 60);
            // A file written while the server runs is picked up by a later rebuild, hence the
            // poll.
            await(() -> s.player(BEDI) != null, "neue Datei beim naechsten Aufbau gelesen");
        }
    }

    @Test
    void j4JoinQuitAndBedrockDeviceKeptAcrossRestart() throws Exception {
        Path dir = TestServer.folder(tmp);
        TestServer.playTime(dir, STEVE, 60);
        TestServer.playTime(dir, BEDI, 30);
        try (TestServer s = new TestServer(dir, Map.of())) {
            await(() -> s.player(BEDI) != null, "Cache");
            s.run("join Steve " + STEVE);
            s.run("join Bedi " + BEDI + " ANDROID");
            assertTrue(s.player(STEVE).online());
            assertEquals("ANDROID", s.player(BEDI).deviceOs());
            s.run("quit Steve");
            assertFalse(s.player(STEVE).online());
        }
        // The second start has no join, so the device must come from stored data.
        try (TestServer s = new TestServer(dir, Map.of())) {
            await(() -> s.player(BEDI) != null, "Cache");
            assertEquals("ANDROID", s.player(BEDI).deviceOs());
            var entries = s.anonGet("/api/leaderboard?stat=playTime").json().getAsJsonObject().getAsJsonArray("entries");
            // Bedi has less play time (30 against 60), so it is the second entry, and ANDROID
            // shows up as the device class mobile.
            assertEquals("mobile", entries.get(1).getAsJsonObject().get("device").getAsString());
        }
    }

    @Test
    void j5WebloginGivesAPlayerAOneTimeCodeAndRefusesTheConsole() throws Exception {
        try (TestServer s = new TestServer(TestServer.folder(tmp), Map.of())) {
            s.run("join Steve " + STEVE);
            s.run("as Steve /weblogin");
            // Pulls the code word out of the chat line that carries the validity note.
            String code = s.waitFor("Gültig 5 Minuten").replaceAll("(?s).*Dein Anmelde-Code: (\\w+).*", "$1");
            LoginCodes.Entry entry = s.addon.redeem(code);
            assertEquals(UUID.fromString(STEVE), entry.uuid());
            assertEquals("Steve", entry.name());
            // A redeemed code can't be used a second time.
            assertNull(s.addon.redeem(code));
            // Without the as prefix the command runs as the console, which is refused.
            s.run("/weblogin");
            s.waitFor("CONSOLE: Dieser Befehl ist nur fuer Spieler im Spiel.");
        }
    }

    @Test
    void j14CountFromCapturesTheValuesAndOnlyGrowthCountsAcrossRestarts() throws Exception {
        Path dir = TestServer.folder(tmp);
        TestServer.playTime(dir, STEVE, 3600);
        Map<String, Object> cfg = Map.of("stats.count-from", "2020-01-01 00:00", "stats.timezone", "UTC");
        try (TestServer s = new TestServer(dir, cfg)) {
            // The count-from date lies in the past, so it is reached right after start and the
            // current values are captured.
            await(() -> s.output().contains("Stichtag 2020-01-01 00:00 erreicht"), "Stichtag");
            Baseline b = Baseline.load(dir.resolve("plugins/awd/addons/awd-stats/count-from.json.gz"));
            // This is 2020-01-01 00:00 UTC in epoch milliseconds.
            assertEquals(1577836800000L, b.startMs());
            // The 3600 seconds written above are stored as 72000 ticks.
            assertEquals(72000L, b.players().get(STEVE).get("minecraft:custom").get("minecraft:play_time"));
            // With the captured values subtracted, Steve starts at 0.
            await(() -> s.player(STEVE) != null && s.player(STEVE).stats().playTime() == 0, "Start bei 0");
            TestServer.playTime(dir, STEVE, 3700);
            // 3700 minus the captured 3600 leaves 100 seconds.
            await(() -> s.player(STEVE).stats().playTime() == 100, "nur Zuwachs");
        }
        try (TestServer s = new TestServer(dir, cfg)) {
            await(() -> s.player(STEVE) != null, "Cache");
            assertEquals(100, s.player(STEVE).stats().playTime());
            // The stored baseline is reused, so the date is not reported as reached a second time.
            assertFalse(s.output().contains("erreicht"));
        }
    }
}
