package net.lorletix.permissions.core.config;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;

/**
 * Brings a shipped YAML file in the plugin folder to the file bundled with the
 * running version.
 *
 * <p>The new bundled file is taken as the base. Settings the user never changed
 * take the new defaults; settings the user changed are carried over when they still
 * fit, and anything that cannot be carried over is listed in a
 * <code>PORTING-&lt;version&gt;.txt</code> report. What the user's file started from
 * is known from a snapshot of the bundled file kept in {@link #DEFAULTS_FOLDER}, or,
 * without one, from the closest earlier bundled version.</p>
 *
 * <p>Before a file is overwritten, the user's file is copied to
 * <code>backup/&lt;stamp&gt;/</code>.</p>
 */
public final class ConfigPorter {

    /** Folder holding a copy of the bundled text each file was last brought to. */
    public static final String DEFAULTS_FOLDER = ".defaults";
    /** A copy of YOUR previous files for each port, created before overwriting them. */
    public static final String BACKUP_FOLDER = "backup";
    /** Folder inside the .jar holding the bundled files of earlier versions, listed in versions.txt. */
    public static final String HISTORY_FOLDER = "shadow-defaults";

    /** Path separator used when parsing, so that keys containing dots stay whole. */
    private static final char SEP = '\u001f';
    /**
     * The {@code " {}"} markers that {@link #emptyKeysAsSections} appends after an empty
     * key, as they can end up at the end of a line inside a string value.
     */
    private static final Pattern INJECTED_BRACES = Pattern
            .compile(":(?: \\{\\})+(?=\\s|$)");

    private final File dataFolder;
    private final String pluginName;
    private final String version;
    private final Map<String, String> renames;
    private final Map<String, String> notes;
    private final Set<String> neverCarried;
    private final Consumer<String> log;
    private final String stamp;
    private final List<Issue> issues = new ArrayList<>();

    /**
     * @param dataFolder plugin folder on disk
     * @param pluginName plugin name, for the title of the report
     * @param version current version, used in messages and in the report name
     * @param renames old dotted path to new dotted path; also applies to everything under the old path
     * @param notes dotted path to the explanation shown when that setting (or anything under it)
     *              no longer exists
     * @param neverCarried dotted paths whose value is never carried over; {@code config-version}
     *                     is always added
     * @param log receives the summary lines
     */
    public ConfigPorter(File dataFolder, String pluginName, String version,
                        Map<String, String> renames, Map<String, String> notes,
                        Set<String> neverCarried, Consumer<String> log) {
        this.dataFolder = dataFolder;
        this.pluginName = pluginName;
        this.version = version;
        // Sorted from the last key down, so a child path comes before its parent and its rename
        // wins, whatever order the caller's map has.
        var ordered = new TreeMap<String, String>(Comparator.reverseOrder());
        ordered.putAll(renames);
        this.renames = Collections.unmodifiableMap(ordered);
        this.notes = Map.copyOf(notes);
        var never = new LinkedHashSet<>(neverCarried);
        // config-version is added so that the version marker of the new file is never overwritten
        // by the user's old one.
        never.add("config-version");
        this.neverCarried = Set.copyOf(never);
        this.log = log;
        // One stamp per porter groups the backups of every file ported in this run in the same
        // folder, and the report points to that folder.
        this.stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
    }

    /**
     * Brings the <code>relPath</code> file (relative to the plugin folder) to
     * the bundled version. Nothing is written except the snapshot when the file
     * does not need to be updated.
     *
     * @param relPath         <code>"config.yml"</code>, <code>"lang/en_US.yml"</code>...
     * @param bundled         content of the file bundled with this version; {@code null}
     *                        leaves the file alone
     * @param history         bundled texts of the same file from earlier versions, used to
     *                        guess what the user's file started from when there is no snapshot
     */
    public Outcome port(String relPath, String bundled, List<String> history) throws IOException {
        var target = new File(dataFolder, relPath);
        var snapshot = new File(dataFolder, DEFAULTS_FOLDER + "/" + relPath);
        if (bundled == null || !target.exists()) {
            return Outcome.UNCHANGED;
        }

        var userText = Files.readString(target.toPath(), StandardCharsets.UTF_8);
        var previousBundled = snapshot.exists()
                ? Files.readString(snapshot.toPath(), StandardCharsets.UTF_8)
                : null;

        // Nothing to do when the file is still the bundled one, or when this bundled
        // file was already ported to.
        if (sameText(userText, bundled) || sameText(previousBundled, bundled)) {
            remember(snapshot, bundled);
            return Outcome.UNCHANGED;
        }

        var user = parse(userText, false);
        if (user == null) {
            // A broken file is left as it is and reported.
            issue(relPath, "(whole file)", "-",
                    "This file is not valid YAML, so it was not updated to version " + version + ". Fix it (or delete it to get a fresh copy) and restart.");
            return new Outcome(false, 0, 1, null);
        }
        // Comments are parsed only for the bundled file, because it is the one written out, so the
        // new comments are used.
        YamlConfiguration fresh = parse(bundled, true);
        if (fresh == null) {
            return Outcome.UNCHANGED;
        }
        // What the user's file started from: the snapshot, or else the closest earlier version.
        var previous = previousBundled != null ? parse(previousBundled, false) : closest(user, history);
        // If the new bundled file has the same settings and defaults as what the user started
        // from, there is nothing to merge, and the comments in the user's file are kept.
        if (previous != null && sameContent(previous, fresh)) {    // same settings and defaults: the user's file stays
            remember(snapshot, bundled);
            return Outcome.UNCHANGED;
        }

        int issuesBefore = issues.size();
        int carried = 0;
        var written = new LinkedHashSet<String>();           // paths set from the user's file

        for (var entry : leaves(user).entrySet()) {
            String path = entry.getKey();
            Object userValue = entry.getValue();

            if (neverCarried.contains(dots(path))) {
                continue;
            }

            String newPath = renamed(path);
            // the user still has the value the file started with
            boolean same = previous != null && previous.contains(path)
                    && !previous.isConfigurationSection(path) && sameAsFactory(previous.get(path), userValue);

            if (fresh.contains(newPath)) {
                // an empty key that is a section in the new file needs nothing
                if (userValue instanceof Map && ((Map<?, ?>) userValue).isEmpty()
                        && fresh.isConfigurationSection(newPath)) {
                    continue;
                }
                if (fresh.isConfigurationSection(newPath)) {          // value that is now a section
                    if (!same) {
                        issue(relPath, path, userValue,
                                "In version " + version + " this setting became a group of settings. Set the new values under '" + dots(newPath) + "' by hand.");
                    }
                    continue;
                }
                boolean sameDefault = sameAsFactory(fresh.get(newPath), userValue);
                // The user's value is written only when it differs from both the old and the new
                // default; otherwise the new file already holds the right value.
                if (!same && !sameDefault) {
                    if (!compatible(fresh.get(newPath), userValue)) {
                        // a value of another kind would not be read by the new version
                        issue(relPath, path, userValue,
                                "In version " + version + " this setting expects " + kind(fresh.get(newPath))
                                        + " (default: " + show(fresh.get(newPath)) + "). "
                                        + "Your value was not carried over: set it again by hand.");
                        continue;
                    }
                    // Keep the user's value, and report it when the default changed as well.
                    Object newDefault = fresh.get(newPath);
                    fresh.set(newPath, userValue);
                    written.add(newPath);
                    carried++;
                    // A second report is added when the kept value hides a changed default,
                    // because the user might have wanted the new default.
                    if (previous != null && previous.contains(path) && !previous.isConfigurationSection(path)
                            && !same(previous.get(path), newDefault)) {
                        issue(relPath, path, userValue,
                                "Your value was kept. Version " + version + " also changed the default of this setting to: " + show(newDefault) + " - check whether you want the new one.");
                    }
                }
                continue;
            }

            // The new file has no such setting. If the original file had it, it was
            // removed in this version: report it unless the user never changed it.
            String missingAt = firstMissing(fresh, newPath);
            // For a path that was not renamed, the first missing prefix is checked instead, so
            // when a whole block is dropped the old block is found in the previous file even if
            // this leaf was added by the user.
            boolean oldPath = previous != null && previous.contains(newPath.equals(path) ? missingAt : path);
            if (oldPath) {
                if (!same) {
                    issue(relPath, path, userValue, noteFor(dots(path)));
                }
                continue;
            }
            // A key the user added cannot go under what is now a single value.
            String parent = parentOf(missingAt);
            // Setting a path under a parent that is now a scalar would replace that scalar with a
            // section, so the entry is reported instead.
            if (parent != null && fresh.contains(parent) && !fresh.isConfigurationSection(parent)) {
                issue(relPath, path, userValue,
                        "In version " + version + " '" + dots(parent) + "' is a single value, so this entry under it could not be carried over.");
                continue;
            }
            // A key the user added: carry it over.
            fresh.set(newPath, userValue);
            written.add(newPath);
            carried++;
        }

        if (previous != null) {
            // Settings the user deleted stay deleted, unless something was written there.
            Set<String> renamedTargets = new LinkedHashSet<>();
            for (String path : user.getKeys(true)) {
                String moved = renamed(path);
                if (!moved.equals(path)) {
                    renamedTargets.add(moved);
                }
            }
            for (String path : previous.getKeys(true)) {
                // Keys the user removed from the previous file are removed from the new one as
                // well, unless they are in neverCarried.
                if (user.contains(path) || neverCarried.contains(dots(path))) {
                    continue;
                }
                // only the topmost deleted key is handled
                String parent = parentOf(path);
                // When the parent was deleted too, handling the parent already removes the whole
                // block, so child paths are skipped.
                if (parent != null && previous.contains(parent) && !user.contains(parent)) {
                    continue;
                }
                String newPath = renamed(path);
                // A path is kept if a carried value or a renamed user key now lives at or under
                // it; removing it would throw away what the user moved there.
                if (!covers(written, newPath) && !covers(renamedTargets, newPath) && fresh.contains(newPath)) {
                    fresh.set(newPath, null);
                }
            }
        }

        // Copy of the user's file, made before it is overwritten.
        var backupFile = new File(dataFolder, BACKUP_FOLDER + "/" + stamp + "/" + relPath);
        // The backup is written before the target, so an exception while writing the target still
        // leaves the user's copy on disk.
        Files.createDirectories(backupFile.getParentFile().toPath());
        Files.writeString(backupFile.toPath(), userText, StandardCharsets.UTF_8);

        // Lines holding only spaces are emptied; CRLF line endings are kept if the user's file had them.
        var text = fresh.saveToString().replaceAll("(?m)^[ \t]+$", "");
        if (userText.contains("\r\n")) {
            text = text.replace("\r\n", "\n").replace("\n", "\r\n");
        }
        Files.writeString(target.toPath(), text, StandardCharsets.UTF_8);
        // The snapshot is written only after the new file, so a failure in between makes the next
        // start port again rather than skip.
        remember(snapshot, bundled);

        int issuesAdded = issues.size() - issuesBefore;
        String backupPath = BACKUP_FOLDER + "/" + stamp + "/" + relPath;
        log.accept(relPath + " updated to version " + version + ": "
                + carried + " of your settings carried over"
                + (issuesAdded > 0 ? ", " + issuesAdded + " need your attention (see PORTING-" + version + ".txt)" : "")
                + ". Your previous file is in " + backupPath);
        return new Outcome(true, carried, issuesAdded, backupPath);
    }

    /**
     * Stores the bundled text of a file as its snapshot, without porting the file.
     */
    public void remember(String relPath, String bundled) throws IOException {
        remember(new File(dataFolder, DEFAULTS_FOLDER + "/" + relPath), bundled);
    }

    /** Writes the report of the settings that need your attention, if there are any. */
    public void writeReport() throws IOException {
        if (issues.isEmpty()) {
            return;
        }
        var text = new StringBuilder();
        text.append(pluginName).append(' ').append(version).append(" - settings to check by hand\n");
        text.append("=".repeat(60)).append("\n\n");
        text.append("The plugin was updated and its files were moved to the new version.\n");
        text.append("Everything you had changed was carried over automatically, except the\n");
        text.append("settings below. Your files as they were before are in ").append(BACKUP_FOLDER)
                .append('/').append(stamp).append("/.\n");
        text.append("When you have dealt with them, you can delete this file.\n");
        String currentFile = null;
        for (var issue : issues) {
            if (!issue.file().equals(currentFile)) {
                currentFile = issue.file();
                text.append("\n--- ").append(currentFile).append(" ---\n");
            }
            text.append("\n* ").append(issue.path()).append('\n');
            text.append("  Your value: ").append(issue.yourValue()).append('\n');
            text.append("  ").append(issue.advice()).append('\n');
        }
        var report = new File(dataFolder, "PORTING-" + version + ".txt");
        Files.writeString(report.toPath(), text.toString(), StandardCharsets.UTF_8);
        log.accept(issues.size() + " setting(s) could not be carried over automatically: see "
                + report.getName() + " in the plugin folder.");
    }

    /**
     * Reads the <code>shadow-defaults/versions.txt</code> index and returns, in the
     * order of the index, the text of <code>relPath</code> for each listed version that
     * has it. Blank lines and lines starting with {@code #} are skipped.
     */
    public static List<String> history(Function<String, String> resources, String relPath) {
        String index = resources.apply(HISTORY_FOLDER + "/versions.txt");
        if (index == null) {
            return List.of();
        }
        var candidates = new ArrayList<String>();
        for (var line : index.split("\\R")) {
            var version = line.trim();
            if (version.isEmpty() || version.startsWith("#")) {
                continue;
            }
            String text = resources.apply(HISTORY_FOLDER + "/" + version + "/" + relPath);
            if (text != null) {
                candidates.add(text);
            }
        }
        return candidates;
    }

    /** Settings found so far that need to be checked by hand. */
    public List<Issue> issues() {
        return List.copyOf(issues);
    }

    // ----------------------------------------------------------- privates

    private void issue(String file, String dotPath, Object value, String advice) {
        issues.add(new Issue(file, dots(dotPath), show(value), advice));
    }

    /** Note for the exact path or its closest parent that has one (a note on a block covers everything below). */
    private String noteFor(String dotPath) {
        for (String p = dotPath; p != null; p = parentOfDots(p)) {
            String note = notes.get(p);
            if (note != null) {
                return note;
            }
        }
        return "This setting does not exist any more in version " + version
                + ", so your value was not carried over. Check the new file (and the changelog) for what replaced it.";
    }

    /** Path after applying the renames; unchanged if none applies. */
    private String renamed(String sourcePath) {
        String dotted = dots(sourcePath);
        // The first rename that matches wins, the deepest one. The key is matched whole or
        // followed by a dot, so a rename of "a" does not change "ab".
        for (var rename : renames.entrySet()) {
            String oldKey = rename.getKey();
            if (dotted.equals(oldKey)) {
                return undots(rename.getValue());
            }
            // Example: a rename of a.b to c maps a.b.x to c.x.
            if (dotted.startsWith(oldKey + ".")) {
                return undots(rename.getValue() + dotted.substring(oldKey.length()));
            }
        }
        return sourcePath;
    }

    private static void remember(File snapshot, String bundled) throws IOException {
        Files.createDirectories(snapshot.getParentFile().toPath());
        Files.writeString(snapshot.toPath(), bundled, StandardCharsets.UTF_8);
    }

    /** The earlier bundled file most like the user's file; the last one wins a tie. */
    private static YamlConfiguration closest(YamlConfiguration user, List<String> history) {
        if (history == null || history.isEmpty()) {
            return null;
        }
        Set<String> userPaths = leaves(user).keySet();
        YamlConfiguration best = null;
        double bestScore = -1;
        for (String text : history) {
            YamlConfiguration candidate = parse(text, false);
            if (candidate == null) {
                continue;
            }
            var defaults = leaves(candidate);
            int common = 0, equal = 0;
            for (var e : defaults.entrySet()) {
                if (!userPaths.contains(e.getKey())) {
                    continue;
                }
                common++;
                if (sameAsFactory(e.getValue(), user.get(e.getKey()))) {
                    equal++;
                }
            }
            // share of keys in common, where a key that also has the same value counts double
            int union = userPaths.size() + defaults.size() - common;
            double score = union == 0 ? 0 : (common + equal) / (double) (2 * union);
            // With >= a later entry wins a tie, so the newest matching history entry is taken when
            // the history lists versions oldest first.
            if (score >= bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /** Parses the text, or returns {@code null} if it is not valid YAML. */
    private static YamlConfiguration parse(String text, boolean keepComments) {
        if (text == null) {
            return null;
        }
        var yaml = new YamlConfiguration();
        yaml.options().pathSeparator(SEP); // keys containing "." stay whole
        yaml.options().parseComments(keepComments);
        try {
            yaml.loadFromString(emptyKeysAsSections(text));
            return yaml;
        } catch (Exception broken) {
            return null;
        }
    }

    /**
     * Turns an empty block key ({@code key:}) into an empty section ({@code key: {}})
     * before Bukkit parses the text, which would otherwise read it as a null value and
     * drop it. Only keys that SnakeYAML reads as an empty plain null are changed; a key
     * with lines nested under it or a list following it, and the lines of block scalars
     * (<code>key: |-</code>), are left alone.
     */
    static String emptyKeysAsSections(String text) {
        var toSection = emptyKeyLines(text);    // null: the text cannot be composed, leave it as it is
        if (toSection == null) {
            return text;
        }
        String sep = text.contains("\r\n") ? "\r\n" : "\n";
        // Splitting on \r?\n with a limit of -1 keeps a trailing empty element, so the join below
        // restores a final newline exactly as it was.
        String[] lines = text.split("\r?\n", -1);      // -1: keep the final newline
        int scalarIndent = -1;      // >= 0: inside a block scalar started at this indentation
        int yamlLine = 0;               // 0-based line number as SnakeYAML counts it
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // SnakeYAML also breaks lines on characters the split above does not; the key
            // of this line ends on the last of those lines.
            int lastYamlLine = yamlLine + extraLineBreaks(line);
            yamlLine = lastYamlLine + 1;
            String trimmed = line.strip();
            int indent = line.length() - line.stripLeading().length();
            // A block scalar ends at the first non-blank line indented no deeper than its key.
            if (scalarIndent >= 0) {
                if (trimmed.isEmpty() || indent > scalarIndent) {
                    continue;
                }
                scalarIndent = -1;
            }
            // A key followed by | or > (with an optional chomping sign, indentation digit and
            // comment) opens a block scalar; the lines inside it are text, not keys, and must
            // never get " {}".
            if (trimmed.matches(".*:\\s*[|>][+-]?\\d*\\s*(#.*)?")) {
                scalarIndent = indent;
                continue;
            }
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("-")
                    || !trimmed.endsWith(":") || trimmed.indexOf(": ") >= 0) {
                continue;
            }
            // A line starting with a quote must end with the closing quote plus colon to be a
            // whole quoted key; otherwise the colon could sit inside a quoted string that
            // continues elsewhere.
            if (trimmed.startsWith("\"") != trimmed.endsWith("\":")) {
                continue;       // not a whole quoted key
            }
            // Deeper lines below belong to the key, and so does a list at the same indentation.
            int next = i + 1;
            while (next < lines.length && (lines[next].isBlank() || lines[next].strip().startsWith("#"))) {
                next++;
            }
            if (next < lines.length) {
                String following = lines[next];
                int followingIndent = following.length() - following.stripLeading().length();
                // A deeper line, or a "-" list at the same indentation, is the value of this key,
                // so the key is not empty; adding " {}" would break the document.
                if (followingIndent > indent
                        || (followingIndent == indent && following.stripLeading().startsWith("-"))) {
                    continue;
                }
            }
            // The line scan alone can be fooled, for example by a colon in a multi-line flow
            // value, so a key is changed only where the composed tree also shows an empty plain
            // null ending on this line.
            if (!toSection.contains(lastYamlLine)) {
                continue;       // not an empty key for the parser
            }
            lines[i] = line + " {}";
        }
        return String.join(sep, lines);
    }

    /**
     * Lines (0-based, as SnakeYAML counts them) where a key in a block mapping ends
     * whose value is an empty plain null; {@code null} if the text cannot be composed.
     */
    private static Set<Integer> emptyKeyLines(String text) {
        var limits = new LoaderOptions();
        // no limit on aliases or size; nesting stays bounded
        limits.setMaxAliasesForCollections(Integer.MAX_VALUE);
        limits.setCodePointLimit(Integer.MAX_VALUE);
        limits.setNestingDepthLimit(100);
        Node root;
        try {
            root = new Yaml(limits)
                    .compose(new StringReader(text));
        } catch (RuntimeException broken) {
            return null;
        }
        Set<Integer> empty = new HashSet<>();
        // The same node can be reached through several aliases: visit each one once.
        collectEmptyKeys(root, empty, Collections.newSetFromMap(new IdentityHashMap<>()));
        return empty;
    }

    private static void collectEmptyKeys(Node node, Set<Integer> out,
            Set<Node> visited) {
        // The visited set uses identity, so a node shared through aliases, or an alias cycle, is
        // walked only once and the recursion ends.
        if (node == null || !visited.add(node)) {
            return;
        }
        if (node instanceof MappingNode map) {
            for (var entry : map.getValue()) {
                // Only block mappings count: a flow mapping such as {a: } is not written on its
                // own line, so the line scan would not find it. A quoted "" or an explicit null/~
                // is a real value, and the empty-text and PLAIN checks leave it out.
                if (map.getFlowStyle() == DumperOptions.FlowStyle.BLOCK
                        && entry.getValueNode() instanceof ScalarNode value
                        && Tag.NULL.equals(value.getTag())
                        && value.getValue().isEmpty()
                        && value.getScalarStyle() == DumperOptions.ScalarStyle.PLAIN
                        && entry.getKeyNode().getEndMark() != null) {
                    out.add(entry.getKeyNode().getEndMark().getLine());
                }
                collectEmptyKeys(entry.getValueNode(), out, visited);
            }
        } else if (node instanceof SequenceNode list) {
            for (var item : list.getValue()) {
                collectEmptyKeys(item, out, visited);
            }
        }
    }

    /**
     * Counts the characters in a line that SnakeYAML treats as line breaks
     * but the {@code \r?\n} split does not.
     */
    private static int extraLineBreaks(String line) {
        int count = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\r' || c == '\u0085' || c == '\u2028' || c == '\u2029') {
                count++;
            }
        }
        return count;
    }

    /**
     * Paths of leaves with their values, plus empty sections as an empty map.
     */
    private static Map<String, Object> leaves(ConfigurationSection section) {
        var out = new LinkedHashMap<String, Object>();
        for (String path : section.getKeys(true)) {
            if (section.isConfigurationSection(path)) {
                var child = section.getConfigurationSection(path);
                if (child != null && child.getKeys(false).isEmpty()) {
                    out.put(path, Map.of());
                }
            } else {
                out.put(path, section.get(path));
            }
        }
        return out;
    }

    /** Same leaves with the same values, ignoring comments. */
    private static boolean sameContent(YamlConfiguration a, YamlConfiguration b) {
        var left = leaves(a);
        var right = leaves(b);
        if (!left.keySet().equals(right.keySet())) {
            return false;
        }
        for (var entry : left.entrySet()) {
            if (!same(entry.getValue(), right.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Numbers compare by value ({@code 2.0} equals {@code 2.00}), empty maps equal each
     * other, anything else compares by its text form.
     */
    private static boolean same(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            try {
                // Comparing the text forms as BigDecimal makes 2.0 equal 2.00 and 2 equal 2.0,
                // which double or Integer equality would not reliably do; a text such as NaN or
                // Infinity falls back to double comparison.
                return new BigDecimal(x.toString())
                        .compareTo(new BigDecimal(y.toString())) == 0;
            } catch (NumberFormatException notDecimal) {
                return x.doubleValue() == y.doubleValue();
            }
        }
        if (a instanceof Map<?, ?> am && am.isEmpty() && b instanceof Map<?, ?> bm) {
            return bm.isEmpty();
        }
        return Objects.equals(normal(a), normal(b));
    }

    /**
     * Like {@link #same}, but also accepts the user's value once the {@code " {}"}
     * markers of {@link #INJECTED_BRACES} are removed from it.
     */
    private static boolean sameAsFactory(Object factoryDefault, Object userValue) {
        if (same(factoryDefault, userValue)) {
            return true;
        }
        Object cleaned = withoutInjectedBraces(userValue);
        // The cleaned value is compared only when something was stripped, so a value the user
        // really wrote with ": {}" still counts as changed unless it matches the default.
        return cleaned != userValue && same(factoryDefault, cleaned);
    }

    /**
     * The value with the {@code " {}"} markers removed from strings, also inside lists.
     * Returns the same object if nothing was removed.
     */
    private static Object withoutInjectedBraces(Object value) {
        if (value instanceof String s) {
            String cleaned = INJECTED_BRACES.matcher(s).replaceAll(":");
            return cleaned.equals(s) ? value : cleaned;
        }
        if (value instanceof List<?> list) {
            var cleaned = new ArrayList<>(list.size());
            boolean changed = false;
            for (var item : list) {
                Object treated = withoutInjectedBraces(item);
                changed |= treated != item;
                cleaned.add(treated);
            }
            return changed ? cleaned : value;
        }
        return value;
    }

    private static String normal(Object value) {
        if (value instanceof ConfigurationSection s) {
            return s.getValues(true).toString();
        }
        return String.valueOf(value);
    }

    // Whether the user's value is of the kind the new default has; a missing value or default allows anything.
    private static boolean compatible(Object factoryDefault, Object userValue) {
        if (factoryDefault == null || userValue == null) {
            return true;
        }
        if (factoryDefault instanceof Number) {
            return userValue instanceof Number;
        }
        if (factoryDefault instanceof Boolean) {
            return userValue instanceof Boolean;
        }
        if (factoryDefault instanceof List) {
            return userValue instanceof List;
        }
        if (factoryDefault instanceof Map) {
            return userValue instanceof Map || userValue instanceof ConfigurationSection;
        }
        if (factoryDefault instanceof String) {
            // any single value can stand for text
            return !(userValue instanceof List) && !(userValue instanceof Map);
        }
        // Any other type has to be exactly the same class.
        return factoryDefault.getClass() == userValue.getClass();
    }

    private static String kind(Object value) {
        if (value instanceof Number) return "a number";
        if (value instanceof Boolean) return "true or false";
        if (value instanceof List) return "a list";
        if (value instanceof String) return "a text";
        return "a different kind of value";
    }

    private static String show(Object value) {
        if (value instanceof ConfigurationSection s) {
            return s.getValues(true).toString();
        }
        String text = String.valueOf(value);
        // Long values are cut to 300 characters so that a single entry does not flood the report.
        return text.length() > 300 ? text.substring(0, 300) + "..." : text;
    }

    /** First prefix of the path that root does not contain; the path itself if every prefix exists. */
    private static String firstMissing(ConfigurationSection root, String path) {
        String[] segments = path.split(String.valueOf(SEP), -1);
        var prefix = new StringBuilder();
        for (String segment : segments) {
            if (prefix.length() > 0) {
                prefix.append(SEP);
            }
            prefix.append(segment);
            if (!root.contains(prefix.toString())) {
                return prefix.toString();
            }
        }
        return path;
    }

    /** Whether the path, or a path under it, is in the set. */
    private static boolean covers(Set<String> written, String path) {
        if (written.contains(path)) {
            return true;
        }
        String prefix = path + SEP;
        for (String p : written) {
            if (p.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Parent path, or {@code null} for a top-level key. */
    private static String parentOf(String path) {
        int cut = path.lastIndexOf(SEP);
        return cut < 0 ? null : path.substring(0, cut);
    }

    private static String parentOfDots(String dotted) {
        int cut = dotted.lastIndexOf('.');
        return cut < 0 ? null : dotted.substring(0, cut);
    }

    private static String dots(String path) {
        return path.replace(SEP, '.');
    }

    private static String undots(String dotted) {
        return dotted.replace('.', SEP);
    }

    private static boolean sameText(String a, String b) {
        return a != null && b != null && a.replace("\r\n", "\n").equals(b.replace("\r\n", "\n"));
    }

    // ------------------------------------------------------------- types

    /**
     * Result of {@link #port}.
     *
     * @param rewritten true if the file was overwritten
     * @param carried   settings whose value was taken from the user's file
     * @param issues    settings added to the report for this file
     * @param backup    path (relative to the data folder) of the copy of the previous
     *                  file, <code>null</code> if the file was not rewritten
     */
    public record Outcome(boolean rewritten, int carried, int issues, String backup) {
        static final Outcome UNCHANGED = new Outcome(false, 0, 0, null);
    }

    /**
     * A setting to check by hand.
     *
     * @param file      file it belongs to (example <code>config.yml</code>)
     * @param path      setting path in dots
     * @param yourValue the user's value, already rendered as text
     * @param advice    what to do about it
     */
    public record Issue(String file, String path, String yourValue, String advice) {
    }
}
