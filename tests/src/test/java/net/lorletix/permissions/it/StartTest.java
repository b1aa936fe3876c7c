/*
 * Checks the plugin's basic life cycle on a started server. It checks first-start creation of the
 * starter groups, data kept across a restart after the flush on stop, the default group's nodes
 * reaching a joining player in both engine modes, the bare command, and the chat prompt flow for
 * naming a new group. Two shared helpers drive that flow: createGroupFromMenu goes from joining to
 * a created group, and askForName returns the token of the cancel button. Because those helpers
 * join and op Alice, a test that uses them must not add her first.
 */
package net.lorletix.permissions.it;

import java.nio.file.Path;
import java.util.regex.Matcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Build, stand-in host and start: the plugin enables, serves players and stops cleanly. */
class StartTest {

    /**
     * default gets kit.* and chat.color and founder gets *, and this file is written before the
     * start so that the first start builds the groups from it.
     */
    private static final String STARTER = """
            groups:
              default:
                weight: 0
                permissions: ['kit.*', 'chat.color']
              founder:
                weight: 100
                permissions: ['*']
            """;

    @TempDir
    Path folder;

    @Test
    void firstStartCreatesStarterGroupsAndARestartKeepsWhatWasFlushedOnStop() throws Exception {
        try (StandIn server = StandIn.start(folder)) {
            // A fresh folder gets four starter groups and one track.
            server.expect("First start: created 4 group\\(s\\), 1 track\\(s\\)");
            server.expect("Ready in \\d+ ms - 4 group\\(s\\), H2");
            createGroupFromMenu(server, "builder");
            // Stopped at once, before the periodic flush: the disable must flush it.
            String out = server.stop();
            assertTrue(out.contains("Stopped cleanly."), out);
        }
        // A file named data/snapshot.json is left behind once the server has stopped.
        assertTrue(StandIn.file(folder, "data/snapshot.json").isFile());
        // metrics.enabled is on by default: bStats started and wrote its settings.
        assertTrue(folder.resolve("plugins/bStats/config.yml").toFile().isFile());
        try (StandIn server = StandIn.start(folder)) {
            String out = server.stop();
            // The four starter groups plus builder make five, so the group created from the menu
            // survived, and the first-start message is gone.
            assertTrue(out.contains("- 5 group(s), H2"), out);
            assertFalse(out.contains("First start"), out);
        }
    }

    @Test
    void aJoiningPlayerGetsTheDefaultGroupAndItsWildcardsThroughInjection() throws Exception {
        checkDefaultGroup("INJECT");
    }

    @Test
    void theSameChecksPassThroughAttachments() throws Exception {
        checkDefaultGroup("ATTACHMENT");
    }

    /**
     * The test shares one body across both engine modes, so INJECT and ATTACHMENT must give the
     * same answers.
     */
    private void checkDefaultGroup(String mode) throws Exception {
        StandIn.dataFile(folder, "starter.yml", STARTER);
        StandIn.dataFile(folder, "config.yml", "engine:\n  mode: " + mode + "\nmetrics:\n  enabled: false\n");
        try (StandIn server = StandIn.start(folder)) {
            // Attachments can only cover nodes a plugin declares.
            server.send("@plugin Kits 1.0 kit.starter kit.vip");
            server.send("@join Alice").expect("Alice joined");
            // kit.starter is true through default's kit.* and chat.color through its exact node,
            // while fly.use and shadowperms.admin were never granted.
            server.send("@has Alice kit.starter").expect("kit.starter = true");
            server.send("@has Alice chat.color").expect("chat.color = true");
            server.send("@has Alice fly.use").expect("fly.use = false");
            server.send("@has Alice shadowperms.admin").expect("shadowperms.admin = false");
            assertTrue(server.stop().contains("Stopped cleanly."));
        }
    }

    @Test
    void theBareCommandOpensTheMainMenuForAPlayerAndPrintsUsageToTheConsole() throws Exception {
        try (StandIn server = StandIn.start(folder)) {
            // Before she is made operator, Alice lacks the permission to open the menu.
            server.send("@join Alice").send("@cmd Alice perm").expect("\\[Alice\\] .*lack the permission shadowperms.command.gui");
            server.send("@op Alice").send("@cmd Alice perm").send("@menu Alice");
            server.expect("\\[menu\\] Permissions \\(45 slots\\)");
            server.expect("\\[menu\\] 10: ENCHANTED_BOOK \"Groups\" \\| 4 groups");
            // From the console the bare command prints usage text instead of opening a menu.
            server.send("perm").expect("\\[Console\\] /perm confirm");
            server.stop();
        }
    }

    @Test
    void menuTextInputCreatesAGroupAndCancelOrAnotherPlayersTokenIsHandled() throws Exception {
        try (StandIn server = StandIn.start(folder)) {
            server.send("@join Bob");
            createGroupFromMenu(server, "builder");
            server.send("@menu Alice").expect("\"builder builder\" \\| Weight: 0");

            // The cancel button's command brings the menu back; Bob cannot use Alice's token.
            String token = askForName(server);
            // The token came from Alice's cancel button, so Bob is refused, and the token still
            // works for Alice right after.
            server.send("@cmd Bob /shadowpermissions prompt " + token + " no").expect("\\[Bob\\] .*belongs to someone else");
            server.send("@cmd Alice /shadowpermissions prompt " + token + " no").expect("\\[Alice\\] .*Input cancelled");
            server.send("@menu Alice").expect("\\[menu\\] Groups");

            // So does the reply "cancel", which creates nothing.
            askForName(server);
            server.send("@chat Alice cancel").expect("\\[Alice\\] .*Input cancelled");
            server.send("@menu Alice").expect("\\[menu\\] Groups");
            String out = server.stop();
            // The reply cancel must never create a group named cancel.
            assertFalse(out.contains("group cancel"), out);
        }
    }

    /** As an operator: main menu, group list, create, then the name as a chat reply. */
    private static void createGroupFromMenu(StandIn server, String name) throws Exception {
        server.send("@join Alice").send("@op Alice").send("@cmd Alice perm").send("@click Alice 10");
        askForName(server);
        server.send("@chat Alice " + name).expect("\\[Alice\\] .*Created the group " + name);
    }

    private static String askForName(StandIn server) throws Exception {
        server.send("@click Alice 50");
        // The regex captures the token from the cancel button's run command, and \w+ requires it
        // to be made only of word characters.
        Matcher button = server.expect("\\[Alice\\] \\[Cancel\\] \\[run: /shadowpermissions prompt (\\w+) no\\]");
        return button.group(1);
    }
}
