/*
 * Loads config.yml into public, mutable fields that the rest of the plugin reads directly. load()
 * copies the bundled file into place if it is missing, parses it, and reads each key through typed
 * accessors. When a value has the wrong type, is not a known constant or falls outside its range,
 * the accessor returns the built-in fallback and records a readable message in problems.
 * validateCombinations then overrides settings that conflict with each other. Until load runs, the
 * fields keep their initial values and raw() is null, so load must run before anything reads the
 * parsed file.
 */
package net.lorletix.permissions.core.config;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Typed, validated views over config.yml.
 *
 * <p>A wrong type, an unknown enum constant or an out-of-range number never
 * throws — it falls back to the built-in default and is recorded as a
 * {@linkplain #problems() problem} naming the key, the bad value it found, the
 * valid values, and what it used instead. Reload re-reads the file and
 * re-validates identically.
 */
public final class Config {

    /** Config schema version this build understands. */
    public static final int CURRENT_VERSION = 1;

    /**
     * Supplies the data folder that holds config.yml and the bundled copy that is written when
     * that file is missing.
     */
    private final JavaPlugin plugin;
    /**
     * Collects messages in the order they are found; load clears the list first, so it only ever
     * describes the most recent load.
     */
    private final List<String> problems = new ArrayList<>();
    /**
     * Null until the first load; every accessor reads from it, so the accessors must only run from
     * inside load after it has been assigned.
     */
    private FileConfiguration raw;

    // ---- server ----------------------------------------------------------
    public String serverId = "global";
    public boolean debug = false;

    // ---- language --------------------------------------------------------
    public String languageDefault = "en_US";
    public boolean languagePerPlayer = true;
    public String languageFallback = "en_US";

    // ---- storage ---------------------------------------------------------
    public boolean mysqlEnabled = false;
    public String mysqlHost = "localhost";
    public int mysqlPort = 3306;
    public String mysqlDatabase = "shadowpermissions";
    public String mysqlUsername = "root";
    public String mysqlPassword = "";
    /**
     * Each load replaces this with a fresh map holding only flat scalar keys, so a reload drops
     * entries that were removed from the file.
     */
    public Map<String, String> mysqlProperties = new LinkedHashMap<>();
    public boolean h2AutoServer = false;
    public String tablePrefix = "sp_";
    public int poolSize = 8;
    /**
     * Stored as a long but read through integer(), so it is limited to the range 250 to 60000 and
     * then widened.
     */
    public long connectionTimeout = 5000;
    public boolean failSafe = true;
    public boolean fallbackToLocal = true;
    public int snapshotInterval = 300;
    public boolean backupBeforeMigrate = true;
    public boolean mojangLookup = false;

    // ---- engine ----------------------------------------------------------
    public EngineMode engineMode = EngineMode.INJECT;
    public String defaultGroup = "default";
    public boolean autoAssignDefault = true;
    public boolean inheritDefaultOnCreate = true;

    // ---- resolution ------------------------------------------------------
    public PrimaryGroupMode primaryGroupMode = PrimaryGroupMode.STORED;
    public WildcardMode wildcardMode = WildcardMode.FULL;
    public int maxInheritanceDepth = 32;
    public boolean contextSpecificity = true;

    // ---- cross-cutting: opping + contexts + meta -------------------------
    public OpMode opMode = OpMode.RESPECT;
    /**
     * Lowercased at load; if it is blank while opMode is MANAGED, validateCombinations switches
     * opMode to IGNORE.
     */
    public String opManagedGroup = "operator";
    public boolean contextServer = true;
    public boolean contextWorld = true;
    public boolean contextDimension = false;
    public boolean contextGamemode = false;
    public Map<String, String> staticContexts = new LinkedHashMap<>();
    public MetaFormat prefixFormat = MetaFormat.HIGHEST;
    public MetaFormat suffixFormat = MetaFormat.HIGHEST;
    public int defaultPrefixPriority = 100;
    public String concatSeparator = "";
    public int concatLimit = 2;
    public boolean metaAutoSpacing = true;

    // ---- cache and context ----------------------------------------------
    public int userTtl = 300;
    public int maxContextsPerUser = 16;
    public int expiryInterval = 30;
    public int autosaveInterval = 300;

    // ---- sync ------------------------------------------------------------
    public boolean syncEnabled = false;
    public int syncPollInterval = 3;
    public int syncMessageTtl = 60;

    // ---- gui -------------------------------------------------------------
    public boolean guiEnabled = true;
    public int guiInputTimeout = 60;
    public boolean guiInputSpacing = true;
    public boolean guiFillEmpty = true;
    public String guiFillerMaterial = "GRAY_STAINED_GLASS_PANE";
    public Map<String, String> guiGroupColors = new LinkedHashMap<>();
    /**
     * Keys are full dotted paths such as "common.filler". After load this always holds a non-null
     * "common.filler" entry, merged from the legacy filler-material key.
     */
    public Map<String, String> guiIcons = new LinkedHashMap<>();

    // ---- security --------------------------------------------------------
    public boolean weightProtection = true;
    public boolean protectOwnGroup = true;
    public boolean confirmDestructive = true;
    public boolean protectOwnNodes = true;
    public boolean auditEnabled = true;
    public int auditRetentionDays = 30;

    // ---- compatibility ---------------------------------------------------
    public boolean luckPermsAliases = true;
    public boolean vaultHook = true;
    public boolean papiHook = true;

    // ---- shadow suite ----------------------------------------------------
    public boolean suiteEnabled = true;
    public boolean suiteAnnounce = true;
    public boolean suiteProvideGroupService = true;

    // ---- catalog ---------------------------------------------------------
    public boolean catalogEnabled = true;
    public boolean catalogScanOnEnable = true;
    public boolean catalogIncludeUndeclared = true;

    // ---- verbose ---------------------------------------------------------
    public int verboseMaxLines = 20;

    // ---- metrics ---------------------------------------------------------
    public boolean metricsEnabled = true;

    /**
     * Reads nothing; the file is only read once load is called.
     */
    public Config(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public FileConfiguration raw() {
        return raw;
    }

    /**
     * Returns an unmodifiable snapshot, so callers cannot change or clear the live list.
     */
    public List<String> problems() {
        return List.copyOf(problems);
    }

    public void load() {
        problems.clear();
        File file = new File(plugin.getDataFolder(), "config.yml");
        if (!file.exists()) {
            // The false flag leaves an existing file alone; the bundled copy is only written when
            // the file is absent.
            plugin.saveResource("config.yml", false);
        }
        // Runs once the file is sure to exist and before it is parsed, and it is given the same
        // problems list, so its messages appear alongside the validation messages.
        ShippedFiles.update(plugin, problems);
        raw = YamlConfiguration.loadConfiguration(file);

        serverId = string("server-id", "global");
        debug = bool("debug", false);

        languageDefault = string("language.default", "en_US");
        languagePerPlayer = bool("language.per-player", true);
        languageFallback = string("language.fallback", "en_US");

        mysqlEnabled = bool("storage.mysql.enabled", false);
        mysqlHost = string("storage.mysql.host", "localhost");
        mysqlPort = integer("storage.mysql.port", 3306, 1, 65535);
        mysqlDatabase = string("storage.mysql.database", "shadowpermissions");
        mysqlUsername = string("storage.mysql.username", "root");
        mysqlPassword = string("storage.mysql.password", "");
        mysqlProperties = stringMap("storage.mysql.properties");
        h2AutoServer = bool("storage.h2.auto-server", false);
        // Invalid characters are stripped rather than reported. For example "My-Pfx!" becomes
        // "mypfx", and "--" leaves nothing, so it becomes "sp_".
        tablePrefix = sanitiseTablePrefix(string("storage.table-prefix", "sp_"));
        poolSize = integer("storage.pool-size", 8, 1, 64);
        connectionTimeout = integer("storage.connection-timeout", 5000, 250, 60000);
        failSafe = bool("storage.fail-safe", true);
        fallbackToLocal = bool("storage.fallback-to-local", true);
        snapshotInterval = integer("storage.snapshot-interval", 300, 0, 86400);
        backupBeforeMigrate = bool("storage.backup-before-migrate", true);
        mojangLookup = bool("storage.mojang-lookup", false);

        engineMode = enumeration("engine.mode", EngineMode.class, EngineMode.INJECT);
        // Lowercasing here lets validateCombinations check for a blank name without caring about
        // case.
        defaultGroup = string("engine.default-group", "default").toLowerCase(Locale.ROOT);
        autoAssignDefault = bool("engine.auto-assign-default", true);
        inheritDefaultOnCreate = bool("engine.inherit-default-on-create", true);

        primaryGroupMode = enumeration("resolution.primary-group", PrimaryGroupMode.class, PrimaryGroupMode.STORED);
        wildcardMode = enumeration("resolution.wildcard-mode", WildcardMode.class, WildcardMode.FULL);
        maxInheritanceDepth = integer("resolution.max-inheritance-depth", 32, 1, 256);
        contextSpecificity = bool("resolution.context-specificity", true);

        opMode = enumeration("opping.mode", OpMode.class, OpMode.RESPECT);
        opManagedGroup = string("opping.managed-group", "operator").toLowerCase(Locale.ROOT);

        contextServer = bool("contexts.server", true);
        contextWorld = bool("contexts.world", true);
        contextDimension = bool("contexts.dimension", false);
        contextGamemode = bool("contexts.gamemode", false);
        staticContexts = stringMap("contexts.static");

        prefixFormat = enumeration("meta.prefix-format", MetaFormat.class, MetaFormat.HIGHEST);
        suffixFormat = enumeration("meta.suffix-format", MetaFormat.class, MetaFormat.HIGHEST);
        defaultPrefixPriority = integer("meta.default-prefix-priority", 100, -10000, 10000);
        concatSeparator = string("meta.concat-separator", "");
        concatLimit = integer("meta.concat-limit", 2, 0, 10);
        metaAutoSpacing = bool("meta.auto-spacing", true);

        userTtl = integer("cache.user-ttl", 300, 0, 86400);
        maxContextsPerUser = integer("cache.max-contexts-per-user", 16, 1, 256);

        expiryInterval = integer("tasks.expiry-interval", 30, 1, 3600);
        autosaveInterval = integer("tasks.autosave-interval", 300, 0, 86400);

        syncEnabled = bool("sync.enabled", false);
        syncPollInterval = integer("sync.poll-interval", 3, 1, 300);
        syncMessageTtl = integer("sync.message-ttl", 60, 5, 3600);

        guiEnabled = bool("gui.enabled", true);
        guiInputTimeout = integer("gui.input-timeout", 60, 5, 600);
        guiInputSpacing = bool("gui.input-spacing", true);
        guiFillEmpty = bool("gui.fill-empty", true);
        guiFillerMaterial = string("gui.filler-material", DEFAULT_FILLER);
        // Flat keys only; nested sections are skipped.
        guiGroupColors = stringMap("gui.group-colors");
        // Unlike the group colours, nested sections are flattened into dotted keys here, so icon
        // groups can be nested in YAML.
        guiIcons = deepStringMap("gui.icons");
        // Fold the legacy gui.filler-material key into the filler icon definition.
        guiIcons.put("common.filler", fillerIcon(guiIcons.get("common.filler"), guiFillerMaterial));

        weightProtection = bool("security.weight-protection", true);
        protectOwnGroup = bool("security.protect-own-group", true);
        confirmDestructive = bool("security.confirm-destructive", true);
        protectOwnNodes = bool("security.protect-own-nodes", true);
        auditEnabled = bool("security.audit", true);
        auditRetentionDays = integer("security.audit-retention-days", 30, 0, 3650);

        luckPermsAliases = bool("compatibility.luckperms-aliases", true);
        vaultHook = bool("compatibility.vault", true);
        papiHook = bool("compatibility.placeholderapi", true);

        suiteEnabled = bool("integrations.shadow-suite.enabled", true);
        suiteAnnounce = bool("integrations.shadow-suite.announce", true);
        suiteProvideGroupService = bool("integrations.shadow-suite.provide-group-service", true);

        catalogEnabled = bool("catalog.enabled", true);
        catalogScanOnEnable = bool("catalog.scan-on-plugin-enable", true);
        catalogIncludeUndeclared = bool("catalog.include-undeclared", true);

        verboseMaxLines = integer("verbose.max-lines-per-second", 20, 1, 1000);

        metricsEnabled = bool("metrics.enabled", true);

        // Must run last, because it reads fields set above (syncEnabled, mysqlEnabled, opMode,
        // opManagedGroup, defaultGroup) and may overwrite them.
        validateCombinations();
    }

    /**
     * Each check corrects one field and records why, so a config that loads will not leave sync on
     * without MySQL, MANAGED opping without a group, or an empty default group.
     */
    private void validateCombinations() {
        if (syncEnabled && !mysqlEnabled) {
            problems.add("sync.enabled is true but storage.mysql.enabled is false. "
                    + "Multi-server synchronisation needs a shared MySQL database; synchronisation has been disabled.");
            syncEnabled = false;
        }
        if (opMode == OpMode.MANAGED && opManagedGroup.isBlank()) {
            problems.add("opping.managed-group is empty while opping.mode is MANAGED; falling back to IGNORE.");
            opMode = OpMode.IGNORE;
        }
        if (defaultGroup.isBlank()) {
            problems.add("engine.default-group is empty; using \"default\".");
            defaultGroup = "default";
        }
    }

    // ======================================================================
    // typed, validating accessors
    // ======================================================================

    private String string(String path, String fallback) {
        // Any non-null value is turned into text and no problem is ever reported. A YAML number 5
        // gives "5", and an explicit empty string stays empty instead of using the fallback.
        Object value = raw.get(path);
        if (value == null) {
            return fallback;
        }
        return String.valueOf(value);
    }

    private boolean bool(String path, boolean fallback) {
        Object value = raw.get(path);
        if (value == null) {
            return fallback;
        }
        // Accepts a real YAML boolean or, case-insensitively and trimmed, the words true/yes/on or
        // false/no/off. Anything else, such as "1", is reported and the fallback is used.
        if (value instanceof Boolean flag) {
            return flag;
        }
        String text = String.valueOf(value).trim().toLowerCase(Locale.ROOT);
        if (text.equals("true") || text.equals("yes") || text.equals("on")) {
            return true;
        }
        if (text.equals("false") || text.equals("no") || text.equals("off")) {
            return false;
        }
        report(path, value, "true or false", fallback);
        return fallback;
    }

    private int integer(String path, int fallback, int min, int max) {
        Object value = raw.get(path);
        if (value == null) {
            return fallback;
        }
        int parsed;
        // Non-integer numbers are truncated toward zero by intValue, so 2.7 becomes 2 before the
        // range check.
        if (value instanceof Number number) {
            parsed = number.intValue();
        } else {
            try {
                parsed = Integer.parseInt(String.valueOf(value).trim());
            } catch (NumberFormatException ignored) {
                report(path, value, "a whole number between " + min + " and " + max, fallback);
                return fallback;
            }
        }
        // Both bounds are inclusive, and the message shows the raw value as written rather than
        // the parsed one.
        if (parsed < min || parsed > max) {
            report(path, value, "a whole number between " + min + " and " + max, fallback);
            return fallback;
        }
        return parsed;
    }

    private <T extends Enum<T>> T enumeration(String path, Class<T> type, T fallback) {
        Object value = raw.get(path);
        if (value == null) {
            return fallback;
        }
        // Trimmed, uppercased and with hyphens turned into underscores, so " highest-weight"
        // matches HIGHEST_WEIGHT.
        String text = String.valueOf(value).trim().toUpperCase(Locale.ROOT).replace('-', '_');
        for (T constant : type.getEnumConstants()) {
            if (constant.name().equals(text)) {
                return constant;
            }
        }
        // Lists every constant in declaration order for the message, for example "one of FULL,
        // SHALLOW, OFF".
        StringBuilder expected = new StringBuilder();
        for (T constant : type.getEnumConstants()) {
            if (!expected.isEmpty()) {
                expected.append(", ");
            }
            expected.append(constant.name());
        }
        report(path, value, "one of " + expected, fallback);
        return fallback;
    }

    /**
     * Reads only the direct children of the section. Nested sections and null values are skipped
     * without a problem being recorded, and a missing section gives an empty map.
     */
    private Map<String, String> stringMap(String path) {
        Map<String, String> out = new LinkedHashMap<>();
        ConfigurationSection section = raw.getConfigurationSection(path);
        if (section == null) {
            return out;
        }
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            if (value == null || value instanceof ConfigurationSection) {
                continue;
            }
            out.put(key, String.valueOf(value));
        }
        return out;
    }

    private Map<String, String> deepStringMap(String path) {
        Map<String, String> out = new LinkedHashMap<>();
        ConfigurationSection section = raw.getConfigurationSection(path);
        if (section == null) {
            return out;
        }
        // Walking with deep keys visits every level. Section nodes are skipped so that only leaf
        // values remain, stored under dotted paths: icons › common › filler: X becomes
        // "common.filler" → "X".
        for (String key : section.getKeys(true)) {
            Object value = section.get(key);
            if (value == null || value instanceof ConfigurationSection) {
                continue;
            }
            out.put(key, String.valueOf(value));
        }
        return out;
    }

    /**
     * Effective filler-icon definition. The icon spec from {@code gui.icons}
     * wins; a customised legacy {@code gui.filler-material} replaces it only
     * while the icon is still the default. A filler icon that is already
     * non-default is authoritative and the legacy key is ignored.
     */
    static String fillerIcon(String icon, String shortcut) {
        // Comparisons are trimmed and case-insensitive. With no icon entry the shortcut is
        // returned as is. An icon of STONE always wins. A default icon only gives way to a
        // non-blank shortcut that differs from the default.
        if (icon == null || icon.isBlank()) {
            return shortcut; // no icon entry; the legacy key stands in
        }
        boolean shortcutChanged = shortcut != null && !shortcut.isBlank()
                && !shortcut.trim().equalsIgnoreCase(DEFAULT_FILLER);
        boolean iconChanged = !icon.trim().equalsIgnoreCase(DEFAULT_FILLER);
        if (shortcutChanged && !iconChanged) {
            return shortcut;
        }
        return icon;
    }

    /**
     * Used both as the load fallback for gui.filler-material and as the baseline fillerIcon
     * compares against, so the two stay consistent.
     */
    static final String DEFAULT_FILLER = "GRAY_STAINED_GLASS_PANE";

    /**
     * Keeps letters, digits and underscores, lowercased. isLetterOrDigit also accepts non-ASCII
     * letters, so those pass through as well.
     */
    private static String sanitiseTablePrefix(String prefix) {
        StringBuilder sb = new StringBuilder();
        for (char c : prefix.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '_') {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.isEmpty() ? "sp_" : sb.toString();
    }

    /**
     * Produces lines such as "config.yml -> storage.pool-size | found: 99 | expected: a whole
     * number between 1 and 64 | using: 8".
     */
    private void report(String path, Object found, String expected, Object used) {
        problems.add("config.yml -> " + path + " | found: " + found + " | expected: " + expected + " | using: " + used);
    }

    // ======================================================================
    // enums
    // ======================================================================

    public enum EngineMode {
        INJECT,
        ATTACHMENT
    }

    /**
     * Constants are matched against normalised YAML text, so "highest-weight" and "Highest_Weight"
     * both select HIGHEST_WEIGHT. Renaming a constant breaks configs that use the old spelling.
     */
    public enum PrimaryGroupMode {
        STORED,
        HIGHEST_WEIGHT,
        FIRST
    }

    public enum WildcardMode {
        FULL,
        SHALLOW,
        OFF
    }

    public enum OpMode {
        RESPECT,
        IGNORE,
        MANAGED
    }

    public enum MetaFormat {
        HIGHEST,
        CONCAT
    }
}
