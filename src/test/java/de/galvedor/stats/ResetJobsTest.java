/* Reset jobs J15 and J16: /statsreset run as the console and as players in the stand-in host. */
package de.galvedor.stats;

import static de.galvedor.stats.TestServer.ALEX;
import static de.galvedor.stats.TestServer.DB;
import static de.galvedor.stats.TestServer.STEVE;
import static de.galvedor.stats.TestServer.await;
import static de.galvedor.stats.TestServer.count;
import static de.galvedor.stats.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResetJobsTest {
    @TempDir
    Path tmp;
    /**
     * The server folder of the current test, created fresh in setUp.
     */
    Path dir;

    @BeforeEach
    void setUp() throws Exception {
        // Reset before each test because both tests delete rows.
        TestServer.freshDb();
        dir = TestServer.folder(tmp);
        TestServer.playTime(dir, STEVE, 3600);
        TestServer.playTime(dir, ALEX, 1800);
        // Two bans for Steve, one with until -1 and one with until 5. The preview below reports
        // them as 2 bans, 1 of them active.
        sql("INSERT INTO litebans_bans (uuid, reason, time, until) VALUES (?, 'Griefing', 2, -1), (?, 'Alt', 1, 5)", STEVE, STEVE);
        sql("INSERT INTO litebans_history (uuid, name) VALUES (?, 'Steve')", STEVE);
    }

    /**
     * Walks the whole tree and matches the glob against the file name only, so folder names don't
     * matter.
     */
    private static List<Path> files(Path folder, String glob) throws Exception {
        // Closing the stream releases the directory handles that Files.walk holds open.
        try (Stream<Path> s = Files.walk(folder)) {
            return s.filter(f -> f.getFileSystem().getPathMatcher("glob:" + glob).matches(f.getFileName())).toList();
        }
    }

    @Test
    void j15PlayerResetPreviewConfirmUndoPunishmentsCancelPermissionAndTab() throws Exception {
        try (TestServer s = new TestServer(dir, Map.of())) {
            await(() -> s.player(STEVE) != null, "Cache");
            // Without an action the command only previews what Steve has.
            s.run("/statsreset Steve");
            s.waitFor("Löschen: /statsreset Steve stats | strafen | alles");
            assertTrue(s.output().contains("CONSOLE: Statistiken: Statistik-Datei vorhanden"));
            assertTrue(s.output().contains("CONSOLE: Strafen: Banns 2, Mutes 0, Verwarnungen 0, Kicks 0 (davon 1 aktiv)"));

            s.run("/statsreset Steve stats");
            s.waitFor("Wirklich Statistiken auf 0 setzen?");
            s.run("/statsreset bestaetigen");
            s.waitFor("Statistiken von Steve stehen jetzt auf 0.");
            await(() -> s.player(STEVE).stats().playTime() == 0, "Stats auf 0");
            TestServer.playTime(dir, STEVE, 3610);
            // 3610 minus the 3600 held at reset time leaves 10 seconds of growth.
            await(() -> s.player(STEVE).stats().playTime() == 10, "nur Zuwachs");
            s.run("/statsreset Steve undo");
            s.waitFor("Steve hat wieder alle Statistiken.");
            // Undo drops the reset, so the full 3610 show again.
            await(() -> s.player(STEVE).stats().playTime() == 3610, "Stats zurueck");

            s.run("/statsreset Steve strafen bans");
            s.waitFor("Wirklich 2 Strafen endgültig löschen?");
            // Cancelling leaves both ban rows in place, as the count below checks.
            s.run("/statsreset abbrechen");
            s.waitFor("Abgebrochen, es wurde nichts geändert.");
            assertEquals(2, count("litebans_bans"));
            s.run("/statsreset Steve strafen bans");
            s.waitFor("Wirklich 2 Strafen");
            s.run("/statsreset bestaetigen");
            s.waitFor("2 Strafen von Steve gelöscht (Banns 2).");
            // The deleted rows are written to a backup.
            s.waitFor("Sicherung: addons/awd-stats/resets/");
            assertEquals(0, count("litebans_bans"));
            // The backup name ends in _Steve_strafen.json, and the file must hold the Griefing
            // reason.
            Path backup = files(dir.resolve("plugins/awd/addons/awd-stats/resets"), "*_Steve_strafen.json").get(0);
            assertTrue(Files.readString(backup).contains("\"Griefing\""));
            // A confirm with nothing pending only gets a notice.
            s.run("/statsreset bestaetigen");
            s.waitFor("Es wartet nichts auf Bestätigung.");

            s.run("join Alex " + ALEX);
            s.run("as Alex /statsreset Steve");
            // Alex joined without op and lacks the reset permission.
            s.waitFor("Alex: Dafür fehlt dir die Berechtigung awd.stats.reset.");
            // Tab completion works on the last item of a comma list, so mu becomes mutes while
            // bans is kept.
            s.run("tab /statsreset Steve strafen bans,mu");
            s.waitFor("Tab: bans,mutes");
        }
    }

    @Test
    void j16ResetAllPreviewsThenBacksUpAndClearsEverything() throws Exception {
        // Tables made in the test database serve as CoreProtect data. co_fehlt is never created.
        sql("CREATE TABLE co_block (id INT)");
        sql("INSERT INTO co_block VALUES (1), (2), (3)");
        Path adv = dir.resolve("world/advancements");
        // One completed advancement, written for both players.
        String progress = "{\"minecraft:story/root\":{\"criteria\":{\"crafting_table\":\"2026-01-01 10:00:00 +0100\"},\"done\":true},\"DataVersion\":4189}";
        Files.writeString(adv.resolve(STEVE + ".json"), progress);
        Files.writeString(adv.resolve(ALEX + ".json"), progress);
        // CoreProtect points at the same database. co_fehlt doesn't exist and must be skipped, and
        // weblogin is run as a command after the reset.
        Map<String, Object> cfg = Map.of("reset-all.coreprotect.database", DB,
                "reset-all.coreprotect.tables", List.of("co_block", "co_fehlt"), "reset-all.commands", List.of("weblogin"));
        try (TestServer s = new TestServer(dir, cfg)) {
            // Both stats files must be cached before the preview counts players.
            await(() -> s.addon.players().size() == 2, "Cache");
            // op gives Steve the reset permission that Alex lacked in j15.
            s.run("join Steve " + STEVE + " op");
            // Confirming without a preview is refused.
            s.run("as Steve /statsreset alle bestaetigen");
            s.waitFor("Steve: Erst /statsreset alle ausführen und dann innerhalb von 2 Minuten bestätigen.");

            s.run("as Steve /statsreset alle");
            String preview = s.waitFor("Bestätigen (2 Minuten)");
            assertTrue(preview.contains("Statistiken: 2 Spieler werden auf 0 gesetzt"));
            assertTrue(preview.contains("LiteBans (" + DB + "): litebans_bans 2, litebans_mutes 0, litebans_warnings 0, litebans_kicks 0 Zeilen"));
            assertTrue(preview.contains("CoreProtect (" + DB + "): co_block 3 Zeilen werden gelöscht"));
            assertTrue(preview.contains("nicht vorhanden, wird übersprungen: co_fehlt"));
            assertTrue(preview.contains("Advancements: 2 Spieler verlieren alle Fortschritte"));

            s.run("as Steve /statsreset alle bestaetigen");
            String done = s.waitFor("Gesamt-Reset fertig.");
            assertTrue(done.contains("Steve: CoreProtect co_block: 3 Zeilen gelöscht"));
            assertTrue(done.contains("Steve: Advancements von 2 Spielern zurückgesetzt"));
            // weblogin runs as the console, so it is refused as in j5, yet it is still listed as
            // executed.
            assertTrue(done.contains("CONSOLE: Dieser Befehl ist nur fuer Spieler im Spiel."));
            assertTrue(done.contains("Ausgeführt: weblogin"));
            assertEquals(0, count("co_block"));
            assertEquals(0, count("litebans_bans"));
            // CoreProtect rows are backed up as gzipped JSON lines named after the database and
            // table.
            assertEquals(1, files(dir, DB + ".co_block.jsonl.gz").size());
            await(() -> s.player(STEVE).stats().playTime() == 0 && s.player(ALEX).stats().playTime() == 0, "Stats auf 0");
            // Alex's advancement file is deleted, while Steve's remains but without the criterion.
            assertFalse(Files.exists(adv.resolve(ALEX + ".json")));
            assertFalse(Files.readString(adv.resolve(STEVE + ".json")).contains("crafting_table"));
        }
    }
}
