package net.lorletix.permissions.it;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** MySQL/MariaDB storage on the local MariaDB, multi-server sync and safe mode. */
class StorageTest {

    /**
     * The URL names no database, so sql() can create and drop one; the persistence test appends
     * the database name to read its tables.
     */
    private static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/";

    @TempDir
    Path folder;

    /**
     * Eight hex characters from a random UUID keep runs apart; the name is put into SQL unquoted,
     * which works because it holds only letters, digits and underscores.
     */
    private final String database = "sp_it_" + UUID.randomUUID().toString().substring(0, 8);

    @BeforeEach
    void createDatabase() throws SQLException {
        sql("CREATE DATABASE " + database);
    }

    @AfterEach
    void dropDatabase() throws SQLException {
        // IF EXISTS keeps cleanup from throwing when the database was never created.
        sql("DROP DATABASE IF EXISTS " + database);
    }

    private static void sql(String statement) throws SQLException {
        // Each statement opens and closes its own connection through try-with-resources.
        try (Connection connection = DriverManager.getConnection(MARIADB, "root", ""); Statement sql = connection.createStatement()) {
            sql.execute(statement);
        }
    }

    /**
     * extra is inserted at the top level, after the storage block and before metrics, so it must
     * end in a newline, as every caller's string does.
     */
    private String config(String serverId, String extra) {
        return "server-id: " + serverId + "\nstorage:\n  mysql:\n    enabled: true\n    host: 127.0.0.1\n    port: 3306\n"
                + "    database: " + database + "\n    username: root\n  table-prefix: tp_\n  connection-timeout: 2000\n"
                + extra + "metrics:\n  enabled: false\n";
    }

    @Test
    void groupsUsersTracksAndAuditPersistInMariaDbUnderTheTablePrefix() throws Exception {
        StandIn.dataFile(folder, "config.yml", config("one", ""));
        try (StandIn server = StandIn.start(folder)) {
            // The first start reports four starter groups.
            server.expect("Ready in \\d+ ms - 4 group\\(s\\), MySQL/MariaDB");
            server.send("perm creategroup builder").send("perm createtrack ladder").send("perm track ladder append builder");
            server.send("perm user Dave parent add builder").expect("Set group.builder = allowed on Dave");
            server.stop();
        }
        try (StandIn server = StandIn.start(folder)) {
            // Five now: the four starter groups plus builder, which came back from MariaDB after
            // the restart.
            server.expect("- 5 group\\(s\\), MySQL/MariaDB");
            server.send("perm user Dave info").expect("Parents: default, builder");
            server.send("perm track ladder info").expect("ladder: builder");
            server.send("perm audit").expect("CONSOLE parent-add");
            server.stop();
        }
        // The starter groups as the first start wrote them: display name, weight and node count.
        StringBuilder groups = new StringBuilder();
        // A correlated subquery counts each group's nodes, and ORDER BY name keeps the joined
        // string stable.
        try (Connection connection = DriverManager.getConnection(MARIADB + database, "root", "");
             ResultSet rows = connection.createStatement().executeQuery("SELECT g.name, g.display_name, g.weight,"
                     + " (SELECT COUNT(*) FROM tp_group_nodes n WHERE n.group_name = g.name) FROM tp_groups g ORDER BY g.name")) {
            while (rows.next()) {
                groups.append(rows.getString(1)).append(' ').append(rows.getString(2)).append(' ')
                        .append(rows.getInt(3)).append(' ').append(rows.getInt(4)).append('\n');
            }
        }
        // getString returns null for a NULL display name, and StringBuilder appends it as the text
        // null, hence "builder null 0 1".
        assertEquals("admin Admin 90 2\nbuilder null 0 1\ndefault null 0 0\nfounder Founder 100 3\nmoderator Moderator 50 2\n",
                groups.toString());
    }

    @Test
    void aChangeOnOneServerReachesAPlayerOnTheOtherAndASharedIdIsWarnedOnce() throws Exception {
        Path second = folder.resolve("second");
        // With a poll interval of 1, the later @wait 3 steps leave time for the other instance to
        // poll.
        StandIn.dataFile(folder, "config.yml", config("lobby", "sync:\n  enabled: true\n  poll-interval: 1\n"));
        StandIn.dataFile(second, "config.yml", config("survival", "sync:\n  enabled: true\n  poll-interval: 1\n"));
        try (StandIn lobby = StandIn.start(folder); StandIn survival = StandIn.start(second)) {
            // Bob joins before lobby changes anything, so the later true results show updates
            // reaching an already online player.
            survival.send("@join Bob").send("@has Bob kit.synced").expect("kit.synced = false");
            lobby.send("perm group default permission set kit.synced").expect("Set kit.synced");
            survival.send("@wait 3").send("@has Bob kit.synced").expect("kit.synced = true");
            lobby.send("perm user Bob permission set kit.own").expect("Set kit.own");
            survival.send("@wait 3").send("@has Bob kit.own").expect("kit.own = true");
            survival.stop();
            String out = lobby.stop();
            assertTrue(!out.contains("same server-id"), out);
        }
        // The second folder now also says lobby, so both instances share one server-id.
        StandIn.dataFile(second, "config.yml", config("lobby", "sync:\n  enabled: true\n  poll-interval: 1\n"));
        try (StandIn one = StandIn.start(folder); StandIn two = StandIn.start(second)) {
            // Each side warns only after seeing the other's write, so the test changes something
            // on each side in turn.
            one.send("perm group default permission set kit.a");
            two.expect("uses the same server-id \"lobby\"");
            two.send("perm group default permission set kit.b");
            one.expect("uses the same server-id \"lobby\"");
            one.send("perm group default permission set kit.c").send("@wait 3");
            two.stop();
            String out = one.stop();
            // Equal first and last positions mean the phrase occurs at most once; with the earlier
            // expect it occurs exactly once, even after one's third change.
            assertTrue(out.indexOf("same server-id") == out.lastIndexOf("same server-id"), out);
        }
    }

    @Test
    void unreachableDatabaseFallsBackToH2OrRunsInSafeModeOrDisables() throws Exception {
        // Port 1 with a 500 ms timeout makes the connection fail quickly.
        String down = "storage:\n  mysql:\n    enabled: true\n    host: 127.0.0.1\n    port: 1\n  connection-timeout: 500\n";
        StandIn.dataFile(folder, "config.yml", down + "metrics:\n  enabled: false\n");
        try (StandIn server = StandIn.start(folder)) {
            server.expect("MySQL is unreachable .*falling back to the local database");
            server.send("perm group default permission set kit.basic").expect("Set kit.basic");
            server.stop();
        }
        // The bytes are compared after the safe-mode run to show it wrote nothing.
        Path snapshot = StandIn.file(folder, "data/snapshot.json").toPath();
        byte[] before = Files.readAllBytes(snapshot);

        StandIn.dataFile(folder, "config.yml", down + "  fallback-to-local: false\nmetrics:\n  enabled: false\n");
        try (StandIn server = StandIn.start(folder, "ShadowEssentials")) {
            server.expect("Entering safe mode");
            // Safe mode still reads the data saved by the fallback run, yet it refuses changes
            // from the console, from an opped player and through the GroupManager service.
            server.send("@join Alice").send("@has Alice kit.basic").expect("kit.basic = true");
            server.send("perm group default permission set kit.more").expect("\\[Console\\] .*Safe mode: .*no change is accepted");
            server.send("@op Alice").send("@cmd Alice perm").expect("\\[Alice\\] .*Safe mode: .*no change is accepted");
            server.send("@service GroupManager create helper").expect("Refused a group create through the API: safe mode");
            server.stop();
        }
        assertArrayEquals(before, Files.readAllBytes(snapshot));

        StandIn.dataFile(folder, "config.yml", down + "  fallback-to-local: false\n  fail-safe: false\nmetrics:\n  enabled: false\n");
        try (StandIn server = StandIn.start(folder)) {
            server.expect("storage.fail-safe is false. Disabling");
            // With fail-safe also false the plugin disables itself, so perm is no longer a known
            // command.
            server.send("perm info").expect("\\[Console\\] Unknown command");
            server.stop();
        }
    }
}
