/*
 * Integration tests that each start a StandIn server in a temporary folder, seed it with files,
 * then send lines and check the output against regular-expression patterns. Lines that start with
 * @ make players join, act or be checked, while perm lines run as console commands. Several cases
 * stop one server and start another on the same folder to see what was stored, and commands that
 * need confirming only print a summary until perm confirm follows.
 */
package net.lorletix.permissions.it;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Commands: operators, audit, undo, migration, transfer and maintenance. */
class AdminCommandTest {

    /** Dave's offline-mode UUID. */
    private static final String DAVE = "80333097-598c-3d5f-9b99-4ef1a3920f06";

    @TempDir
    Path folder;

    /**
     * Runs before every test and leaves a config whose only key turns metrics off; a test that
     * needs more settings rewrites the whole file and must repeat that key.
     */
    @BeforeEach
    void quietConfig() throws Exception {
        StandIn.dataFile(folder, "config.yml", "metrics:\n  enabled: false\n");
    }

    @Test
    void migratingLuckPermsYamlStorageCreatesItsGroupsTrackAndUsersAfterABackup() throws Exception {
        // The LuckPerms YAML storage is laid out under the server folder, not under the plugin's
        // data folder.
        String storage = "plugins/LuckPerms/yaml-storage/";
        // One group file with a weight node, an ordinary node, a regex node the import drops, the
        // default parent and a prefix of priority 60.
        StandIn.serverFile(folder, storage + "groups/vip.yml", """
                name: vip
                permissions: [weight.40, kit.vip, 'R=kit\\\\..*']
                parents: [default]
                prefixes:
                - {prefix: '&6[VIP] ', priority: 60}
                """);
        StandIn.serverFile(folder, storage + "tracks/ranks.yml", "name: ranks\ngroups: [default, vip]\n");
        StandIn.serverFile(folder, storage + "users/" + DAVE + ".yml", "name: Dave\nprimary-group: vip\nparents: [vip]\n");
        try (StandIn server = StandIn.start(folder)) {
            // The first step only counts what it found, one group, one track and one user; nothing
            // is written until the confirm.
            server.send("perm migrate luckperms").expect("Migrate from luckperms: 1 groups, 1 tracks, 1 users");
            server.send("perm confirm").expect("Imported 1 groups, 1 tracks, 1 users");
            // Checked after the import summary: the regex node is reported rather than imported.
            server.expect("Skipped the regex node R=kit");
            server.send("perm group vip info").expect("Weight: 40");
            server.expect("Prefix: \\[VIP\\]");
            server.send("perm track ranks info").expect("ranks: default > vip");
            // Dave joins only after the import, so his loaded user carries the migrated vip parent
            // that grants kit.vip.
            server.send("@join Dave").send("@has Dave kit.vip").expect("kit.vip = true");
            server.stop();
        }
        // The confirm left a backup first; list()[0] needs the backups folder to hold at least one
        // file, and its name must start with pre-migrate-.
        assertTrue(new File(StandIn.file(folder, "data/backups"), "").list()[0].startsWith("pre-migrate-"));
    }

    @Test
    void migratingThroughTheLuckPermsApiAndFromTheServersOperators() throws Exception {
        StandIn.serverFile(folder, "plugins/LuckPerms/api-data.json", """
                {"groups": [{"name": "elite", "weight": 70, "nodes": [{"key": "kit.elite"},
                   {"key": "fly.use", "contexts": {"world": "world_nether"}}]}],
                 "users": [{"uuid": "%s", "username": "Dave", "primaryGroup": "elite", "nodes": [{"key": "group.elite"}]}]}
                """.formatted(DAVE));
        StandIn.serverFile(folder, "ops.json", "[{\"uuid\": \"85bd460a-256b-3c2e-a2e4-cf58580daba7\", \"name\": \"Erin\", \"level\": 4}]");
        // Starting with LuckPerms present lets the migration take the API path that api-data.json
        // feeds, instead of yaml-storage.
        try (StandIn server = StandIn.start(folder, "LuckPerms")) {
            // Three nodes: kit.elite, the nether-only fly.use and Dave's group.elite.
            server.send("perm migrate luckperms").expect("Migrate from luckperms: 1 groups, 0 tracks, 1 users, 3 nodes");
            server.send("perm confirm").expect("Imported 1 groups");
            server.send("@join Dave").send("@has Dave kit.elite").expect("kit.elite = true");
            // The migrated fly.use keeps its world context, so it is false until Dave is in
            // world_nether.
            server.send("@has Dave fly.use").expect("fly.use = false");
            server.send("@world Dave world_nether").send("@has Dave fly.use").expect("fly.use = true");

            // The bukkit source reads ops.json: its one entry yields the operator group and one
            // user.
            server.send("perm migrate bukkit").expect("Migrate from bukkit: 1 groups, 0 tracks, 1 users");
            server.send("perm confirm").expect("Imported 1 groups");
            server.send("perm group operator info").expect("Weight: 1000");
            server.send("perm user 85bd460a-256b-3c2e-a2e4-cf58580daba7 info").expect("Parents: .*operator");
            server.stop();
        }
    }

    @Test
    void groupManagerWorldsBecomeContextsAndTheMainWorldIsGlobal() throws Exception {
        String worlds = "plugins/GroupManager/worlds/";
        StandIn.serverFile(folder, worlds + "world/groups.yml", "groups:\n  builder:\n    permissions: [kit.build]\n");
        StandIn.serverFile(folder, worlds + "world/users.yml", "users:\n  Dave:\n    group: builder\n");
        StandIn.serverFile(folder, worlds + "world_nether/groups.yml", "groups:\n  builder:\n    permissions: [fly.nether]\n");
        try (StandIn server = StandIn.start(folder)) {
            // One group and one user: builder is merged across world and world_nether, and Dave
            // appears only in world.
            server.send("perm migrate groupmanager").expect("Migrate from groupmanager: 1 groups, 0 tracks, 1 users");
            server.send("perm confirm").expect("Imported 1 groups");
            server.send("@join Dave").send("@has Dave kit.build").expect("kit.build = true");
            // fly.nether came from world_nether's file, so it applies only in that world's context
            // while kit.build from world applies everywhere.
            server.send("@has Dave fly.nether").expect("fly.nether = false");
            server.send("@world Dave world_nether").send("@has Dave fly.nether").expect("fly.nether = true");
            server.stop();
        }
    }

    @Test
    void anExportImportedWithReplaceOnAFreshServerBringsEverythingBack() throws Exception {
        // Two separate server folders, a and b; this path is where server a writes its exports.
        Path exports = folder.resolve("a/plugins/ShadowPermissions/data/exports");
        try (StandIn server = StandIn.start(folder.resolve("a"))) {
            server.send("perm createtrack ladder").send("perm track ladder append admin");
            server.send("perm user Dave parent add admin").expect("Set group.admin");
            server.send("perm export users").expect("Exported to (export-\\S+\\.json)");
            server.send("perm backup").expect("Backup written: manual-\\d{8}-\\d{6}\\.json");
            server.stop();
        }
        String file;
        // findFirst relies on the export being the only file in the exports folder.
        try (var listing = Files.list(exports)) {
            file = listing.findFirst().orElseThrow().getFileName().toString();
        }
        StandIn.serverFile(folder.resolve("b"), "plugins/ShadowPermissions/data/exports/" + file, Files.readString(exports.resolve(file)));
        try (StandIn server = StandIn.start(folder.resolve("b"))) {
            server.send("perm import " + file + " replace").expect("Replace all data with " + file);
            // The counts take in what a fresh server a had besides the edits: 2 tracks means
            // ladder plus one track that was already there.
            server.send("perm confirm").expect("Imported 4 groups, 2 tracks, 1 users");
            server.send("perm track ladder info").expect("ladder: admin");
            // Dave keeps default and gains admin, so parents travel in the export along with the
            // user.
            server.send("perm user Dave info").expect("Parents: default, admin");
            server.stop();
        }
    }

    @Test
    void anEditShowsInTheAuditLogIsNotifiedAndUndoRevertsIt() throws Exception {
        try (StandIn server = StandIn.start(folder)) {
            // Holding shadowperms.notify.changes makes Alice receive a line for each change, which
            // the second expect reads.
            server.send("@join Alice").send("perm user Alice permission set shadowperms.notify.changes");
            server.send("perm group default permission set kit.basic").expect("Set kit.basic");
            server.expect("\\[Alice\\] .*CONSOLE set on default: set kit.basic=true");
            server.send("@has Alice kit.basic").expect("kit.basic = true");
            server.send("perm audit").expect("\\[Console\\] #\\d+ .*CONSOLE set default: set kit.basic=true");
            // undo 1 targets only the latest change and asks first; after the confirm Alice loses
            // kit.basic again.
            server.send("perm undo 1").expect("Undo the last 1 change\\?");
            server.send("perm confirm").expect("Undid 1 change, skipped 0");
            server.send("@has Alice kit.basic").expect("kit.basic = false");
            server.stop();
        }
    }

    @Test
    void verboseShowsChecksUntilTurnedOffAndNamesItsLimit() throws Exception {
        // Limits verbose output to 2 lines a second, so four quick checks later exceed it.
        StandIn.dataFile(folder, "config.yml", "verbose:\n  max-lines-per-second: 2\nmetrics:\n  enabled: false\n");
        try (StandIn server = StandIn.start(folder)) {
            server.send("@join Alice").send("perm verbose on kit").expect("Verbose on");
            server.send("@has Alice kit.basic").expect("\\[Console\\] \\[verbose\\] Alice kit.basic denied");
            server.send("perm verbose off").expect("Verbose off");
            server.send("@has Alice kit.other").expect("kit.other = false");
            // Verbose is back on with no filter, and four checks in a row pass the limit of 2, so
            // the notice names that limit.
            server.send("perm verbose on").send("@has Alice a").send("@has Alice b").send("@has Alice c").send("@has Alice d");
            server.expect("\\[verbose\\] Over 2 lines a second");
            String out = server.stop();
            // stop returns all output, which must not hold a verbose line for the check made while
            // verbose was off.
            assertTrue(!out.contains("verbose] Alice kit.other"), out);
        }
    }

    @Test
    void reloadInfoSearchAndBulkRename() throws Exception {
        try (StandIn server = StandIn.start(folder)) {
            server.send("@join Alice").send("perm group default permission set kit.basic").expect("Set kit.basic");
            // The config is rewritten while the server runs; banana is rejected for user-ttl, yet
            // the reload goes on with server-id lobby.
            StandIn.dataFile(folder, "config.yml", "server-id: lobby\ncache:\n  user-ttl: banana\nmetrics:\n  enabled: false\n");
            server.send("perm reload").expect("config.yml: .*user-ttl");
            server.expect("Reloaded with 1 problem");
            // The node bound to server=lobby applies, which shows the reload took the new
            // server-id despite the problem.
            server.send("perm user Alice permission set world.node server=lobby").send("@has Alice world.node").expect("= true");
            server.send("perm info").expect("Storage: H2 \\(local\\) \\(connected");
            server.expect("LuckPerms: not installed");
            server.send("perm search kit.basic").expect("kit.basic: \\d+ stored rows?; loaded holders:");
            server.expect(" - group:default = true");
            // One stored row holds kit.basic, so the rename asks about 1 row before the confirm
            // applies it.
            server.send("perm bulk rename kit.basic kit.starter").expect("Rename kit.basic to kit.starter in 1 row\\?");
            server.send("perm confirm").expect("Changed 1 row");
            server.send("@has Alice kit.starter").expect("kit.starter = true");
            server.send("@has Alice kit.basic").expect("kit.basic = false");
            // A loaded user's own node is deleted in memory too, so a later save does not bring it back.
            server.send("perm user Alice permission set kit.own").send("perm bulk delete kit.own").expect("Delete kit.own from 1 row\\?");
            server.send("perm confirm").expect("Changed 1 row");
            server.send("@has Alice kit.own").expect("kit.own = false");
            // Setting another node makes Alice be saved again; search then still finds no kit.own
            // row.
            server.send("perm user Alice permission set kit.later").send("perm search kit.own").expect("kit.own: 0 stored rows");
            server.stop();
        }
    }

    @Test
    void theOperatorsMenuOpensOnlyForItsNode() throws Exception {
        try (StandIn server = StandIn.start(folder)) {
            server.send("@join Alice").send("@join Bob").send("@op Alice");
            server.send("@cmd Bob perm ops").expect("\\[Bob\\] .*lack the permission shadowperms.command.ops");
            server.send("@cmd Alice perm ops").send("@menu Alice").expect("\\[menu\\] Operators");
            // Alice is the only operator, so her head fills the first slot, 0.
            server.expect("\\[menu\\] 0: PLAYER_HEAD \"Alice\"");
            server.stop();
        }
    }

    @Test
    void shadowBasicsNodesAreRenamedOnceOnTheNextStart() throws Exception {
        try (StandIn server = StandIn.start(folder)) {
            server.stop();
        }
        // As an older version left the database: the old node, and no record of the rename.
        String url = "jdbc:h2:file:" + StandIn.file(folder, "data/shadowpermissions").getAbsolutePath()
                + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
        try (Connection connection = DriverManager.getConnection(url, "sa", ""); Statement sql = connection.createStatement()) {
            // Deleting this meta row makes the plugin act as if the rename never ran, and the
            // insert gives the default group the old node.
            sql.executeUpdate("DELETE FROM sp_meta_info WHERE k = 'nodes-renamed-shadowessentials'");
            sql.executeUpdate("INSERT INTO sp_group_nodes (group_name, node) VALUES ('default', 'shadowbasics.home')");
        }
        try (StandIn server = StandIn.start(folder)) {
            // On this start the one old row is renamed and reported; Alice then gets the new node
            // through default.
            server.expect("renamed 1 permission node\\(s\\) from shadowbasics.\\* to shadowessentials.\\*");
            server.send("@join Alice").send("@has Alice shadowessentials.home").expect("= true");
            server.stop();
        }
        try (StandIn server = StandIn.start(folder)) {
            String out = server.stop();
            // A third start finds the rename recorded, so the output never mentions renamed.
            assertEquals(-1, out.indexOf("renamed"), out);
        }
    }
}
