/*
 * Integration tests of the API another plugin gets from the services manager: each @service line
 * names a registered service and a call, and the result is printed as [service] followed by the
 * value. Config changes are made by rewriting config.yml and sending perm reload, while @listen
 * and @cancel print or cancel the named events so their fields and effects can be matched.
 */
package net.lorletix.permissions.it;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The public API as another plugin uses it through the services manager, and the rules behind it. */
class ApiTest {

    /**
     * Prefix for calls on the ShadowPermissionsAPI service; the call and its arguments follow the
     * trailing space.
     */
    private static final String API = "@service ShadowPermissionsAPI ";

    @TempDir
    Path folder;

    /**
     * config must be empty or end with a newline, or the metrics key would run onto its last line.
     */
    private StandIn start(String config) throws Exception {
        StandIn.dataFile(folder, "config.yml", config + "metrics:\n  enabled: false\n");
        return StandIn.start(folder);
    }

    @Test
    void checksExplainMetaNumericAndGroupsUnderEachPrimaryGroupMode() throws Exception {
        // CONCAT with an empty separator joins every prefix Alice has into one string.
        try (StandIn server = start("meta:\n  prefix-format: CONCAT\n  concat-separator: ''\n")) {
            server.send("@join Alice").send("perm user Alice parent add admin").send("perm group admin permission set homes.5");
            server.send("perm user Alice permission set homes.*").send("perm user Alice meta set color red");
            server.send("perm user Alice meta setprefix 200 \"&7[A]\"").expect("Set prefix.200");
            server.send(API + "check Alice kit.none").expect("^\\[service\\] UNDEFINED$");
            // homes.5 comes from the admin group, whose weight the explanation reports as 90.
            server.send(API + "explain Alice homes.5 of()")
                    .expect("value=TRUE, matchedNode=homes.5=true, origin=group:admin, originWeight=90");
            server.send(API + "has Alice homes.5").expect("^\\[service\\] true$");
            // Both prefixes appear: Alice's own of priority 200 before the one admin gives her.
            server.send(API + "prefix Alice").expect("^\\[service\\] &7\\[A\\] ?&c\\[Admin\\] $");
            server.send(API + "meta Alice color").expect("^\\[service\\] red$");
            // The wildcard homes.* answers with the largest int, Integer.MAX_VALUE; once it is
            // unset, the admin group's homes.5 gives 5.
            server.send(API + "numeric Alice homes").expect("^\\[service\\] OptionalInt\\[2147483647\\]$");
            server.send("perm user Alice permission unset homes.*").send(API + "numeric Alice homes").expect("OptionalInt\\[5\\]$");
            // moderator was never added to Alice directly, so membership here counts inherited
            // groups too.
            server.send(API + "inGroup Alice moderator").expect("^\\[service\\] true$");
            // With no primary-group setting the answer is default; HIGHEST_WEIGHT then picks
            // admin, and FIRST returns to default.
            server.send(API + "primaryGroup Alice").expect("^\\[service\\] default$");
            // The rewrite drops the prefix settings too; only the primary-group rule and metrics
            // remain.
            StandIn.dataFile(folder, "config.yml", "resolution:\n  primary-group: HIGHEST_WEIGHT\nmetrics:\n  enabled: false\n");
            server.send("perm reload").send(API + "primaryGroup Alice").expect("^\\[service\\] admin$");
            StandIn.dataFile(folder, "config.yml", "resolution:\n  primary-group: FIRST\nmetrics:\n  enabled: false\n");
            server.send("perm reload").send(API + "primaryGroup Alice").expect("^\\[service\\] default$");
            server.stop();
        }
    }

    @Test
    void ownOnlyAndExpiredQueriesDifferFromPlainOnesAndSeeAnExpiredParent() throws Exception {
        try (StandIn server = start("")) {
            server.send("@join Alice").send("perm user Alice parent add moderator").send("perm group moderator permission set kit.mod");
            server.send("perm user Alice permission set kit.brief true 1s").expect("Set kit.brief");
            server.send(API + "check Alice kit.mod of()").expect("^\\[service\\] TRUE$");
            // ownOnly leaves out what comes through groups, so kit.mod from moderator is
            // undefined.
            server.send(API + "check Alice kit.mod ownOnly()").expect("^\\[service\\] UNDEFINED$");
            // The two parents may come back in either order.
            server.send(API + "groupsOf Alice ownOnly()").expect("^\\[service\\] \\[(default, moderator|moderator, default)\\]$");
            server.send("perm group admin permission set adm.tool").send("perm user Alice parent add admin 1s").expect("Set group.admin");
            // Once expired, and before the sweep removes it, a recalculation leaves it out.
            server.send("@wait 1.2").send("perm user Alice permission set kit.other").expect("Set kit.other");
            server.send(API + "check Alice kit.brief of()").expect("^\\[service\\] UNDEFINED$");
            // withExpired(true) brings the expired kit.brief and admin's adm.tool back into the
            // answer.
            server.send(API + "check Alice kit.brief of().withExpired(true)").expect("^\\[service\\] TRUE$");
            server.send(API + "check Alice adm.tool of()").expect("^\\[service\\] UNDEFINED$");
            server.send(API + "check Alice adm.tool of().withExpired(true)").expect("^\\[service\\] TRUE$");
            server.send(API + "groupsOf Alice of().withExpired(true)").expect("^\\[service\\] \\[.*admin.*\\]$");
            server.stop();
        }
    }

    @Test
    void nodeEditsFromAMenuVaultAndTheApiFireTheEventAndACancelStopsThem() throws Exception {
        StandIn.dataFile(folder, "config.yml", "metrics:\n  enabled: false\n");
        // Vault is present, so its Permission service can be called below.
        try (StandIn server = StandIn.start(folder, "Vault")) {
            // Bob only joins and sits in default, so edits to default recalculate him.
            server.send("@listen ShadowNodeChangeEvent").send("@listen ShadowUserRecalculateEvent").send("@join Bob");
            server.send("@join Alice").send("perm user Alice parent add founder").expect("Set group.founder");
            // Alice types gui.two into the default group's node list.
            server.send("@cmd Alice perm").send("@click Alice 10").send("@click Alice 3").send("@click Alice 14");
            server.send("@click Alice 50").send("@chat Alice gui.two");
            // The lookaheads let node, action and actor appear in any order on the event line.
            server.expect("ShadowNodeChangeEvent (?=.*node=gui.two=true)(?=.*action=ADD)(?=.*actor=StandInPlayer\\{Alice\\})");
            server.expect("ShadowUserRecalculateEvent (?=.*User\\(Bob)(?=.*reason=GROUP_CHANGED)");
            // playerAdd with a null world; the node change then has no actor.
            server.send("@service Permission playerAdd null Bob vault.node");
            server.expect("ShadowNodeChangeEvent (?=.*node=vault.node=true)(?=.*action=ADD)(?=.*actor=null)");
            server.expect("ShadowUserRecalculateEvent (?=.*User\\(Bob)(?=.*reason=USER_CHANGED)");
            server.send("perm user Bob meta set homes 7").expect("Set meta.homes.7");

            // From here every ShadowNodeChangeEvent is cancelled, whether the edit comes from the
            // menu, Vault, the API or a command.
            server.send("@cancel ShadowNodeChangeEvent").send("@click Alice 50").send("@chat Alice gui.three");
            server.expect("\\[Alice\\] .*Another plugin stopped the change of gui.three");
            server.send("@service Permission playerRemove null Bob vault.node").expect("^\\[service\\] false$");
            server.send(API + "groups.getDefault.setNode permission(api.node)").expect("^\\[service\\] false$");
            // A cancelled meta set keeps the value it would have replaced.
            server.send("perm user Bob meta set homes 9").expect("stopped the change of meta.homes.9");
            server.send(API + "meta Bob homes").expect("^\\[service\\] 7$");
            // Only the edits made before the cancel took effect.
            server.send("@has Bob gui.two").expect("= true");
            server.send("@has Bob gui.three").expect("= false");
            server.send("@has Bob vault.node").expect("= true");
            server.send("@has Bob api.node").expect("= false");
            // promote still recalculates Bob as a user change.
            server.send("perm user Bob promote staff").expect("ShadowUserRecalculateEvent (?=.*User\\(Bob)(?=.*reason=USER_CHANGED)");
            // A reload recalculates loaded users with the RELOAD reason.
            server.send("perm reload").expect("ShadowUserRecalculateEvent (?=.*User\\(Bob)(?=.*reason=RELOAD)");
            server.stop();
        }
    }

    @Test
    void groupTrackAndUserManagersFireTheirEvents() throws Exception {
        try (StandIn server = start("")) {
            // A new group starts with weight 0.
            server.send(API + "groups.create helper").expect("^\\[service\\] Group\\(helper, weight=0\\)$");
            server.send(API + "groups.copy helper helper2").expect("Group\\(helper2");
            server.send(API + "groups.rename helper2 helper3").expect("^\\[service\\] true$");
            server.send(API + "groups.delete helper3").expect("^\\[service\\] true$");
            // A cancelled create gives null and a cancelled delete false, so helper survives.
            server.send("@cancel ShadowGroupCreateEvent").send(API + "groups.create blocked").expect("^\\[service\\] null$");
            server.send("@cancel ShadowGroupDeleteEvent").send(API + "groups.delete helper").expect("^\\[service\\] false$");
            server.send(API + "tracks.create ladder").expect("Track\\(ladder");
            server.send("@join Bob").send("perm user Bob parent add moderator");
            // members answers with UUIDs, and Bob is the one just added.
            server.send(API + "groups.members moderator").expect("faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b");
            server.send(API + "users.lookup Bob").expect("User\\(Bob");
            // recentChanges 1 returns only the newest change, Bob's parent add.
            server.send(API + "recentChanges 1").expect("action=parent-add");
            server.stop();
        }
    }

    @Test
    void contextsDecideWhichNodesApplyAndTheOpModesTreatOperatorsAsConfigured() throws Exception {
        // Turns on the dimension and gamemode contexts and a static region=eu context that always
        // holds.
        try (StandIn server = start("contexts:\n  dimension: true\n  gamemode: true\n  static:\n    region: eu\n")) {
            server.send("@join Alice").send("perm user Alice permission set fly.use false");
            // The global false and the nether-only true coexist; entering world_nether switches
            // the answer.
            server.send("perm user Alice permission set fly.use true dimension=nether");
            server.send("perm user Alice permission set build.use true gamemode=creative");
            // chat.eu needs region=eu and server=global, both of which hold here.
            server.send("perm user Alice permission set chat.eu true region=eu server=global").expect("Set chat.eu");
            server.send("@has Alice fly.use").expect("fly.use = false");
            server.send("@world Alice world_nether").send("@has Alice fly.use").expect("fly.use = true");
            server.send("@has Alice build.use").expect("build.use = false");
            server.send("@gamemode Alice creative").send("@wait 0.2").send("@has Alice build.use").expect("build.use = true");
            server.send("@has Alice chat.eu").expect("chat.eu = true");

            // Under the opping mode in effect by default, an operator gets true even for a node
            // nobody set.
            server.send("@op Alice").send("@has Alice undeclared.node").expect("undeclared.node = true");
            StandIn.dataFile(folder, "config.yml", "opping:\n  mode: IGNORE\nmetrics:\n  enabled: false\n");
            server.send("perm reload").send("@has Alice undeclared.node").expect("undeclared.node = false");
            StandIn.dataFile(folder, "config.yml", "opping:\n  mode: MANAGED\nmetrics:\n  enabled: false\n");
            server.send("perm reload").send("perm creategroup operator").send("perm group operator permission set op.tools");
            server.send("perm user Alice parent add founder").send("@join Bob");
            server.send("@cmd Alice perm").send("@click Alice 29").send("@click Alice 39").send("@menu Alice");
            // expect returns the match, and group 1 is the slot that holds Bob's head in the menu.
            String slot = server.expect("(\\d+): PLAYER_HEAD \"Bob\"").group(1);
            // Clicking Bob's head, then slot 11, makes him an operator from the menu.
            server.send("@click Alice " + slot).send("@click Alice 11").expect("Bob is now an operator");
            server.send("@has Bob op.tools").expect("op.tools = true");
            // In MANAGED mode Bob gets the operator group's nodes but no longer true for
            // everything.
            server.send("@has Bob undeclared.node").expect("undeclared.node = false");
            server.stop();
        }
    }
}
