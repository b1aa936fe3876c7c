/*
 * Checks that an old config.yml and language file are ported in place: edited values survive,
 * missing keys come back with their comments, bad values are reset or flagged, and the originals
 * are copied into a backup folder. A second test covers per-player language choice from the client
 * locale, the default language for locales with no file, and missing keys. When a key is missing
 * it falls back to another language, or to the raw key with a single warning. Each test writes its
 * files before the first start and reads results from the output or from the data folder after the
 * stop.
 */
package net.lorletix.permissions.it;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Config porting and languages. */
class LanguageTest {

    @TempDir
    Path folder;

    @Test
    void anOldConfigAndLangFileKeepTheirEditsAndGetTheMissingKeysBack() throws Exception {
        // server-id and pool-size stand for user edits that must survive, user-ttl gets a value
        // that is not a number, and audit-retention-days gets a number outside its range.
        String config = "server-id: lobby\nstorage:\n  pool-size: 4\ncache:\n  user-ttl: banana\n"
                + "security:\n  audit-retention-days: 99999\nmetrics:\n  enabled: false\n";
        StandIn.dataFile(folder, "config.yml", config);
        StandIn.dataFile(folder, "lang/en_US.yml", "prefix: '<red>[P]</red> '\nprompt:\n  expired: '<red>Gone!'\n");
        try (StandIn server = StandIn.start(folder)) {
            server.expect("config.yml updated to version 1.0.3: .*1 need your attention");
            server.expect("lang/en_US.yml updated to version 1.0.3");
            // The out-of-range retention value is flagged at start together with the range it
            // accepts, 0 to 3650.
            server.expect("security.audit-retention-days \\| found: 99999 \\| expected: a whole number between 0 and 3650");
            // The custom prefix and prompt.expired text from the old lang file are still used
            // after the port.
            server.send("perm prompt nothing yes").expect("\\[Console\\] \\[P\\] Gone!");
            server.send("perm confirm").expect("\\[Console\\] \\[P\\] Nothing is waiting for your answer.");
            server.stop();
        }
        String ported = Files.readString(StandIn.file(folder, "config.yml").toPath());
        assertTrue(ported.contains("server-id: lobby") && ported.contains("pool-size: 4"), ported);
        // The old file had no engine section, so the port adds it back with its comment and the
        // INJECT default.
        assertTrue(ported.contains("# INJECT or ATTACHMENT.\n  mode: INJECT"), ported);
        // banana is replaced by the default 300, and the porting report keeps the user's old
        // value.
        assertTrue(ported.contains("user-ttl: 300"), ported);
        String report = Files.readString(StandIn.file(folder, "PORTING-1.0.3.txt").toPath());
        assertTrue(report.contains("cache.user-ttl") && report.contains("Your value: banana"), report);
        File[] backups = StandIn.file(folder, "backup").listFiles();
        // The backup copy equals the original config text exactly, and backups[0] relies on this
        // being the only backup folder.
        assertEquals(config, Files.readString(new File(backups[0], "config.yml").toPath()));
        assertTrue(new File(backups[0], "lang/en_US.yml").isFile());
        // title: Permissions was not in the old lang file, so its presence shows that missing keys
        // were added.
        assertTrue(Files.readString(StandIn.file(folder, "lang/en_US.yml").toPath()).contains("title: Permissions"));
    }

    @Test
    void playersGetTheirClientLanguageOrTheDefaultAndMissingKeysFallBack() throws Exception {
        StandIn.dataFile(folder, "lang/de_DE.yml", "prefix: '[Rechte] '\nprompt:\n  nothing-pending: 'Nichts wartet.'\n");
        try (StandIn server = StandIn.start(folder)) {
            // it_IT is answered in Italian with no file written for it, xx_YY has no language and
            // gets the default, and de_DE uses the file written above.
            server.send("@join Alice it_IT").send("@join Bob xx_YY").send("@join Carl de_DE");
            server.send("@cmd Alice perm confirm").expect("\\[Alice\\] \\[Permessi\\] Nulla attende la tua risposta.");
            server.send("@op Alice").send("@cmd Alice perm").send("@menu Alice").expect("\\[menu\\] Permessi \\(45 slots\\)");
            server.expect("10: ENCHANTED_BOOK \"Gruppi\"");
            server.send("@cmd Bob perm confirm").expect("\\[Bob\\] \\[Perms\\] Nothing is waiting for your answer.");
            server.send("@cmd Carl perm confirm").expect("\\[Carl\\] \\[Rechte\\] Nichts wartet.");
            // Carl's file lacks prompt.expired, so the text comes from English while the prefix
            // stays German.
            server.send("@cmd Carl perm prompt x yes").expect("\\[Carl\\] \\[Rechte\\] That prompt has expired.");
            server.stop();
        }
        // With default and fallback both de_DE, nothing supplies prompt.expired, so the raw key is
        // shown.
        StandIn.dataFile(folder, "config.yml", "language:\n  default: de_DE\n  fallback: de_DE\nmetrics:\n  enabled: false\n");
        try (StandIn server = StandIn.start(folder)) {
            server.send("perm prompt x yes").expect("\\[Console\\] \\[Rechte\\] prompt.expired");
            server.send("perm prompt y yes").expect("\\[Console\\] \\[Rechte\\] prompt.expired");
            String out = server.stop();
            // Equal first and last index means the warning was printed only once across two uses,
            // and the contains check then rules out both being -1.
            assertEquals(out.indexOf("\"prompt.expired\" is missing"), out.lastIndexOf("\"prompt.expired\" is missing"), out);
            assertTrue(out.contains("\"prompt.expired\" is missing"), out);
        }
    }
}
