/*
 * Checks engine rules that other features rely on: SHALLOW wildcard matching, numeric lookups over
 * star nodes, the expiry sweep firing events, the audit text for removals, and exports of users
 * that have no name. Each test writes the config it needs before the start and reads its results
 * from the output or from exported files.
 */
package net.lorletix.permissions.it;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Rules the jobs rest on: wildcard modes, expiry events, audit details and stored names. */
class RulesTest {

    @TempDir
    Path folder;

    @Test
    void shallowWildcardsFallBackToTheGlobalOneAndNumericSeesStarNodes() throws Exception {
        StandIn.dataFile(folder, "config.yml", "resolution:\n  wildcard-mode: SHALLOW\nmetrics:\n  enabled: false\n");
        try (StandIn server = StandIn.start(folder)) {
            server.send("@join Alice").send("perm user Alice permission set *").send("perm confirm");
            server.send("perm user Alice permission set kits.*").expect("Set kits.\\*");
            // Under SHALLOW, kits.* does not reach a.b.c, so this true comes from the global *.
            server.send("@has Alice a.b.c").expect("a.b.c = true");
            // The expected OptionalInt holds Integer.MAX_VALUE, the answer numeric gives for kits
            // when a star node covers it.
            server.send("@service ShadowPermissionsAPI numeric Alice kits").expect("OptionalInt\\[2147483647\\]");
            server.stop();
        }
    }

    @Test
    void theSweepFiresExpireAndTheAuditNamesRemovedNodes() throws Exception {
        // The short sweep interval lets the 1s node expire, and its EXPIRE event print, within
        // expect's 30-second wait.
        StandIn.dataFile(folder, "config.yml", "tasks:\n  expiry-interval: 1\nmetrics:\n  enabled: false\n");
        try (StandIn server = StandIn.start(folder)) {
            server.send("@listen ShadowNodeChangeEvent").send("@join Alice");
            server.send("perm user Alice permission set kit.brief true 1s").expect("\\[event\\] ShadowNodeChangeEvent .*action=ADD");
            server.expect("\\[event\\] ShadowNodeChangeEvent .*action=EXPIRE");
            server.send("perm user Alice permission set kit.gone").send("perm user Alice permission unset kit.gone");
            // The audit entry must name the removed node together with its value.
            server.send("perm audit").expect("CONSOLE unset .*: unset kit.gone=true");
            server.stop();
        }
    }

    @Test
    void aUserWithoutANameIsExportedWithoutOne() throws Exception {
        // The user is addressed by UUID only, so no name is ever known for it.
        String uuid = "0f1e2d3c-4b5a-4968-8776-655443322110";
        try (StandIn server = StandIn.start(folder)) {
            server.send("perm user " + uuid + " permission set kit.x").expect("Set kit.x");
            server.send("perm export users").expect("Exported to (\\S+\\.json)");
            server.stop();
        }
        Path exports = StandIn.file(folder, "data/exports").toPath();
        String json;
        try (var listing = Files.list(exports)) {
            // Only one export ran in this folder, so the first file listed is the one just
            // written.
            json = Files.readString(listing.findFirst().orElseThrow());
        }
        assertTrue(json.contains(uuid), json);
        // The export holds the UUID but must not write it as the username.
        assertFalse(json.contains("\"username\": \"" + uuid + "\""), json);
    }
}
