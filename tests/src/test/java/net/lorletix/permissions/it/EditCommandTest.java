/*
 * Integration tests of edit commands sent from the console and, through @cmd, as players, checking
 * each change by its reply and by later permission checks. A one-second expiry sweep lets
 * temporary nodes given in seconds run out while a test runs.
 */
package net.lorletix.permissions.it;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Commands: users, groups and tracks, from the console and as players. */
class EditCommandTest {

    @TempDir
    Path folder;

    @BeforeEach
    void sweepEverySecond() throws Exception {
        // Sweep expired nodes every second, so the 4-second grants below expire within the test.
        StandIn.dataFile(folder, "config.yml", "tasks:\n  expiry-interval: 1\nmetrics:\n  enabled: false\n");
    }

    @Test
    void parentAddFromTheConsoleAppliesAtOnceAndRemoveTakesItAway() throws Exception {
        try (StandIn server = StandIn.start(folder)) {
            server.send("@join Alice").send("@has Alice shadowperms.admin").expect("shadowperms.admin = false");
            // founder carries shadowperms.admin, so Alice has it at once after the add.
            server.send("perm user Alice parent add founder").expect("\\[Console\\] .*Set group.founder = allowed on Alice");
            server.send("@has Alice shadowperms.admin").expect("shadowperms.admin = true");
            server.send("perm user Alice parent remove founder").expect("\\[Console\\] .*Removed group.founder from Alice");
            server.send("@has Alice shadowperms.admin").expect("shadowperms.admin = false");
            // A parent that names no existing group is refused.
            server.send("perm user Alice parent add nosuch").expect("\\[Console\\] .*There is no group nosuch");
            // Tab completion on the console offers founder as the only group starting with fou.
            server.send("@tab console perm user Alice parent add fou").expect("^\\[tab\\] \\[founder\\]$");
            server.stop();
        }
    }

    @Test
    void aTemporaryNodeAppliesInItsWorldUntilTheSweepRemovesIt() throws Exception {
        try (StandIn server = StandIn.start(folder)) {
            server.send("@join Alice");
            // The grant carries both a world context and a 4-second life.
            server.send("perm user Alice permission set fly.use true 4s world=world_nether").expect("world=world_nether, 4 seconds");
            server.send("perm user Alice parent add moderator 4s").expect("Set group.moderator");
            server.send("@has Alice fly.use").expect("fly.use = false");
            server.send("@world Alice world_nether").send("@has Alice fly.use").expect("fly.use = true");
            // Waits for the sweep's notice; by then fly.use, also granted for 4s, has gone too.
            server.expect("\\[Alice\\] .*Your membership of moderator has expired");
            server.send("@has Alice fly.use").expect("fly.use = false");
            server.send("perm user Alice permission set fly.use true 1x").expect("\\[Console\\] .*1x is not a duration");
            // A context set is the same set whatever order its values are given in.
            server.send("perm user Alice permission set kit.x true world=world_nether world=world");
            server.send("perm user Alice permission unset kit.x world=world world=world_nether").expect("Removed kit.x from Alice");
            server.stop();
        }
    }

    @Test
    void weightAndGrantProtectionRefuseAndAWildcardWaitsForConfirm() throws Exception {
        try (StandIn server = StandIn.start(folder)) {
            server.send("@join Alice").send("@join Bob").send("@join Carol");
            server.send("perm user Alice parent add moderator").send("perm user Bob parent add admin");
            server.send("perm user Alice permission set shadowperms.command.user").expect("shadowperms.command.user = allowed");
            // Alice has the command node as a moderator, yet Bob's admin parent outweighs her.
            server.send("@cmd Alice perm user Bob permission set some.node").expect("\\[Alice\\] .*Your weight is too low");
            // Against Carol the refusal names the node being granted rather than weight.
            server.send("@cmd Alice perm user Carol permission set shadowperms.admin")
                    .expect("\\[Alice\\] .*You may not grant shadowperms.admin");

            server.send("perm user Bob permission set *").expect("\\[Console\\] .*Grant the wildcard \\* to Bob\\?");
            // Until the confirm, the wildcard is not applied.
            server.send("@has Bob any.node").expect("any.node = false");
            server.send("perm confirm").expect("\\[Console\\] .*Set \\* = allowed on Bob");
            server.send("@has Bob any.node").expect("any.node = true");
            server.stop();
        }
    }

    @Test
    void aGroupPrefixReachesItsMembersAndALocaleMetaTurnsMessagesItalian() throws Exception {
        try (StandIn server = StandIn.start(folder)) {
            server.send("@join Bob").send("perm user Bob parent add admin");
            server.send("perm group admin meta setprefix 200 \"&c[Boss] \"").expect("Set prefix.200.&c\\[Boss\\] ");
            // info shows the prefix with its &c colour code gone.
            server.send("perm user Bob info").expect("\\[Console\\] Prefix: \\[Boss\\] $");
            server.send("perm user Bob meta set locale it_IT").expect("Set meta.locale.it_IT");
            // The locale meta turns Bob's messages Italian; as an admin he still lacks the
            // permission for group info.
            server.send("@cmd Bob perm group admin info").expect("\\[Bob\\] \\[Permessi\\] Ti manca il permesso");
            server.stop();
        }
    }

    @Test
    void groupAndTrackRowsMoveUsersAlongATrackUntilAListenerCancels() throws Exception {
        try (StandIn server = StandIn.start(folder)) {
            // Alice is both op and founder, enough to create and weigh groups from chat.
            server.send("@join Alice").send("@op Alice").send("perm user Alice parent add founder");
            server.send("@cmd Alice perm creategroup helper").expect("\\[Alice\\] .*Created the group helper with weight 0");
            server.send("@cmd Alice perm group helper setweight 20").expect("The weight of helper is now 20");
            server.send("perm createtrack ladder").expect("Created the track ladder");
            server.send("perm track ladder append helper").send("perm track ladder append moderator");
            // Position 1 is the head of the track: helper > moderator becomes default > helper >
            // moderator.
            server.send("perm track ladder insert default 1").expect("ladder: default > helper > moderator");
            // Each promote moves Alice one step up the track, and demote one step back.
            server.send("perm user Alice promote ladder").expect("Alice was promoted from default to helper");
            server.send("perm user Alice promote ladder").expect("Alice was promoted from helper to moderator");
            server.send("perm user Alice demote ladder").expect("Alice was demoted from moderator to helper");
            // A cancelled ShadowTrackMoveEvent refuses the move, so Alice stays at helper.
            server.send("@cancel ShadowTrackMoveEvent").send("perm user Alice promote ladder").expect("The move of Alice was refused");
            server.send("perm user Alice info").expect("Parents: .*helper");

            // Deleting a group asks first; after the confirm it is gone.
            server.send("perm deletegroup helper").expect("Delete the group helper\\?");
            server.send("perm confirm").expect("Deleted the group helper");
            server.send("perm group helper info").expect("There is no group helper");
            server.stop();
        }
    }
}
