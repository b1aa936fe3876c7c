/*
 * Drives the chest menus the way a player would, with slot clicks, some carrying right, middle or
 * shift modifiers, and chat replies to text prompts. @menu dumps the open menu as lines, and the
 * test matches those lines against what it expects. Slot numbers depend on which menu is open at
 * that moment, so each click sequence only holds in the order written, starting from the main menu
 * that founder opens. Console commands set up state where the menu is not under test, and console
 * info commands and @has checks confirm what the clicks did. Each test starts in its own folder
 * with metrics off.
 */
package net.lorletix.permissions.it;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The menus, driven by clicks and chat replies as a player would. */
class MenuTest {

    @TempDir
    Path folder;

    /**
     * This runs before every test, so every first start finds metrics turned off.
     */
    @BeforeEach
    void quietConfig() throws Exception {
        StandIn.dataFile(folder, "config.yml", "metrics:\n  enabled: false\n");
    }

    /** Alice at the top of the starter groups, on the main menu. */
    private static StandIn founder(StandIn server) throws Exception {
        // The wait for Set group.founder makes sure the parent is in place before the menu opens;
        // the server is returned so that callers can chain further sends.
        server.send("@join Alice").send("perm user Alice parent add founder").expect("Set group.founder");
        return server.send("@cmd Alice perm");
    }

    @Test
    void aGroupIsCreatedEditedGivenATemporaryContextualNodeAndDeleted() throws Exception {
        try (StandIn server = StandIn.start(folder)) {
            // Slot 10 of the main menu opens the group list, and slot 50 there asks for a name, as
            // the expected prompt shows.
            founder(server).send("@click Alice 10").send("@click Alice 50").expect("Type the new group's name");
            server.send("@chat Alice builder").expect("Created the group builder");
            server.send("@click Alice 3").send("@click Alice 11 middle").send("@chat Alice 25");
            // The & colour code is not part of the display name shown in the menu, which reads
            // Builder.
            server.send("@click Alice 10").send("@chat Alice &eBuilder").send("@menu Alice").expect("\"Display name\" \\| Now: Builder");
            server.expect("\"Weight 25\"");

            server.send("@click Alice 14").send("@click Alice 50").send("@chat Alice kit.build").send("@menu Alice")
                    .expect("0: LIME_STAINED_GLASS_PANE \"kit.build\" .*Contexts: global \\| Expires: permanent");
            server.send("@click Alice 0 right").send("@click Alice 23").send("@click Alice 9");
            server.send("@click Alice 21").send("@click Alice 10").send("@click Alice 51").send("@click Alice 25")
                    .expect("Saved kit.build");
            // The clicks since the right-click gave kit.build a world_nether context and a
            // five-minute expiry, and a timed node is drawn as a CLOCK instead of a lime pane.
            server.send("@menu Alice").expect("0: CLOCK \"kit.build\" .*Contexts: world=world_nether \\| Expires: 5 minutes");
            // Shift-right on slot 1 removes kit.extra straight after it is added, so no later dump
            // may name it.
            server.send("@click Alice 50").send("@chat Alice kit.extra").send("@click Alice 1 shift-right").send("@menu Alice");
            server.expect("\\[menu\\] Permissions of");
            server.send("@click Alice 45").send("@click Alice 33").send("@menu Alice").expect("4: PAPER \"Delete the group builder\\?\"");
            // Slot 11 on the confirmation page deletes the group, and the console then no longer
            // finds it.
            server.send("@click Alice 11").send("perm group builder info").expect("There is no group builder");
            String out = server.stop();
            org.junit.jupiter.api.Assertions.assertFalse(out.contains("\"kit.extra\""), out);
        }
    }

    @Test
    void aUserFoundByNameGetsAPrimaryGroupAndShowsResolvedOrigins() throws Exception {
        try (StandIn server = StandIn.start(folder)) {
            server.send("@join Bob").send("perm group moderator permission set kit.mod");
            // These four direct nodes fill slots 0 to 3, which is why the inherited kit.mod is
            // expected at slot 4.
            for (String node : new String[] {"kit.a", "kit.b", "kit.c", "kit.d"}) {
                server.send("perm user Bob permission set " + node);
            }
            founder(server).send("@click Alice 12").send("@click Alice 49").send("@chat Alice Bob");
            server.send("@menu Alice").expect("\\[menu\\] User Bob");
            // Choosing moderator as primary group also makes Bob inherit it, which the resolved
            // view shows as the origin group:moderator.
            server.send("@click Alice 11").send("@click Alice 2").send("@menu Alice").expect("\"Primary group moderator\"");
            server.send("@click Alice 30").send("@menu Alice").expect("4: LIME_STAINED_GLASS_PANE \"kit.mod\" \\| Value: allowed \\| From: group:moderator");
            server.send("@has Bob kit.mod").expect("kit.mod = true");
            // Inherited rows of the node list have icons of their own.
            server.send("@click Alice 45").send("@click Alice 14").send("@menu Alice").expect("LIME_DYE \"kit.mod\"");
            // Clearing the user leaves the default group as parent and as primary group.
            server.send("@click Alice 45").send("@click Alice 34").send("@click Alice 11").send("@wait 0.5");
            // The @wait before this line gives the clear time to finish before the console reads
            // Bob.
            server.send("perm user Bob info").expect("Primary group: default");
            server.stop();
        }
    }

    @Test
    void aTrackIsCreatedFilledInOrderAndMovesAUser() throws Exception {
        try (StandIn server = StandIn.start(folder)) {
            server.send("@join Bob");
            founder(server).send("@click Alice 14").send("@click Alice 49").send("@chat Alice ladder");
            server.send("@menu Alice").expect("0: RAIL \"ladder\"");
            server.send("@click Alice 0").send("@click Alice 31").send("@click Alice 3");
            // Groups join the track in the order they are clicked and are numbered from 1.
            server.send("@click Alice 31").send("@click Alice 2").send("@menu Alice").expect("0: LADDER \"1. default\"");
            server.expect("1: LADDER \"2. moderator\"");
            server.send("@click Alice 36").send("@click Alice 45").send("@click Alice 12").send("@click Alice 0");
            server.send("@click Alice 28").send("@menu Alice").expect("\\[menu\\] Tracks of Bob");
            // A left click moves Bob up the track and a right click moves him back down.
            server.send("@click Alice 0").expect("Bob was promoted from default to moderator");
            server.send("@click Alice 0 right").expect("Bob was demoted from moderator to default");
            server.stop();
        }
    }

    @Test
    void theCatalogListsAndSearchesNodesGrantsAndRemovesAndUndoBringsARemovalBack() throws Exception {
        try (StandIn server = StandIn.start(folder)) {
            // The @has check on seen.node and the nodes declared by @plugin both end up in the
            // catalog, and @wait gives the catalog time to collect them.
            founder(server).send("@join Bob").send("@has Bob seen.node").send("@plugin Kits 1.0 kit.starter kit.vip").send("@wait 1");
            server.send("@click Alice 16").send("@menu Alice").expect("\"Kits\" \\| 2 nodes");
            server.send("@click Alice 45").send("@click Alice 10").send("@click Alice 3").send("@click Alice 14").send("@click Alice 49");
            server.send("@click Alice 48").send("@chat Alice seen").send("@menu Alice");
            server.expect("0: MAP \"seen.node\"");
            server.send("@click Alice 48").send("@chat Alice kit.").send("@menu Alice");
            // The slot of kit.starter is read from the dump, because the search results have no
            // fixed order.
            String slot = server.expect("(\\d+): PAPER \"kit.starter\"").group(1);
            server.send("@click Alice " + slot).expect("Granted kit.starter to default");
            // A plain click grants the node to default and a shift click removes it.
            server.send("@click Alice " + slot + " shift").expect("Removed kit.starter from default");
            server.send("@close Alice").send("@cmd Alice perm").send("@click Alice 33").send("@wait 0.5").send("@menu Alice")
                    .expect("0: PAPER \"unset on default\"");
            server.send("@click Alice 0").expect("Undo unset on default\\?");
            server.send("perm confirm").expect("Undid 1 change");
            // Alice holds kit.starter again through default, so the undo restored the removed
            // node.
            server.send("@has Alice kit.starter").expect("kit.starter = true");
            server.stop();
        }
    }

    @Test
    void operatorsAreOppedAndDeoppedTheStatusShowsAndOthersAreRefused() throws Exception {
        try (StandIn server = StandIn.start(folder)) {
            server.send("@join Bob").send("@op Bob");
            // Bob was made operator, so he appears as a head in the operator list.
            founder(server).send("@click Alice 29").send("@menu Alice").expect("0: PLAYER_HEAD \"Bob\"");
            server.send("@click Alice 0").send("@click Alice 11").expect("Bob is no longer an operator");
            server.send("@cmd Alice perm").send("@click Alice 31").send("@menu Alice").expect("\"Storage\" \\| Backend: local H2 \\| State: connected");
            server.expect("\"Hooks\" \\| Vault: \\| +not installed");
            server.expect("\"Languages\" \\| Loaded: .*en_US");
            // Holding only the gui permission lets Bob open the menu, but the operator list needs
            // shadowperms.command.ops.
            server.send("perm user Bob permission set shadowperms.command.gui").send("@cmd Bob perm").send("@click Bob 29")
                    .expect("\\[Bob\\] .*lack the permission shadowperms.command.ops");
            // Bob outweighs no group, so he may not copy one from the list or its editor.
            server.send("perm user Bob permission set shadowperms.admin").send("@cmd Bob perm").send("@click Bob 10");
            server.send("@click Bob 0 shift-right").expect("\\[Bob\\] .*Your weight is too low");
            // Both the copy action in the list and the button in the group editor check weight, so
            // both refuse Bob.
            server.send("@click Bob 0").send("@click Bob 31").expect("\\[Bob\\] .*Your weight is too low");
            server.stop();
        }
    }
}
