/*
 * Loads YAML message files from the plugin's lang folder and from copies packaged inside the
 * plugin jar, then turns message keys into Adventure components for each command sender. A
 * sender's language comes from a per-player override, then optionally the client locale, then the
 * configured default. Each lookup tries that language, then the default, then the fallback, and
 * within each one it tries the disk file before the jar copy, giving back the key itself when all
 * of them miss. Placeholders are passed as name/value pairs and become MiniMessage resolvers,
 * including a plural tag. Durations are also formatted and parsed from translated units, and keys
 * a language lacks can be listed.
 */
package net.lorletix.permissions.core.lang;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.lorletix.permissions.core.config.Config;
import net.lorletix.permissions.core.text.Text;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class LangService {

    /**
     * Each of these codes is copied to disk when the file is absent and is also read straight from
     * the jar as the last source for its keys.
     */
    private static final String[] BUNDLED = {"it_IT", "en_US"};

    private final JavaPlugin plugin;
    private final Config config;
    /**
     * Keys are lower-cased language codes. load replaces the whole map, and volatile lets other
     * threads see the new map.
     */
    private volatile Map<String, LangFile> languages = Map.of();
    /**
     * Jar copies keyed by lower-cased code; bundledFor consults them when a disk file lacks a key.
     */
    private volatile Map<String, LangFile> bundled = Map.of();

    /**
     * Keys already warned about, so each missing key is logged once; load clears it so keys still
     * missing after a reload are reported again.
     */
    private final Set<String> reportedMissing = ConcurrentHashMap.newKeySet();

    /**
     * Maps a player id to a preferred language code, where null means no preference; the default
     * has no preference for anyone.
     */
    private Function<UUID, String> playerLocaleResolver = uuid -> null;

    public LangService(JavaPlugin plugin, Config config) {
        this.plugin = plugin;
        this.config = config;
    }

    public void setPlayerLocaleResolver(Function<UUID, String> resolver) {
        // A null resolver restores the no-preference default, so languageOf never calls a null
        // function.
        this.playerLocaleResolver = resolver == null ? uuid -> null : resolver;
    }

    public void load() {
        // Filled aside and swapped in whole, so a reader on another thread never meets a half-read
        // set.
        Map<String, LangFile> loaded = new LinkedHashMap<>();
        reportedMissing.clear();
        // Jar copies are read before the disk files, so lookups can already fall back to them once
        // the new disk map is swapped in.
        bundled = loadBundled();

        File folder = new File(plugin.getDataFolder(), "lang");
        // A failed mkdirs only warns; listFiles below then returns null and no disk language is
        // loaded.
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("Could not create the lang folder.");
        }
        for (String code : BUNDLED) {
            File file = new File(folder, code + ".yml");
            // saveResource with false never overwrites, so edited files are kept; an existing file
            // is only probed so that a YAML error gets its own warning.
            if (!file.exists()) {
                plugin.saveResource("lang/" + code + ".yml", false);
            } else {
                warnIfUnreadable(file, code);
            }
        }

        // Matching is case-insensitive, and names ending in .missing.yml are not treated as
        // languages.
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml")
                && !name.toLowerCase(Locale.ROOT).endsWith(".missing.yml"));
        if (files != null) {
            for (File file : files) {
                // Drops the four-character extension: "en_US.yml" gives code "en_US", stored under
                // the key "en_us".
                String code = file.getName().substring(0, file.getName().length() - 4);
                try {
                    // A file that throws is skipped with a warning and the remaining files still
                    // load.
                    loaded.put(code.toLowerCase(Locale.ROOT), LangFile.load(code, file));
                } catch (Exception exception) {
                    plugin.getLogger().warning("Language file " + file.getName() + " could not be read: " + exception.getMessage());
                }
            }
        }

        languages = loaded;
        if (languages.isEmpty()) {
            plugin.getLogger().severe("No language file could be loaded: messages will show their raw keys.");
        }
    }

    private Map<String, LangFile> loadBundled() {
        Map<String, LangFile> out = new LinkedHashMap<>();
        for (String code : BUNDLED) {
            // try-with-resources closes the stream; a null stream means the jar has no such file,
            // and that code is skipped without a warning.
            try (InputStream stream = plugin.getResource("lang/" + code + ".yml")) {
                if (stream == null) {
                    continue;
                }
                out.put(code.toLowerCase(Locale.ROOT),
                        LangFile.read(code, new InputStreamReader(stream, StandardCharsets.UTF_8)));
            } catch (Exception exception) {
                plugin.getLogger().warning("The bundled language file " + code + ".yml could not be read: "
                        + exception.getMessage());
            }
        }
        return Map.copyOf(out);
    }

    private void warnIfUnreadable(File file, String code) {
        // The parsed result is thrown away; the probe exists only to surface a parse error while
        // leaving the file in place.
        YamlConfiguration probe = new YamlConfiguration();
        try {
            probe.load(file);
        } catch (Exception exception) {
            plugin.getLogger().warning("lang/" + code + ".yml could not be read (" + exception.getMessage()
                    + "). It was left untouched; until it is fixed, its messages come from the copy inside the plugin.");
        }
    }

    /**
     * Non-players go straight to the default. The result is always lower-cased so it can be used
     * directly as a key into languages.
     */
    public String languageOf(CommandSender sender) {
        if (sender instanceof Player player) {
            String override = playerLocaleResolver.apply(player.getUniqueId());
            // An override is honoured only when a disk file with that code is loaded; otherwise
            // the locale and default steps run.
            if (override != null && languages.containsKey(override.toLowerCase(Locale.ROOT))) {
                return override.toLowerCase(Locale.ROOT);
            }
            if (config.languagePerPlayer) {
                String matched = matchLocale(player.locale());
                if (matched != null) {
                    return matched;
                }
            }
        }
        return config.languageDefault.toLowerCase(Locale.ROOT);
    }

    private String matchLocale(Locale locale) {
        if (locale == null) {
            return null;
        }
        // Example: locale en_GB gives "en_gb"; if that is absent, the first loaded code starting
        // with "en_" is taken, following the map's insertion order.
        String exact = (locale.getLanguage() + "_" + locale.getCountry()).toLowerCase(Locale.ROOT);
        if (languages.containsKey(exact)) {
            return exact;
        }
        String language = locale.getLanguage().toLowerCase(Locale.ROOT) + "_";
        for (String code : languages.keySet()) {
            if (code.startsWith(language)) {
                return code;
            }
        }
        return null;
    }

    /**
     * Only disk files count here, not the jar copies.
     */
    public boolean hasLanguage(String code) {
        return languages.containsKey(code.toLowerCase(Locale.ROOT));
    }

    public Map<String, LangFile> languages() {
        // An immutable copy of the map as it is at the time of the call.
        return Map.copyOf(languages);
    }

    public String raw(CommandSender sender, String key) {
        return rawForLanguage(languageOf(sender), key);
    }

    /**
     * An empty string counts as found and stops the chain; send and prefixed use it to stay
     * silent.
     */
    public String rawForLanguage(String language, String key) {
        String value = lookup(language, key);
        if (value != null) {
            return value;
        }
        value = lookup(config.languageDefault, key);
        if (value != null) {
            return value;
        }
        value = lookup(config.languageFallback, key);
        if (value != null) {
            return value;
        }
        reportMissing(key);
        return key;
    }

    private String lookup(String language, String key) {
        LangFile file = languages.get(language.toLowerCase(Locale.ROOT));
        String value = file == null ? null : file.string(key);
        if (value != null) {
            return value;
        }
        // The disk file wins key by key, and the jar copy only supplies keys the disk file does
        // not have.
        LangFile shipped = bundledFor(language);
        return shipped == null ? null : shipped.string(key);
    }

    private List<String> lookupList(String language, String key) {
        LangFile file = languages.get(language.toLowerCase(Locale.ROOT));
        List<String> value = file == null ? null : file.list(key);
        if (value != null) {
            return value;
        }
        LangFile shipped = bundledFor(language);
        return shipped == null ? null : shipped.list(key);
    }

    /**
     * Exact code first; otherwise any jar copy with the same language part: "en_gb" gives base
     * "en_" and matches "en_us", and "en" also gives "en_".
     */
    private LangFile bundledFor(String language) {
        Map<String, LangFile> shipped = this.bundled;
        String code = language.toLowerCase(Locale.ROOT);
        LangFile exact = shipped.get(code);
        if (exact != null) {
            return exact;
        }
        int underscore = code.indexOf('_');
        String base = (underscore < 0 ? code : code.substring(0, underscore)) + "_";
        for (Map.Entry<String, LangFile> entry : shipped.entrySet()) {
            if (entry.getKey().startsWith(base)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private void reportMissing(String key) {
        // add returns false for a key already present, so the warning appears only on the first
        // miss.
        if (reportedMissing.add(key)) {
            plugin.getLogger().warning("Language key \"" + key
                    + "\" is missing from every language file, the ones inside the plugin included: its name is shown instead.");
        }
    }

    /**
     * Follows the same three-step chain as rawForLanguage, but a missing key yields an empty list
     * instead of the key's name.
     */
    public List<String> rawList(CommandSender sender, String key) {
        String language = languageOf(sender);
        List<String> value = lookupList(language, key);
        if (value != null) {
            return value;
        }
        value = lookupList(config.languageDefault, key);
        if (value != null) {
            return value;
        }
        value = lookupList(config.languageFallback, key);
        if (value != null) {
            return value;
        }
        reportMissing(key);
        return List.of();
    }

    public Component get(CommandSender sender, String key, Object... placeholders) {
        return render(sender, raw(sender, key), placeholders);
    }

    /**
     * Each line is rendered on its own with the same placeholders.
     */
    public List<Component> getList(CommandSender sender, String key, Object... placeholders) {
        List<Component> out = new ArrayList<>();
        for (String line : rawList(sender, key)) {
            out.add(render(sender, line, placeholders));
        }
        return out;
    }

    public Component render(CommandSender sender, String template, Object... placeholders) {
        // The template passes through Text.upgradeLegacy before MiniMessage parses it with the
        // resolvers built for this sender.
        return Text.mini().deserialize(Text.upgradeLegacy(template), resolver(sender, placeholders));
    }

    public String plain(CommandSender sender, String key, Object... placeholders) {
        return Text.plain(get(sender, key, placeholders));
    }

    public String plainDefault(String key, Object... placeholders) {
        // The null sender is not a Player, so the prefix resolver also uses the default language.
        return Text.plain(render(null, rawForLanguage(config.languageDefault, key), placeholders));
    }

    public void send(CommandSender sender, String key, Object... placeholders) {
        String template = raw(sender, key);
        // An empty translation suppresses the message, so a language file can switch a message
        // off.
        if (template.isEmpty()) {
            return;
        }
        sender.sendMessage(render(sender, template, placeholders));
    }

    public void prefixed(CommandSender sender, String key, Object... placeholders) {
        String template = raw(sender, key);
        if (template.isEmpty()) {
            return;
        }
        // The <prefix> tag is filled by the prefix resolver built in resolver.
        sender.sendMessage(render(sender, "<prefix>" + template, placeholders));
    }

    /**
     * Builds the prefix resolver, the plural tag, then one resolver per name/value pair; names are
     * lower-cased and a trailing odd element is ignored.
     */
    private TagResolver resolver(CommandSender sender, Object... placeholders) {
        List<TagResolver> resolvers = new ArrayList<>();
        // The prefix key is looked up again on every render in the sender's language.
        resolvers.add(Placeholder.component("prefix", Text.parse(raw(sender, "prefix"))));

        Map<String, String> values = new LinkedHashMap<>();
        // Example: ("count", 3, "x") yields only count=3, since "x" has no value after it.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            values.put(String.valueOf(placeholders[i]).toLowerCase(Locale.ROOT), String.valueOf(placeholders[i + 1]));
        }
        // The plural tag reads the String.valueOf form of each value, whatever its type.
        resolvers.add(pluralTag(values));

        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            String name = String.valueOf(placeholders[i]).toLowerCase(Locale.ROOT);
            Object value = placeholders[i + 1];
            if (value instanceof Text.Literal literal) {
                resolvers.add(Placeholder.unparsed(name, literal.text()));
            } else if (value instanceof ComponentLike component) {
                resolvers.add(Placeholder.component(name, component));
            } else {
                String text = String.valueOf(value);
                // Plain text is parsed as MiniMessage only when it looks like it has tags;
                // otherwise it is inserted unparsed, so a stray '<' shows as typed.
                resolvers.add(looksFormatted(text) ? Placeholder.parsed(name, text) : Placeholder.unparsed(name, text));
            }
        }
        return TagResolver.resolver(resolvers);
    }

    private TagResolver pluralTag(Map<String, String> values) {
        return TagResolver.resolver("plural", (queue, context) -> {
            // Used as <plural:count:item:items>; a missing argument fails the parse with the given
            // message.
            String name = queue.popOr("<plural> needs the name of a placeholder").value().toLowerCase(Locale.ROOT);
            String one = queue.popOr("<plural> needs the singular form").value();
            String many = queue.popOr("<plural> needs the plural form").value();
            // The chosen word is inserted as plain text and is not parsed further.
            return Tag.selfClosingInserting(Component.text(isOne(values.get(name)) ? one : many));
        });
    }

    private static boolean isOne(String raw) {
        if (raw == null) {
            return false;
        }
        try {
            // "1" and " -1 " count as one; "1.0", "one" or a number too large for a long throws
            // and falls to the plural form.
            return Math.abs(Long.parseLong(raw.trim())) == 1L;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    private static boolean looksFormatted(String text) {
        // True when some '<' is followed by a letter, '/' or '#' and a '>' comes later: "<red>x"
        // is true, while "a < b" and "<3" are false.
        for (int open = text.indexOf('<'); open >= 0 && open + 1 < text.length(); open = text.indexOf('<', open + 1)) {
            char next = text.charAt(open + 1);
            if ((Character.isLetter(next) || next == '/' || next == '#') && text.indexOf('>', open) > open) {
                return true;
            }
        }
        return false;
    }

    /**
     * Zero or negative means permanent. Otherwise the two largest non-zero units are shown:
     * 90061000 ms is 90061 s, which gives 1 day with 3661 s left, then 1 hour, and then it stops.
     */
    public String formatDuration(CommandSender sender, long millis) {
        if (millis <= 0) {
            return rawForLanguage(languageOf(sender), "duration.permanent");
        }
        String language = languageOf(sender);
        // Rounds up, so 1 ms shows as one second rather than nothing.
        long seconds = (millis + 999L) / 1000L;
        List<String> parts = new ArrayList<>();
        // A month is counted as 30 days and a year as 365.
        long[] sizes = {31536000L, 2592000L, 604800L, 86400L, 3600L, 60L, 1L};
        String[] units = {"year", "month", "week", "day", "hour", "minute", "second"};
        // Units with a zero amount are skipped without using a slot: 3 days and 5 minutes shows as
        // days then minutes.
        for (int i = 0; i < sizes.length && parts.size() < 2; i++) {
            long amount = seconds / sizes[i];
            if (amount > 0) {
                seconds -= amount * sizes[i];
                String unit = rawForLanguage(language, "duration." + units[i] + (amount == 1 ? ".one" : ".many"));
                // <value> and <unit> are replaced as plain text before any MiniMessage rendering.
                parts.add(rawForLanguage(language, "duration.format")
                        .replace("<value>", String.valueOf(amount))
                        .replace("<unit>", unit));
            }
        }
        if (parts.isEmpty()) {
            return rawForLanguage(language, "duration.second.many").isEmpty() ? "0s"
                    : "0 " + rawForLanguage(language, "duration.second.many");
        }
        return String.join(rawForLanguage(language, "duration.joiner"), parts);
    }

    /**
     * Maps each translated short unit to its seconds, e.g. "d" to 86400. A missing key comes back
     * as its own name starting with "duration." and is skipped. When two units share a short form,
     * the larger unit, put later, wins.
     */
    public Map<String, Long> durationAliases(String language) {
        Map<String, Long> aliases = new TreeMap<>();
        String[] units = {"second", "minute", "hour", "day", "week", "month", "year"};
        long[] sizes = {1L, 60L, 3600L, 86400L, 604800L, 2592000L, 31536000L};
        for (int i = 0; i < units.length; i++) {
            String shortForm = rawForLanguage(language, "duration." + units[i] + ".short");
            if (!shortForm.isEmpty() && !shortForm.startsWith("duration.")) {
                aliases.put(shortForm.toLowerCase(Locale.ROOT), sizes[i]);
            }
        }
        return aliases;
    }

    /**
     * The reference is the fallback language's disk file, or else the first loaded file; jar
     * copies are not consulted. Empty when either file is not loaded.
     */
    public List<String> missingKeys(String language) {
        LangFile reference = languages.get(config.languageFallback.toLowerCase(Locale.ROOT));
        if (reference == null) {
            reference = languages.values().stream().findFirst().orElse(null);
        }
        LangFile target = languages.get(language.toLowerCase(Locale.ROOT));
        if (reference == null || target == null) {
            return List.of();
        }
        List<String> missing = new ArrayList<>();
        for (String key : reference.keys()) {
            // Both accessors return null only when the key is absent, so a key of either shape
            // counts as present.
            if (target.string(key) == null && target.list(key) == null) {
                missing.add(key);
            }
        }
        return missing;
    }

    /**
     * Uses the same reference choice as missingKeys, including the language-info keys.
     */
    public int referenceKeyCount() {
        LangFile reference = languages.get(config.languageFallback.toLowerCase(Locale.ROOT));
        if (reference == null) {
            reference = languages.values().stream().findFirst().orElse(null);
        }
        return reference == null ? 0 : reference.keys().size();
    }

    /**
     * One parsed file flattened to dotted keys; the language-info metadata is read separately and
     * also stays among the keys.
     */
    public static final class LangFile {

        private final String code;
        private final String displayName;
        private final int version;
        private final String authors;
        /**
         * Leaf path to the raw YAML value (string, number, list), in file order.
         */
        private final Map<String, Object> values;

        private LangFile(String code, String displayName, int version, String authors, Map<String, Object> values) {
            this.code = code;
            this.displayName = displayName;
            this.version = version;
            this.authors = authors;
            this.values = values;
        }

        static LangFile load(String code, File file) {
            return of(code, YamlConfiguration.loadConfiguration(file));
        }

        static LangFile read(String code, Reader reader) {
            return of(code, YamlConfiguration.loadConfiguration(reader));
        }

        private static LangFile of(String code, YamlConfiguration yaml) {
            Map<String, Object> values = new LinkedHashMap<>();
            flatten(yaml, "", values);
            // The name defaults to the code, the version to 1, and authors to an empty string when
            // no list is present.
            String name = yaml.getString("language-info.name", code);
            int version = yaml.getInt("language-info.version", 1);
            String authors = String.join(", ", yaml.getStringList("language-info.authors"));
            return new LangFile(code, name, version, authors, values);
        }

        private static void flatten(ConfigurationSection section, String prefix, Map<String, Object> out) {
            // getKeys(false) lists direct children only; the recursion builds paths such as
            // "a.b.c", and null values are skipped.
            for (String key : section.getKeys(false)) {
                Object value = section.get(key);
                String path = prefix.isEmpty() ? key : prefix + "." + key;
                if (value instanceof ConfigurationSection child) {
                    flatten(child, path, out);
                } else if (value != null) {
                    out.put(path, value);
                }
            }
        }

        public String code() {
            return code;
        }

        public String displayName() {
            return displayName;
        }

        public int version() {
            return version;
        }

        public String authors() {
            return authors;
        }

        public Set<String> keys() {
            // A view of the map's keys, including the language-info entries.
            return values.keySet();
        }

        String string(String key) {
            Object value = values.get(key);
            if (value == null) {
                return null;
            }
            // A list is joined with <newline> tags, e.g. [a, b] gives "a<newline>b", so multi-line
            // entries still work in single-message methods.
            if (value instanceof List<?> list) {
                StringBuilder sb = new StringBuilder();
                for (Object line : list) {
                    if (sb.length() > 0) {
                        sb.append("<newline>");
                    }
                    sb.append(line);
                }
                return sb.toString();
            }
            return String.valueOf(value);
        }

        List<String> list(String key) {
            Object value = values.get(key);
            if (value instanceof List<?> list) {
                List<String> out = new ArrayList<>(list.size());
                for (Object line : list) {
                    out.add(String.valueOf(line));
                }
                return out;
            }
            // A scalar value is wrapped as a one-element list, so rawList accepts keys written as
            // a single line.
            return value == null ? null : List.of(String.valueOf(value));
        }
    }
}
