/*
 * Starts the built plugin through StandIn beside named companion plugins and checks each
 * integration from outside the process: Vault's Permission and Chat services, the PlaceholderAPI
 * expansion, the Shadow suite link and the warning for a co-installed LuckPerms. Each test types
 * console lines and then waits for regex matches in the output. The waits must be written in the
 * order the lines will appear, because StandIn.expect searches only the lines after its last
 * match. A second start inside one test reuses the same folder unless it resolves a fresh
 * subfolder, so that start finds the first run's data.
 */
package net.lorletix.permissions.it;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;

/** Vault, PlaceholderAPI, Shadow suite and LuckPerms hooks. */
class HookTest {

    @TempDir
    Path folder;

    @Test
    void vaultPermissionAndChatServicesReadAndWriteThePlayersData() throws Exception {
        // Metrics are turned off before the first start so that the run writes no bStats files.
        StandIn.dataFile(folder, "config.yml", "metrics:\n  enabled: false\n");
        try (StandIn server = StandIn.start(folder, "Vault")) {
            server.send("@join Alice").send("perm user Alice parent add admin").send("perm user Alice meta set homes 5");
            // The quoted suffix keeps its leading space, which is why getPlayerSuffix later
            // answers with two spaces after the tag.
            server.send("perm group admin meta setsuffix 10 \" &7*\"").expect("Set suffix.10");
            // Before the grant the Vault check is false, and after playerAdd with a null world the
            // plugin's own @has sees the node, so Vault writes land in the same data.
            server.send("@service Permission playerHas world Alice kit.basic").expect("^\\[service\\] false$");
            server.send("@service Permission playerAdd null Alice kit.basic").expect("^\\[service\\] true$");
            server.send("@has Alice kit.basic").expect("kit.basic = true");
            server.send("@service Permission playerAddGroup null Alice founder").expect("^\\[service\\] true$");
            // The lookaheads accept founder, admin and moderator in any order, so the list order
            // is not pinned, and moderator must be present even though it was never added to
            // Alice.
            server.send("@service Permission getPlayerGroups null Alice").expect("^\\[service\\] \\[(?=.*founder)(?=.*admin)(?=.*moderator).*\\]$");
            // The primary group stays default after both parents were added, so adding a parent
            // does not change it.
            server.send("@service Permission getPrimaryGroup null Alice").expect("^\\[service\\] default$");
            // The prefix is founder's, not admin's, although Alice has both groups as parents.
            server.send("@service Chat getPlayerPrefix null Alice").expect("^\\[service\\] &4\\[Founder\\] $");
            server.send("@service Chat getPlayerSuffix null Alice").expect("^\\[service\\]  &7\\*$");
            // The trailing 0 is the fallback, so a 5 proves the earlier meta value is read back as
            // an integer.
            server.send("@service Chat getPlayerInfoInteger null Alice homes 0").expect("^\\[service\\] 5$");
            server.stop();
        }
    }

    @Test
    void vaultGroupChecksInheritPrefixesFollowTheWorldAndAReplacedValueIsUndone() throws Exception {
        StandIn.dataFile(folder, "config.yml", "metrics:\n  enabled: false\n");
        try (StandIn server = StandIn.start(folder, "Vault")) {
            server.send("perm group moderator permission set kit.mod").expect("Set kit.mod");
            server.send("@service Permission groupHas null founder any.node").expect("^\\[service\\] true$");
            // kit.mod was set on moderator, so admin answers true through inheritance, and naming
            // a world does not hide a global node.
            server.send("@service Permission groupHas world admin kit.mod").expect("^\\[service\\] true$");
            server.send("perm creategroup vip").send("@service Chat setGroupPrefix world_nether vip &c[NV]");
            // A prefix set for world_nether is empty when asked for world, so the world argument
            // acts as a context.
            server.send("@service Chat getGroupPrefix world vip").expect("^\\[service\\] $");
            server.send("@service Chat getGroupPrefix world_nether vip").expect("^\\[service\\] &c\\[NV\\]$");
            server.send("@join Alice").send("perm user Alice meta set homes 7").expect("Set meta.homes.7");
            // This call replaces the homes value 7 with 9, and the undo that follows must take
            // back exactly this one change.
            server.send("@service Chat setPlayerInfoInteger null Alice homes 9");
            server.send("perm undo").send("perm confirm").expect("Undid 1 change");
            // A count of two nodes shows that the undo left no second homes entry beside the
            // restored one.
            server.send("perm user Alice info").expect("Nodes: 2");
            server.send("@service Chat getPlayerInfoInteger null Alice homes 0").expect("^\\[service\\] 7$");
            server.stop();
        }
    }

    @Test
    void placeholdersResolveForAPlayerAndTheExpansionStaysAwayWhenTurnedOff() throws Exception {
        StandIn.dataFile(folder, "config.yml", "metrics:\n  enabled: false\n");
        try (StandIn server = StandIn.start(folder, "PlaceholderAPI")) {
            server.send("@join Alice").send("perm user Alice parent add admin").send("perm user Alice meta set homes 5");
            server.send("perm user Alice permission set kit.basic").expect("Set kit.basic");
            // The five placeholders are joined by | so one regex checks them all: has gives yes
            // for a set node, check gives undefined for a node never set, and the prefix arrives
            // with & codes turned into §.
            server.send("@papi Alice %shadowperms_prefix%|%shadowperms_primary_group%|%shadowperms_has_kit.basic%"
                    + "|%shadowperms_check_kit.none%|%shadowperms_meta_homes%")
                    .expect("^\\[papi\\] §c\\[Admin\\] \\|default\\|yes\\|undefined\\|5$");
            server.stop();
        }
        // config.yml is rewritten before the second start, so the expansion is off there and the
        // placeholder comes back unchanged.
        StandIn.dataFile(folder, "config.yml", "compatibility:\n  placeholderapi: false\nmetrics:\n  enabled: false\n");
        try (StandIn server = StandIn.start(folder, "PlaceholderAPI")) {
            server.send("@join Alice").send("@papi Alice %shadowperms_primary_group%").expect("^\\[papi\\] %shadowperms_primary_group%$");
            server.send("perm info").expect("PlaceholderAPI: turned off");
            server.stop();
        }
    }

    @Test
    void theStatusMenuListsHooksAndSuitePlugins() throws Exception {
        try (StandIn server = StandIn.start(folder, "ShadowEssentials")) {
            server.expect("Shadow suite: linked with ShadowEssentials 1.0");
            server.send("@join Alice").send("@op Alice").send("@cmd Alice perm").send("@click Alice 31").send("@menu Alice");
            // The status menu prints its hook entries on one line split by |, so a single regex
            // covers Vault and PlaceholderAPI as absent and the suite as linked.
            server.expect("\"Hooks\" \\| Vault: \\| +not installed \\| PlaceholderAPI: \\| +not installed .*Shadow suite: \\| +linked");
            server.expect("\"Shadow suite\" \\| ShadowEssentials \\(essentials\\) 1.0$");
            server.stop();
        }
        // A fresh subfolder with no suite plugin gives the message for a missing suite.
        try (StandIn server = StandIn.start(folder.resolve("without"))) {
            server.send("perm info").expect("Shadow suite: no suite plugin installed");
            server.stop();
        }
    }

    @Test
    void aCoInstalledLuckPermsIsWarnedAboutAndKeepsItsOwnCommands() throws Exception {
        try (StandIn server = StandIn.start(folder, "LuckPerms")) {
            server.expect("LuckPerms is installed alongside ShadowPermissions");
            // With LuckPerms present, ShadowPermissions does not answer lp, so the console reports
            // an unknown command.
            server.send("lp info").expect("\\[Console\\] Unknown command");
            server.stop();
        }
        try (StandIn server = StandIn.start(folder.resolve("alone"))) {
            server.send("lp info").expect("\\[Console\\] ShadowPermissions 1.0.3");
            String out = server.stop();
            // The whole output of the lone start must not contain the co-install warning.
            assertFalse(out.contains("installed alongside"), out);
        }
    }
}
