/*
 * Stores and loads permission data (users, groups and their nodes, tracks, audit entries,
 * cross-server messages and key/value meta data) through a HikariCP JDBC pool, backed by either a
 * MySQL/MariaDB server or an embedded H2 file database chosen when connect runs. connect must run
 * first: it starts the worker threads behind async and supply, builds the pool and creates the
 * schema. Before that, or after close, every data method gets "storage is not connected" from
 * connection() and answers with an empty, zero, null or -1 result, usually after logging a
 * warning. Each data method borrows its own pooled connection and works on plain rows or Node
 * sets. The node-set and track saves and the prefix rename run inside one transaction; other
 * multi-step writes commit each statement on its own.
 */
package net.lorletix.permissions.core.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lorletix.permissions.api.model.ContextSet;
import net.lorletix.permissions.api.model.Node;
import net.lorletix.permissions.core.config.Config;
import net.lorletix.permissions.lib.h2.Driver;
import net.lorletix.permissions.lib.hikari.HikariConfig;
import net.lorletix.permissions.lib.hikari.HikariDataSource;

/**
 * Owns the HikariCP pool, the storage executor and the JDBC statements.
 * The engine is resolved on connect: MySQL/MariaDB when enabled and reachable,
 * otherwise the embedded H2 database. The data API works on raw rows.
 */
public final class StorageService {

    /**
     * Read on every connect, so values changed on this same Config object apply at the next
     * connect or reconnect.
     */
    private final Config config;
    private final Logger logger;
    /**
     * Parent of the "data" folder that holds the H2 database file.
     */
    private final File dataFolder;

    /**
     * Set only after tryConnect has built the pool and created the schema, and cleared by close;
     * connection() relies on it being null whenever no usable pool exists.
     */
    private HikariDataSource dataSource;
    /**
     * A new executor is created on each connect; async and supply fall back to an already
     * completed future when it is missing or shut down.
     */
    private ExecutorService executor;
    /**
     * Volatile because it is read by threads other than the one that connects or closes.
     */
    private volatile boolean connected;
    /**
     * Starts true, so backendName and isLocal report the local database until a MySQL connection
     * succeeds.
     */
    private volatile boolean usingLocal = true;
    /**
     * Holds the describe() text of the most recent failed attempt; a later success does not clear
     * it.
     */
    private volatile String lastError = "";

    public StorageService(Config config, Logger logger, File dataFolder) {
        this.config = config;
        this.logger = logger;
        this.dataFolder = dataFolder;
    }

    /** Starts the executor and opens the pool. Returns false when nothing could be opened. */
    public boolean connect() {
        // Worker count is half the pool size but at least 2, for example poolSize 10 gives 5
        // threads and poolSize 3 gives 2 (3 / 2 = 1).
        this.executor = Executors.newFixedThreadPool(Math.max(2, config.poolSize / 2),
                namedThreads("ShadowPermissions-Storage"));

        // The remote server is tried first; only a successful tryConnect(false) marks the service
        // as remote and connected.
        if (config.mysqlEnabled) {
            if (tryConnect(false)) {
                usingLocal = false;
                connected = true;
                logger.info("Connected to MySQL at " + config.mysqlHost + ":" + config.mysqlPort
                        + "/" + config.mysqlDatabase);
                return true;
            }
            // With fallback disabled, a failed MySQL attempt ends here and lastError keeps the
            // reason for the caller.
            if (!config.fallbackToLocal) {
                return false;
            }
            logger.warning("MySQL is unreachable (" + lastError + "); falling back to the local database.");
        }
        // Reached when MySQL is disabled, or when it failed and fallback is allowed.
        if (tryConnect(true)) {
            usingLocal = true;
            connected = true;
            logger.info("Using the local database (H2 in MySQL compatibility mode).");
            return true;
        }
        // Both attempts failed or only the local one was tried; connected stays false and
        // lastError describes the last failure.
        return false;
    }

    private boolean tryConnect(boolean local) {
        // Kept outside the try so the catch block can close a pool that was built but then failed
        // while creating the schema.
        HikariDataSource source = null;
        try {
            HikariConfig hikari = new HikariConfig();
            hikari.setPoolName("ShadowPermissions-Pool");
            // The pool never holds more than poolSize connections; with minimum idle 1 it keeps at
            // least one warm connection.
            hikari.setMaximumPoolSize(config.poolSize);
            hikari.setMinimumIdle(1);
            hikari.setConnectionTimeout(config.connectionTimeout);
            // With a positive initialization-fail timeout, HikariCP throws from the
            // HikariDataSource constructor when no first connection can be made in that time,
            // which turns an unreachable server into the catch branch below.
            hikari.setInitializationFailTimeout(config.connectionTimeout);
            // A threshold of 0 turns HikariCP's connection-leak warnings off.
            hikari.setLeakDetectionThreshold(0);

            if (local) {
                File dbFolder = new File(dataFolder, "data");
                // Creation is only attempted when the folder is missing; a failed mkdirs ends the
                // attempt without building a pool.
                if (!dbFolder.exists() && !dbFolder.mkdirs()) {
                    lastError = "cannot create the data folder";
                    return false;
                }
                // Backslashes become forward slashes so a Windows absolute path fits the JDBC URL
                // form.
                String path = new File(dbFolder, "shadowpermissions").getAbsolutePath().replace('\\', '/');
                // MODE=MySQL lets the same SQL run on both engines; the two identifier settings
                // make unquoted table and column names lower-case and case-insensitive;
                // DB_CLOSE_ON_EXIT=FALSE stops H2 from closing the database in its own shutdown
                // hook, which leaves close() in charge.
                StringBuilder url = new StringBuilder("jdbc:h2:file:").append(path)
                        .append(";MODE=MySQL")
                        .append(";DATABASE_TO_LOWER=TRUE")
                        .append(";CASE_INSENSITIVE_IDENTIFIERS=TRUE")
                        .append(";DB_CLOSE_ON_EXIT=FALSE");
                // AUTO_SERVER lets a second process open the same database file through a server
                // started by the first.
                if (config.h2AutoServer) {
                    url.append(";AUTO_SERVER=TRUE");
                }
                hikari.setDriverClassName(Driver.class.getName());
                hikari.setJdbcUrl(url.toString());
                hikari.setUsername("sa");
                hikari.setPassword("");
            } else {
                StringBuilder url = new StringBuilder("jdbc:mariadb://")
                        .append(config.mysqlHost).append(':').append(config.mysqlPort)
                        .append('/').append(config.mysqlDatabase);
                // The first property is joined with '?' and the rest with '&', so two entries a=1
                // and b=2 give "?a=1&b=2"; an empty map adds nothing.
                boolean first = true;
                for (Map.Entry<String, String> property : config.mysqlProperties.entrySet()) {
                    url.append(first ? '?' : '&').append(property.getKey()).append('=').append(property.getValue());
                    first = false;
                }
                hikari.setDriverClassName(net.lorletix.permissions.lib.mariadb.Driver.class.getName());
                hikari.setJdbcUrl(url.toString());
                hikari.setUsername(config.mysqlUsername);
                hikari.setPassword(config.mysqlPassword);
                // Under REPEATABLE READ the delete-then-insert node saves of different holders take
                // gap locks and deadlock one another.
                hikari.setTransactionIsolation("TRANSACTION_READ_COMMITTED");
            }

            // Pool construction opens the first connection and may throw here, see the
            // initialization timeout above.
            source = new HikariDataSource(hikari);
            // The schema connection goes back to the pool before the pool is published, so a pool
            // whose schema could not be created is never stored.
            try (Connection connection = source.getConnection()) {
                createSchema(connection);
            }
            // Published only after the schema step succeeded.
            this.dataSource = source;
            return true;
        } catch (Exception exception) {
            // describe hides password values that may appear in driver messages before the text is
            // logged or shown.
            lastError = describe(exception);
            if (source != null) {
                source.close();
            }
            // Also closes and clears any pool still held in the field, so no previously stored
            // pool survives a failed attempt.
            if (dataSource != null) {
                dataSource.close();
                dataSource = null;
            }
            return false;
        }
    }

    /**
     * The executor is stopped before the pool, so queued storage tasks can still borrow
     * connections while they finish.
     */
    public void close() {
        if (executor != null) {
            executor.shutdown();
            try {
                // Waits up to 10 seconds for running and queued tasks; after that, shutdownNow
                // interrupts them and drops anything still queued.
                if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag so the caller can still see that it was interrupted;
                // the pool is closed anyway.
                Thread.currentThread().interrupt();
            }
        }
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
        // Cleared last, after the pool is gone.
        connected = false;
    }

    public boolean isConnected() {
        // Also checks the pool itself, so a pool closed elsewhere is reported as disconnected even
        // while the flag is still true.
        return connected && dataSource != null && !dataSource.isClosed();
    }

    public boolean isLocal() {
        return usingLocal;
    }

    public String backendName() {
        // Reflects the engine of the last successful connect, or H2 if none has succeeded yet.
        return usingLocal ? "H2 (local)" : "MySQL/MariaDB";
    }

    public String lastError() {
        return lastError;
    }

    /** Tears the pool down and builds a fresh one against the configured backend. */
    public boolean reconnect() {
        // close then connect, so a new executor and a new pool are built from the current Config
        // values, including a fresh MySQL-or-H2 choice.
        close();
        return connect();
    }

    /** Fire-and-forget task. */
    public CompletableFuture<Void> async(Runnable task) {
        // When there is no running executor the task is not run at all and the returned future is
        // already complete.
        if (executor == null || executor.isShutdown()) {
            return CompletableFuture.completedFuture(null);
        }
        // Exceptions are logged and swallowed, so the future completes normally even when the task
        // failed.
        return CompletableFuture.runAsync(() -> {
            try {
                task.run();
            } catch (Exception exception) {
                logger.log(Level.WARNING, "Storage task failed", exception);
            }
        }, executor);
    }

    public <T> CompletableFuture<T> supply(Supplier<T> task) {
        // Same rules as async; without a running executor the future completes with null and the
        // supplier is not called.
        if (executor == null || executor.isShutdown()) {
            return CompletableFuture.completedFuture(null);
        }
        // A failing supplier is logged and yields null, so callers must treat a null result as
        // failure or absence.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return task.get();
            } catch (Exception exception) {
                logger.log(Level.WARNING, "Storage query failed", exception);
                return null;
            }
        }, executor);
    }

    private Connection connection() throws SQLException {
        // Every data method gets its connection here, so before connect or after close they all
        // fail with this SQLException.
        if (dataSource == null) {
            throw new SQLException("storage is not connected");
        }
        return dataSource.getConnection();
    }

    private String table(String name) {
        // The prefix is joined without a separator, so prefix "sp_" and name "users" give
        // "sp_users".
        return config.tablePrefix + name;
    }

    // --- schema ---

    private void createSchema(Connection connection) throws SQLException {
        // Runs on every successful connect; each CREATE uses IF NOT EXISTS, so existing tables and
        // data are left as they are.
        String prefix = config.tablePrefix;

        // username may be NULL, which searchUsernames filters out; the uuid text is the key used
        // by every user lookup.
        exec(connection, "CREATE TABLE IF NOT EXISTS " + prefix + "users ("
                + "uuid CHAR(36) NOT NULL,"
                + "username VARCHAR(16) NULL,"
                + "primary_group VARCHAR(64) NOT NULL DEFAULT 'default',"
                + "first_seen BIGINT NOT NULL DEFAULT 0,"
                + "last_seen BIGINT NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (uuid))");

        // Group names are the primary key, which insertGroup checks before inserting.
        exec(connection, "CREATE TABLE IF NOT EXISTS " + prefix + "groups ("
                + "name VARCHAR(64) NOT NULL,"
                + "display_name VARCHAR(128) NULL,"
                + "weight INT NOT NULL DEFAULT 0,"
                + "created BIGINT NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (name))");

        // Rows are keyed by a surrogate id with no uniqueness on the node key, so the same key may
        // be stored several times for one holder, for example with different contexts;
        // renameNodePrefix updates and deletes rows by this id.
        exec(connection, "CREATE TABLE IF NOT EXISTS " + prefix + "user_nodes ("
                + "id BIGINT NOT NULL AUTO_INCREMENT,"
                + "uuid CHAR(36) NOT NULL,"
                + "node VARCHAR(300) NOT NULL,"
                + "node_value BOOLEAN NOT NULL DEFAULT TRUE,"
                + "node_type TINYINT NOT NULL DEFAULT 0,"
                + "contexts VARCHAR(512) NOT NULL DEFAULT '',"
                + "expiry BIGINT NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (id))");

        // Same layout as user_nodes, with the group name as the holder column.
        exec(connection, "CREATE TABLE IF NOT EXISTS " + prefix + "group_nodes ("
                + "id BIGINT NOT NULL AUTO_INCREMENT,"
                + "group_name VARCHAR(64) NOT NULL,"
                + "node VARCHAR(300) NOT NULL,"
                + "node_value BOOLEAN NOT NULL DEFAULT TRUE,"
                + "node_type TINYINT NOT NULL DEFAULT 0,"
                + "contexts VARCHAR(512) NOT NULL DEFAULT '',"
                + "expiry BIGINT NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (id))");

        exec(connection, "CREATE TABLE IF NOT EXISTS " + prefix + "tracks ("
                + "name VARCHAR(64) NOT NULL,"
                + "created BIGINT NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (name))");

        // The composite key (track, position) allows each position once per track; saveTrackGroups
        // numbers positions from 0 to keep it.
        exec(connection, "CREATE TABLE IF NOT EXISTS " + prefix + "track_groups ("
                + "track VARCHAR(64) NOT NULL,"
                + "position INT NOT NULL,"
                + "group_name VARCHAR(64) NOT NULL,"
                + "PRIMARY KEY (track, position))");

        // actor_uuid may be NULL; insertAudit cuts the text values to these column widths before
        // writing.
        exec(connection, "CREATE TABLE IF NOT EXISTS " + prefix + "audit ("
                + "id BIGINT NOT NULL AUTO_INCREMENT,"
                + "ts BIGINT NOT NULL,"
                + "actor_uuid CHAR(36) NULL,"
                + "actor_name VARCHAR(32) NOT NULL,"
                + "target_type TINYINT NOT NULL,"
                + "target VARCHAR(64) NOT NULL,"
                + "action VARCHAR(32) NOT NULL,"
                + "detail VARCHAR(500) NOT NULL,"
                + "undo_data VARCHAR(500) NULL,"
                + "PRIMARY KEY (id))");

        // The auto-increment id is the cursor that poll and lastMessageId work with; ts is only
        // used for pruning.
        exec(connection, "CREATE TABLE IF NOT EXISTS " + prefix + "messages ("
                + "id BIGINT NOT NULL AUTO_INCREMENT,"
                + "ts BIGINT NOT NULL,"
                + "server_id VARCHAR(48) NOT NULL,"
                + "type VARCHAR(24) NOT NULL,"
                + "payload VARCHAR(200) NOT NULL,"
                + "PRIMARY KEY (id))");

        exec(connection, "CREATE TABLE IF NOT EXISTS " + prefix + "meta_info ("
                + "k VARCHAR(64) NOT NULL,"
                + "v VARCHAR(255) NOT NULL,"
                + "PRIMARY KEY (k))");

        // indexes (MySQL has no IF NOT EXISTS for indexes, so they are created best-effort)
        optionalIndex(connection, prefix + "users_username", prefix + "users", "username");
        // A failure for one index is ignored and the next one is still attempted.
        optionalIndex(connection, prefix + "user_nodes_uuid", prefix + "user_nodes", "uuid");
        optionalIndex(connection, prefix + "user_nodes_expiry", prefix + "user_nodes", "expiry");
        optionalIndex(connection, prefix + "group_nodes_name", prefix + "group_nodes", "group_name");
        optionalIndex(connection, prefix + "group_nodes_expiry", prefix + "group_nodes", "expiry");
        optionalIndex(connection, prefix + "audit_ts", prefix + "audit", "ts");
        optionalIndex(connection, prefix + "messages_ts", prefix + "messages", "ts");

        // The version row is written only when missing, so an existing value is never overwritten
        // here.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT v FROM " + prefix + "meta_info WHERE k = 'schema_version'");
             ResultSet result = statement.executeQuery()) {
            if (!result.next()) {
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO " + prefix + "meta_info (k, v) VALUES ('schema_version', '1')")) {
                    insert.executeUpdate();
                }
            }
        }
    }

    public String metaGet(String key) {
        // Returns null both when the key is absent and when the query fails.
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT v FROM " + table("meta_info") + " WHERE k = ?")) {
            statement.setString(1, key);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getString(1) : null;
            }
        } catch (SQLException exception) {
            logger.warning("Could not read " + key + ": " + exception.getMessage());
            return null;
        }
    }

    public void metaSet(String key, String value) {
        // Delete then insert under auto-commit, so each statement commits on its own and the key
        // is absent for a moment between them.
        try (Connection connection = connection()) {
            try (PreparedStatement delete = connection.prepareStatement(
                    "DELETE FROM " + table("meta_info") + " WHERE k = ?")) {
                delete.setString(1, key);
                delete.executeUpdate();
            }
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO " + table("meta_info") + " (k, v) VALUES (?, ?)")) {
                insert.setString(1, key);
                insert.setString(2, value);
                insert.executeUpdate();
            }
        } catch (SQLException exception) {
            // A failure after the delete leaves the key removed.
            logger.warning("Could not write " + key + ": " + exception.getMessage());
        }
    }

    private void exec(Connection connection, String sql) throws SQLException {
        // The statement is closed on return, even when execute throws.
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    private void optionalIndex(Connection connection, String indexName, String tableName, String column) {
        // Any SQLException, including one for an index that already exists on MySQL, is ignored so
        // schema creation continues.
        try (Statement statement = connection.createStatement()) {
            // H2 gets IF NOT EXISTS, so on that engine an existing index is skipped rather than
            // raising an error.
            String ifNotExists = indexIfNotExists(statement) ? "IF NOT EXISTS " : "";
            statement.execute("CREATE INDEX " + ifNotExists + indexName
                    + " ON " + tableName + " (" + column + ")");
        } catch (SQLException ignored) {
            // best-effort; usually the index already exists
        }
    }

    // --- groups ---

    public record GroupRow(String name, String displayName, int weight, long created) {
    }

    public List<GroupRow> loadGroups() {
        // On a query failure the rows read so far are returned, so a failed load can look like a
        // short or empty list.
        List<GroupRow> out = new ArrayList<>();
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT name, display_name, weight, created FROM " + table("groups"));
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                out.add(new GroupRow(result.getString(1), result.getString(2), result.getInt(3), result.getLong(4)));
            }
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not load groups", exception);
        }
        return out;
    }

    /** Every group node in the database in a single query. */
    public Map<String, Set<Node>> loadAllGroupNodes() {
        // Insertion order is kept, both for the groups and for the nodes inside each group.
        Map<String, Set<Node>> out = new LinkedHashMap<>();
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT group_name, node, node_value, contexts, expiry FROM " + table("group_nodes"));
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                // Names are lower-cased, so rows stored as "Admin" and "admin" go into one set
                // under "admin".
                String group = result.getString(1).toLowerCase(Locale.ROOT);
                // The node columns start at index 2, matching the layout readNode expects: key,
                // value, contexts, expiry.
                out.computeIfAbsent(group, key -> new LinkedHashSet<>()).add(readNode(result, 2));
            }
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not load group nodes", exception);
        }
        return out;
    }

    /** An already stored group is updated in place instead of being inserted again. */
    public void insertGroup(String name, String displayName, int weight, long created) {
        // The existence check and the insert are separate statements, so this method does not
        // guard against two callers inserting the same name at the same time.
        try (Connection connection = connection()) {
            // An existing row is updated instead, keeping its stored created value and ignoring
            // the one passed in.
            if (exists(connection, table("groups"), "name", name)) {
                // This connection goes back to the pool first, so the update's own borrow cannot
                // wait on it; created is not changed.
                connection.close();
                updateGroup(name, displayName, weight);
                return;
            }
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO " + table("groups") + " (name, display_name, weight, created) VALUES (?, ?, ?, ?)")) {
                statement.setString(1, name);
                statement.setString(2, displayName);
                statement.setInt(3, weight);
                statement.setLong(4, created);
                statement.executeUpdate();
            }
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not create group " + name, exception);
        }
    }

    private boolean exists(Connection connection, String tableName, String column, String value) throws SQLException {
        // The table and column names are joined into the SQL text; only the value is bound as a
        // parameter.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM " + tableName + " WHERE " + column + " = ? LIMIT 1")) {
            statement.setString(1, value);
            try (ResultSet result = statement.executeQuery()) {
                return result.next();
            }
        }
    }

    public void updateGroup(String name, String displayName, int weight) {
        // Only changes an existing row; when no group has this name, zero rows are updated and
        // nothing is inserted.
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE " + table("groups") + " SET display_name = ?, weight = ? WHERE name = ?")) {
            statement.setString(1, displayName);
            statement.setInt(2, weight);
            statement.setString(3, name);
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not update group " + name, exception);
        }
    }

    public void deleteGroup(String name) {
        // Removes the group row and its own nodes as two auto-committed statements; references
        // held by users, other groups and tracks are removed by purgeGroupReferences.
        try (Connection connection = connection()) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "DELETE FROM " + table("groups") + " WHERE name = ?")) {
                statement.setString(1, name);
                statement.executeUpdate();
            }
            try (PreparedStatement statement = connection.prepareStatement(
                    "DELETE FROM " + table("group_nodes") + " WHERE group_name = ?")) {
                statement.setString(1, name);
                statement.executeUpdate();
            }
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not delete group " + name, exception);
        }
    }

    /** Replaces the node set of a group atomically. */
    public void saveGroupNodes(String name, Set<Node> nodes) {
        // Delete and insert share one transaction, so other connections see either the old node
        // set or the new one, and a failure rolls back to the old set.
        try (Connection connection = connection()) {
            connection.setAutoCommit(false);
            try {
                try (PreparedStatement delete = connection.prepareStatement(
                        "DELETE FROM " + table("group_nodes") + " WHERE group_name = ?")) {
                    delete.setString(1, name);
                    delete.executeUpdate();
                }
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO " + table("group_nodes")
                                + " (group_name, node, node_value, node_type, contexts, expiry)"
                                + " VALUES (?, ?, ?, ?, ?, ?)")) {
                    // An empty set only runs the delete, leaving the group with no node rows.
                    for (Node node : nodes) {
                        insert.setString(1, name);
                        // The group name takes parameter 1 and writeNode fills parameters 2 to 6.
                        writeNode(insert, node, 2);
                        insert.addBatch();
                    }
                    insert.executeBatch();
                }
                connection.commit();
            } catch (SQLException exception) {
                // Undoes the delete as well, then rethrows so the outer catch logs the failure.
                connection.rollback();
                throw exception;
            } finally {
                // Turns auto-commit back on before the connection returns to the pool, so the next
                // borrower gets the default mode.
                connection.setAutoCommit(true);
            }
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not save nodes of group " + name, exception);
        }
    }

    /** Rewrites every reference to {@code from} (user/group nodes, primary groups, tracks)
     *  to {@code to} after a group rename. */
    public void renameGroupReferences(String from, String to) {
        // Only exact "group.<name>" keys are rewritten, so with from "mod", the key "group.mod"
        // changes and "group.moderator" does not.
        String oldNode = "group." + from;
        String newNode = "group." + to;
        // Each table is updated on its own connection and auto-committed; a failure on one is
        // logged and the remaining updates still run.
        for (String tableName : List.of(table("user_nodes"), table("group_nodes"))) {
            try (Connection connection = connection();
                 PreparedStatement statement = connection.prepareStatement(
                         "UPDATE " + tableName + " SET node = ? WHERE node = ?")) {
                statement.setString(1, newNode);
                statement.setString(2, oldNode);
                statement.executeUpdate();
            } catch (SQLException exception) {
                logger.log(Level.WARNING, "Could not rewrite group references", exception);
            }
        }
        // Users whose primary group was the old name move to the new name.
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE " + table("users") + " SET primary_group = ? WHERE primary_group = ?")) {
            statement.setString(1, to);
            statement.setString(2, from);
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not rewrite primary groups", exception);
        }
        // Track entries keep their position and only change the group name.
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE " + table("track_groups") + " SET group_name = ? WHERE group_name = ?")) {
            statement.setString(1, to);
            statement.setString(2, from);
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not rewrite track groups", exception);
        }
    }

    /** Removes the node and track references to a deleted group. */
    public void purgeGroupReferences(String name) {
        // Deletes every "group.<name>" node, whatever its value, contexts or expiry.
        String node = "group." + name;
        for (String tableName : List.of(table("user_nodes"), table("group_nodes"))) {
            try (Connection connection = connection();
                 PreparedStatement statement = connection.prepareStatement(
                         "DELETE FROM " + tableName + " WHERE node = ?")) {
                statement.setString(1, node);
                statement.executeUpdate();
            } catch (SQLException exception) {
                logger.log(Level.WARNING, "Could not purge group references", exception);
            }
        }
        // Removes the group from every track; the positions of the remaining entries are left as
        // they are.
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(
                     "DELETE FROM " + table("track_groups") + " WHERE group_name = ?")) {
            statement.setString(1, name);
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not purge track groups", exception);
        }
    }

    // --- users ---

    public record UserRow(UUID uuid, String username, String primaryGroup, long firstSeen, long lastSeen,
                          Set<Node> nodes) {
    }

    public Optional<UserRow> loadUser(UUID uuid) {
        // Two queries on one borrowed connection: the users row first, then its node rows.
        String id = uuid.toString();
        String username = null;
        String primaryGroup = null;
        long firstSeen = 0;
        long lastSeen = 0;
        try (Connection connection = connection()) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT username, primary_group, first_seen, last_seen FROM " + table("users") + " WHERE uuid = ?")) {
                statement.setString(1, id);
                try (ResultSet result = statement.executeQuery()) {
                    if (result.next()) {
                        username = result.getString(1);
                        primaryGroup = result.getString(2);
                        firstSeen = result.getLong(3);
                        lastSeen = result.getLong(4);
                    }
                }
            }
            // primary_group is NOT NULL in the schema, so null here means no users row was found;
            // nodes stored without a users row are not loaded.
            if (primaryGroup == null) {
                return Optional.empty();
            }
            // A LinkedHashSet keeps the row order and merges rows that produce equal Node values.
            Set<Node> nodes = new LinkedHashSet<>();
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT node, node_value, contexts, expiry FROM " + table("user_nodes") + " WHERE uuid = ?")) {
                statement.setString(1, id);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        // The node columns start at index 1 in this query.
                        nodes.add(readNode(result, 1));
                    }
                }
            }
            return Optional.of(new UserRow(uuid, username, primaryGroup, firstSeen, lastSeen, nodes));
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not load user " + uuid, exception);
            return Optional.empty();
        }
    }

    /** Writes the user meta-data row, inserting it when no row was updated. */
    public void saveUserMeta(UUID uuid, String username, String primaryGroup, long firstSeen, long lastSeen) {
        // Update first and insert only when no row matched, so a known user costs one statement.
        try (Connection connection = connection()) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE " + table("users")
                            + " SET username = ?, primary_group = ?, first_seen = ?, last_seen = ? WHERE uuid = ?")) {
                statement.setString(1, username);
                statement.setString(2, primaryGroup);
                statement.setLong(3, firstSeen);
                statement.setLong(4, lastSeen);
                statement.setString(5, uuid.toString());
                // More than zero updated rows means the user existed, and the insert is skipped.
                if (statement.executeUpdate() > 0) {
                    return;
                }
            }
            // Two callers saving a new user at once may both reach this insert; the uuid primary
            // key then rejects one, and that failure is logged.
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO " + table("users") + " (uuid, username, primary_group, first_seen, last_seen)"
                            + " VALUES (?, ?, ?, ?, ?)")) {
                statement.setString(1, uuid.toString());
                statement.setString(2, username);
                statement.setString(3, primaryGroup);
                statement.setLong(4, firstSeen);
                statement.setLong(5, lastSeen);
                statement.executeUpdate();
            }
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not save user " + uuid, exception);
        }
    }

    /** Replaces the node set of a user atomically. */
    public void saveUserNodes(UUID uuid, Set<Node> nodes) {
        // Same delete-then-insert transaction as saveGroupNodes, keyed by the uuid text.
        try (Connection connection = connection()) {
            connection.setAutoCommit(false);
            try {
                try (PreparedStatement delete = connection.prepareStatement(
                        "DELETE FROM " + table("user_nodes") + " WHERE uuid = ?")) {
                    delete.setString(1, uuid.toString());
                    delete.executeUpdate();
                }
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO " + table("user_nodes")
                                + " (uuid, node, node_value, node_type, contexts, expiry)"
                                + " VALUES (?, ?, ?, ?, ?, ?)")) {
                    for (Node node : nodes) {
                        // The uuid takes parameter 1 and writeNode fills parameters 2 to 6.
                        insert.setString(1, uuid.toString());
                        writeNode(insert, node, 2);
                        insert.addBatch();
                    }
                    insert.executeBatch();
                }
                connection.commit();
            } catch (SQLException exception) {
                // Restores the previous node rows, then rethrows for the outer catch to log.
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not save nodes of user " + uuid, exception);
        }
    }

    public void deleteUser(UUID uuid) {
        // The users row and the node rows are deleted by separate auto-committed statements.
        try (Connection connection = connection()) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "DELETE FROM " + table("users") + " WHERE uuid = ?")) {
                statement.setString(1, uuid.toString());
                statement.executeUpdate();
            }
            try (PreparedStatement statement = connection.prepareStatement(
                    "DELETE FROM " + table("user_nodes") + " WHERE uuid = ?")) {
                statement.setString(1, uuid.toString());
                statement.executeUpdate();
            }
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not delete user " + uuid, exception);
        }
    }

    public Optional<UUID> findUuidByUsername(String username) {
        // Matching is case-insensitive on both sides; with several matching rows, LIMIT 1 returns
        // one of them without any ordering.
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT uuid FROM " + table("users") + " WHERE LOWER(username) = ? LIMIT 1")) {
            statement.setString(1, username.toLowerCase(Locale.ROOT));
            try (ResultSet result = statement.executeQuery()) {
                if (result.next()) {
                    return Optional.of(UUID.fromString(result.getString(1)));
                }
            }
        } catch (SQLException | IllegalArgumentException exception) {
            logger.log(Level.WARNING, "Could not resolve username " + username, exception);
        }
        return Optional.empty();
    }

    public List<UUID> allUserIds() {
        // Rows whose uuid text is not a valid UUID are skipped instead of failing the whole list.
        List<UUID> out = new ArrayList<>();
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement("SELECT uuid FROM " + table("users"));
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                try {
                    out.add(UUID.fromString(result.getString(1)));
                } catch (IllegalArgumentException ignored) {
                    // not a uuid
                }
            }
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not list users", exception);
        }
        return out;
    }

    /**
     * Returns the UUIDs whose own user-node set contains a positive {@code group.<group>} node.
     */
    public List<UUID> directMembers(String group) {
        List<UUID> out = new ArrayList<>();
        // Only positive nodes count; DISTINCT gives one entry per user even when the same node is
        // stored in several contexts.
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT DISTINCT uuid FROM " + table("user_nodes")
                             + " WHERE node = ? AND node_value = TRUE")) {
            // The group name is lower-cased, so only node keys stored in lower case after "group."
            // match, for example "group.admin" for "Admin".
            statement.setString(1, "group." + group.toLowerCase(Locale.ROOT));
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    try {
                        out.add(UUID.fromString(result.getString(1)));
                    } catch (IllegalArgumentException ignored) {
                        // not a uuid
                    }
                }
            }
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not list members of " + group, exception);
        }
        return out;
    }

    public List<String> searchUsernames(String prefix, int limit) {
        List<String> out = new ArrayList<>();
        // The limit is joined into the SQL text as a number; users without a username are left
        // out.
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT username FROM " + table("users")
                             + " WHERE username IS NOT NULL AND LOWER(username) LIKE ? LIMIT " + limit)) {
            // The prefix becomes a LIKE pattern, so "st" matches "Steve" and "stone"; any % or _
            // in the prefix acts as a LIKE wildcard.
            statement.setString(1, prefix.toLowerCase(Locale.ROOT) + "%");
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    out.add(result.getString(1));
                }
            }
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not search usernames", exception);
        }
        return out;
    }

    // --- tracks ---

    public Map<String, List<String>> loadTracks() {
        // Tracks are read first so each known track has a list even when it has no groups.
        Map<String, List<String>> out = new LinkedHashMap<>();
        try (Connection connection = connection()) {
            try (PreparedStatement statement = connection.prepareStatement("SELECT name FROM " + table("tracks"));
                 ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    // Keys are lower-cased so they can be looked up by the lower-cased track
                    // column below.
                    out.put(result.getString(1).toLowerCase(Locale.ROOT), new ArrayList<>());
                }
            }
            // Ordering by position keeps each list in track order, since the rows of one track
            // arrive in ascending position.
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT track, group_name FROM " + table("track_groups") + " ORDER BY position");
                 ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    List<String> groups = out.get(result.getString(1).toLowerCase(Locale.ROOT));
                    // Group rows whose track has no tracks row are dropped.
                    if (groups != null) {
                        groups.add(result.getString(2).toLowerCase(Locale.ROOT));
                    }
                }
            }
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not load tracks", exception);
        }
        return out;
    }

    /** An already stored track is left untouched. */
    public void insertTrack(String name, long created) {
        // An existing track is left as it is, including its created value.
        try (Connection connection = connection()) {
            if (exists(connection, table("tracks"), "name", name)) {
                return;
            }
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO " + table("tracks") + " (name, created) VALUES (?, ?)")) {
                statement.setString(1, name);
                statement.setLong(2, created);
                statement.executeUpdate();
            }
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not create track " + name, exception);
        }
    }

    public void deleteTrack(String name) {
        // Removes the track row and then its group entries, each committed on its own.
        try (Connection connection = connection()) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "DELETE FROM " + table("tracks") + " WHERE name = ?")) {
                statement.setString(1, name);
                statement.executeUpdate();
            }
            try (PreparedStatement statement = connection.prepareStatement(
                    "DELETE FROM " + table("track_groups") + " WHERE track = ?")) {
                statement.setString(1, name);
                statement.executeUpdate();
            }
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not delete track " + name, exception);
        }
    }

    public void saveTrackGroups(String name, List<String> groups) {
        // The whole group list is replaced in one transaction, so a failure rolls back to the
        // previous list.
        try (Connection connection = connection()) {
            connection.setAutoCommit(false);
            try {
                try (PreparedStatement delete = connection.prepareStatement(
                        "DELETE FROM " + table("track_groups") + " WHERE track = ?")) {
                    delete.setString(1, name);
                    delete.executeUpdate();
                }
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO " + table("track_groups") + " (track, position, group_name) VALUES (?, ?, ?)")) {
                    for (int i = 0; i < groups.size(); i++) {
                        insert.setString(1, name);
                        // The position is the list index, so positions always run 0, 1, 2 in list
                        // order and the (track, position) key never repeats within one save.
                        insert.setInt(2, i);
                        insert.setString(3, groups.get(i));
                        insert.addBatch();
                    }
                    insert.executeBatch();
                }
                connection.commit();
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not save track " + name, exception);
        }
    }

    // --- audit ---

    public record AuditRow(long id, long timestamp, String actorUuid, String actorName,
                           int targetType, String target, String action, String detail, String undoData) {
    }

    public void insertAudit(AuditRow row) {
        // Each text is cut to its column width first, so an over-long value is shortened instead
        // of failing the insert; actorUuid is not cut.
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO " + table("audit")
                             + " (ts, actor_uuid, actor_name, target_type, target, action, detail, undo_data)"
                             + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
            statement.setLong(1, row.timestamp());
            statement.setString(2, row.actorUuid());
            statement.setString(3, cut(row.actorName(), 32));
            statement.setInt(4, row.targetType());
            statement.setString(5, cut(row.target(), 64));
            statement.setString(6, cut(row.action(), 32));
            statement.setString(7, cut(row.detail(), 500));
            statement.setString(8, cut(row.undoData(), 500));
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not write the audit entry", exception);
        }
    }

    public List<AuditRow> loadAudit(int limit, int offset) {
        List<AuditRow> out = new ArrayList<>();
        // Newest entries come first by id; with limit 20 and offset 40 the call returns the 41st
        // to 60th newest entries.
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT id, ts, actor_uuid, actor_name, target_type, target, action, detail, undo_data"
                             + " FROM " + table("audit") + " ORDER BY id DESC LIMIT " + limit
                             + " OFFSET " + offset);
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                out.add(new AuditRow(result.getLong(1), result.getLong(2), result.getString(3), result.getString(4),
                        result.getInt(5), result.getString(6), result.getString(7), result.getString(8),
                        result.getString(9)));
            }
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not read the audit log", exception);
        }
        return out;
    }

    public void deleteAudit(long id) {
        // Deleting an id that does not exist updates nothing and raises no error.
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(
                     "DELETE FROM " + table("audit") + " WHERE id = ?")) {
            statement.setLong(1, id);
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not delete the audit entry", exception);
        }
    }

    public void pruneAudit(long olderThan) {
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(
                     "DELETE FROM " + table("audit") + " WHERE ts < ?")) {
            statement.setLong(1, olderThan);
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not prune the audit log", exception);
        }
    }

    // --- network messages ---

    public record MessageRow(long id, String serverId, String type, String payload) {
    }

    public void publish(String serverId, String type, String payload) {
        // The timestamp comes from the local clock at publish time and is what pruneMessages
        // compares against.
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO " + table("messages") + " (ts, server_id, type, payload)"
                             + " VALUES (?, ?, ?, ?)")) {
            statement.setLong(1, System.currentTimeMillis());
            // Values are cut to the column widths 48, 24 and 200.
            statement.setString(2, cut(serverId, 48));
            statement.setString(3, cut(type, 24));
            statement.setString(4, cut(payload, 200));
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not publish the sync message", exception);
        }
    }

    public List<MessageRow> poll(long afterId, String ownServerId) {
        // Returns at most 200 messages with ids above afterId, oldest first, leaving out this
        // server's own; passing the largest returned id as the next afterId pages through the
        // rest.
        List<MessageRow> out = new ArrayList<>();
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT id, server_id, type, payload FROM " + table("messages")
                             + " WHERE id > ? AND server_id <> ? ORDER BY id ASC LIMIT 200")) {
            statement.setLong(1, afterId);
            statement.setString(2, ownServerId);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    out.add(new MessageRow(result.getLong(1), result.getString(2), result.getString(3),
                            result.getString(4)));
                }
            }
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not poll sync messages", exception);
        }
        return out;
    }

    public long lastMessageId() {
        // Lets a caller start polling after the newest message rather than replaying old ones.
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT MAX(id) FROM " + table("messages"));
             ResultSet result = statement.executeQuery()) {
            // MAX(id) of an empty table is SQL NULL, which getLong reads as 0, so an empty table
            // and a failed query both give 0.
            return result.next() ? result.getLong(1) : 0;
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not read the message cursor", exception);
            return 0;
        }
    }

    public void pruneMessages(long olderThan) {
        // Strictly older than olderThan; the id sequence keeps growing, so poll cursors stay valid
        // after pruning.
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(
                     "DELETE FROM " + table("messages") + " WHERE ts < ?")) {
            statement.setLong(1, olderThan);
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not prune sync messages", exception);
        }
    }

    // --- maintenance ---

    /** Deletes expired nodes from both node tables. Returns the number of removed rows. */
    public int deleteExpired(long now) {
        // An expiry of 0 marks a permanent node, which is never removed here.
        int removed = 0;
        for (String tableName : List.of(table("user_nodes"), table("group_nodes"))) {
            try (Connection connection = connection();
                 PreparedStatement statement = connection.prepareStatement(
                         "DELETE FROM " + tableName + " WHERE expiry > 0 AND expiry <= ?")) {
                statement.setLong(1, now);
                // A table that fails adds nothing to the count, so the result can undercount after
                // a logged failure.
                removed += statement.executeUpdate();
            } catch (SQLException exception) {
                logger.log(Level.WARNING, "Could not delete expired nodes", exception);
            }
        }
        return removed;
    }

    /** Replaces the node key in both node tables. Returns the number of changed rows. */
    public int replaceNodeEverywhere(String from, String to) {
        // Exact key match only; each table is updated and committed on its own, and the counts of
        // both are summed.
        int changed = 0;
        for (String tableName : List.of(table("user_nodes"), table("group_nodes"))) {
            try (Connection connection = connection();
                 PreparedStatement statement = connection.prepareStatement(
                         "UPDATE " + tableName + " SET node = ? WHERE node = ?")) {
                statement.setString(1, to);
                statement.setString(2, from);
                changed += statement.executeUpdate();
            } catch (SQLException exception) {
                logger.log(Level.WARNING, "Bulk replace failed", exception);
            }
        }
        return changed;
    }

    /** Number of node rows (user and group tables) holding the exact key. */
    public int countNodeEverywhere(String node) {
        // A failing table is logged and counted as 0, so the total may cover only one table.
        int total = 0;
        for (String tableName : List.of(table("user_nodes"), table("group_nodes"))) {
            try (Connection connection = connection();
                 PreparedStatement statement = connection.prepareStatement(
                         "SELECT COUNT(*) FROM " + tableName + " WHERE node = ?")) {
                statement.setString(1, node);
                try (ResultSet result = statement.executeQuery()) {
                    if (result.next()) {
                        total += result.getInt(1);
                    }
                }
            } catch (SQLException exception) {
                logger.log(Level.WARNING, "Could not count rows for " + node, exception);
            }
        }
        return total;
    }

    /** Deletes every node with the exact key from both tables. Returns the changed rows. */
    public int deleteNodeEverywhere(String node) {
        // Exact key match in both tables, each committed on its own; a failed table adds nothing
        // to the result.
        int changed = 0;
        for (String tableName : List.of(table("user_nodes"), table("group_nodes"))) {
            try (Connection connection = connection();
                 PreparedStatement statement = connection.prepareStatement(
                         "DELETE FROM " + tableName + " WHERE node = ?")) {
                statement.setString(1, node);
                changed += statement.executeUpdate();
            } catch (SQLException exception) {
                logger.log(Level.WARNING, "Bulk delete failed", exception);
            }
        }
        return changed;
    }

    /** Counts the node rows whose node key starts with {@code prefix}, across both tables. */
    public int countNodesWithPrefix(String prefix) {
        // Matching ignores case, since both the stored key and the prefix are lower-cased.
        int total = 0;
        for (String tableName : List.of(table("user_nodes"), table("group_nodes"))) {
            try (Connection connection = connection();
                 PreparedStatement statement = connection.prepareStatement(
                         "SELECT COUNT(*) FROM " + tableName + " WHERE LOWER(node) LIKE ?")) {
                statement.setString(1, prefix.toLowerCase(Locale.ROOT) + "%");
                try (ResultSet result = statement.executeQuery()) {
                    if (result.next()) {
                        total += result.getInt(1);
                    }
                }
            } catch (SQLException exception) {
                logger.log(Level.WARNING, "Could not count the nodes starting with " + prefix, exception);
                // Any failure returns -1, even if the other table was already counted, so callers
                // can tell an error apart from a real 0.
                return -1;
            }
        }
        return total;
    }

    /** Result of a prefix rename. */
    public record PrefixRenameResult(int renamed, int dropped) {
    }

    /**
     * Renames every node starting with {@code rule.from()} to the mapped key, inside one
     * transaction with batched prepared statements.
     * Returns how many rows were renamed and how many redundant ones dropped, or null when
     * the update failed.
     */
    public PrefixRenameResult renameNodePrefix(NodePrefixRename rule) {
        // Both tables are changed inside one transaction, so either every rename and drop is
        // committed or none is.
        try (Connection connection = connection()) {
            connection.setAutoCommit(false);
            try {
                int renamed = 0;
                int dropped = 0;
                // Each entry pairs a node table with its holder column, which nodeRows reads for
                // the plan.
                for (String[] target : List.of(
                        new String[]{table("user_nodes"), "uuid"},
                        new String[]{table("group_nodes"), "group_name"})) {
                    // The plan receives the rows under the old prefix and the rows already under
                    // the new one, and gives back the row ids to re-key and the row ids to delete.
                    NodePrefixRename.Plan plan = rule.plan(
                            nodeRows(connection, target[0], target[1], rule.from()),
                            nodeRows(connection, target[0], target[1], rule.to()));
                    // Empty batches are skipped, so no statement is prepared for a table with
                    // nothing to change.
                    if (!plan.renames().isEmpty()) {
                        try (PreparedStatement update = connection.prepareStatement(
                                "UPDATE " + target[0] + " SET node = ? WHERE id = ?")) {
                            for (Map.Entry<Long, String> entry : plan.renames().entrySet()) {
                                update.setString(1, entry.getValue());
                                update.setLong(2, entry.getKey());
                                update.addBatch();
                            }
                            update.executeBatch();
                        }
                    }
                    if (!plan.drops().isEmpty()) {
                        try (PreparedStatement delete = connection.prepareStatement(
                                "DELETE FROM " + target[0] + " WHERE id = ?")) {
                            for (long id : plan.drops()) {
                                delete.setLong(1, id);
                                delete.addBatch();
                            }
                            delete.executeBatch();
                        }
                    }
                    // The counts come from the plan sizes, not from the rows the batches report as
                    // updated.
                    renamed += plan.renames().size();
                    dropped += plan.drops().size();
                }
                connection.commit();
                return new PrefixRenameResult(renamed, dropped);
            } catch (SQLException exception) {
                // Undoes the changes of both tables, and the outer catch then logs and returns
                // null.
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not rename the nodes starting with " + rule.from(), exception);
            return null;
        }
    }

    /**
     * Runs on the caller's transaction connection, so the rows read match what the following
     * updates change.
     */
    private List<NodePrefixRename.Row> nodeRows(Connection connection, String tableName,
                                                String holderColumn, String prefix) throws SQLException {
        List<NodePrefixRename.Row> rows = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT id, " + holderColumn + ", node, contexts FROM " + tableName
                        + " WHERE LOWER(node) LIKE ?")) {
            // The prefix is used as given against the lower-cased key, so it only matches when
            // passed in lower case.
            statement.setString(1, prefix + "%");
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    rows.add(new NodePrefixRename.Row(result.getLong(1), result.getString(2),
                            result.getString(3), result.getString(4)));
                }
            }
        }
        return rows;
    }

    /** Deletes all users, groups, tracks and their nodes (audit, messages and meta_info stay). */
    public void wipeAll() {
        // Child tables are cleared before their parents; each table is deleted on its own
        // connection, and a failure on one is logged while the rest are still cleared.
        for (String tableName : List.of(table("user_nodes"), table("group_nodes"),
                table("track_groups"), table("tracks"), table("groups"), table("users"))) {
            try (Connection connection = connection();
                 Statement statement = connection.createStatement()) {
                statement.executeUpdate("DELETE FROM " + tableName);
            } catch (SQLException exception) {
                logger.log(Level.WARNING, "Could not wipe " + tableName, exception);
            }
        }
    }

    public int countUsers() {
        // Failures are not logged and return 0, the same as an empty table.
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM " + table("users"));
             ResultSet result = statement.executeQuery()) {
            return result.next() ? result.getInt(1) : 0;
        } catch (SQLException ignored) {
            return 0;
        }
    }

    public long ping() {
        // Timing starts before the connection is borrowed, so waiting for the pool is included.
        long start = System.nanoTime();
        try (Connection connection = connection();
             Statement statement = connection.createStatement()) {
            statement.execute("SELECT 1");
            // Nanoseconds divided by 1,000,000 give whole milliseconds, for example 2,500,000 ns
            // gives 2; a failure gives -1.
            return (System.nanoTime() - start) / 1_000_000L;
        } catch (SQLException exception) {
            return -1;
        }
    }

    // --- helpers ---

    private static Node readNode(ResultSet result, int firstColumn) throws SQLException {
        // Reads four consecutive columns starting at firstColumn in the order key, value,
        // contexts, expiry; the node_type column is not read.
        String key = result.getString(firstColumn);
        boolean value = result.getBoolean(firstColumn + 1);
        ContextSet contexts = ContextSet.deserialize(result.getString(firstColumn + 2));
        long expiry = result.getLong(firstColumn + 3);
        return new Node(key, value, contexts, expiry);
    }

    private static void writeNode(PreparedStatement statement, Node node, int firstColumn) throws SQLException {
        // Writes five consecutive parameters in the order key, value, type id, contexts, expiry,
        // matching the insert column lists of both node tables.
        statement.setString(firstColumn, cut(node.key(), NodePrefixRename.MAX_KEY));
        statement.setBoolean(firstColumn + 1, node.value());
        statement.setInt(firstColumn + 2, node.type().id());
        // Serialized contexts longer than the 512-character column are cut to fit.
        statement.setString(firstColumn + 3, cut(node.contexts().serialize(), 512));
        statement.setLong(firstColumn + 4, node.expiry());
    }

    private static String cut(String value, int max) {
        // Null stays null, so a nullable column still receives SQL NULL.
        if (value == null) {
            return null;
        }
        // Shortens to the first max characters, for example "abcdef" with max 4 gives "abcd";
        // shorter values are returned as they are.
        return value.length() <= max ? value : value.substring(0, max);
    }

    private static String describe(Exception exception) {
        // A missing or blank message is replaced by the exception's simple class name, so
        // lastError is never blank after a failure.
        String message = exception.getMessage();
        if (message == null || message.isBlank()) {
            return exception.getClass().getSimpleName();
        }
        // Case-insensitive masking of a password value up to the next &, ; or whitespace, so
        // "PASSWORD=x&a=b" becomes "password=***&a=b".
        return message.replaceAll("(?i)password=[^&;\\s]*", "password=***");
    }

    private static ThreadFactory namedThreads(String prefix) {
        // Each factory counts its own threads, so names run prefix-1, prefix-2 and so on.
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + "-" + counter.incrementAndGet());
            // Daemon threads do not keep the JVM running if close is never called.
            thread.setDaemon(true);
            return thread;
        };
    }

    private static boolean indexIfNotExists(Statement statement) {
        // H2 understands IF NOT EXISTS, MySQL does not
        try {
            // Any product name starting with "H2" selects the IF NOT EXISTS form; a failed
            // metadata lookup chooses the form without it.
            String engine = statement.getConnection().getMetaData().getDatabaseProductName();
            return engine != null && engine.startsWith("H2");
        } catch (SQLException e) {
            return false;
        }
    }
}
