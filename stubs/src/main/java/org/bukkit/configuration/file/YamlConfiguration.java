/* Stand-in for the Paper/Bukkit API (not the real one): only the members ShadowPermissions and bStats call. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/** YAML through SnakeYAML; with parseComments the loaded comments are written back on save. */
public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions(this);
    /** Block comment lines above each full path (null = blank line), and comments at the line's end. */
    private final Map<String, List<String>> comments = new HashMap<>();
    private final Map<String, List<String>> inline = new HashMap<>();
    private List<String> footer = List.of();

    public YamlConfigurationOptions options() {
        return options;
    }

    void separator(char value) {
        separator = value;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            // Bukkit logs a failed load; this stub stays silent.
            config.load(file);
        } catch (IOException | InvalidConfigurationException ignored) {
            // A missing or broken file gives an empty configuration.
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ignored) {
            // As above.
        }
        return config;
    }

    /**
     * Bukkit builds through its own constructor, which turns maps carrying a serialization type
     * key back into objects; this plain SafeConstructor leaves them as nested sections.
     */
    private static final class Builder extends SafeConstructor {
        Builder(LoaderOptions options) {
            super(options);
        }

        Object build(Node node) {
            return constructDocument(node);
        }
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions loader = new LoaderOptions();
        loader.setProcessComments(options.parseComments());
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loader.setCodePointLimit(Integer.MAX_VALUE);
        Node root;
        Object data;
        try {
            root = new Yaml(loader).compose(new StringReader(contents));
            data = root == null ? null : new Builder(loader).build(root);
        } catch (RuntimeException broken) {
            throw new InvalidConfigurationException(String.valueOf(broken.getMessage()), broken);
        }
        map.clear();
        comments.clear();
        inline.clear();
        footer = List.of();
        if (data == null) {
            return;
        }
        if (!(data instanceof Map<?, ?> values) || !(root instanceof MappingNode mapping)) {
            throw new InvalidConfigurationException("Top level is not a Map.", null);
        }
        fill(values);
        if (options.parseComments()) {
            readComments(mapping, "");
            footer = lines(mapping.getEndComments());
        }
    }

    private void readComments(MappingNode mapping, String prefix) {
        for (NodeTuple tuple : mapping.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode key)) {
                continue;
            }
            String path = prefix + key.getValue();
            List<String> block = lines(key.getBlockComments());
            if (!block.isEmpty()) {
                comments.put(path, block);
            }
            List<String> end = new ArrayList<>(lines(key.getInLineComments()));
            end.addAll(lines(tuple.getValueNode().getInLineComments()));
            if (!end.isEmpty()) {
                inline.put(path, end);
            }
            if (tuple.getValueNode() instanceof MappingNode child) {
                readComments(child, path + separator);
            }
        }
    }

    private static List<String> lines(List<CommentLine> source) {
        List<String> out = new ArrayList<>();
        if (source != null) {
            for (CommentLine line : source) {
                out.add(line.getCommentType() == CommentType.BLANK_LINE ? null : line.getValue());
            }
        }
        return out;
    }

    private static List<CommentLine> commentLines(List<String> source, CommentType type) {
        List<CommentLine> out = new ArrayList<>();
        for (String line : source) {
            out.add(line == null
                    ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                    : new CommentLine(null, null, line, type));
        }
        return out;
    }

    @Override
    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setSplitLines(false);
        dumper.setWidth(Integer.MAX_VALUE);
        dumper.setAllowUnicode(true);
        dumper.setProcessComments(options.parseComments());
        // Bukkit writes defaults through getValues without storing them; here saving copies each
        // missing default into this configuration, so the saved values stay afterwards.
        if (options.copyDefaults() && defaults != null) {
            for (Map.Entry<String, Object> entry : defaults.getValues(true).entrySet()) {
                if (!(entry.getValue() instanceof MemorySection) && !isSet(entry.getKey())) {
                    set(entry.getKey(), entry.getValue());
                }
            }
        }
        Representer representer = new Representer(dumper);
        MappingNode root = toNode(this, "", representer);
        if (options.header() != null && !root.getValue().isEmpty()) {
            List<String> header = new ArrayList<>();
            for (String line : options.header().split("\n")) {
                header.add(" " + line);
            }
            header.add(null);
            Node first = root.getValue().get(0).getKeyNode();
            List<CommentLine> merged = commentLines(header, CommentType.BLOCK);
            if (first.getBlockComments() != null) {
                merged.addAll(first.getBlockComments());
            }
            first.setBlockComments(merged);
        }
        if (root.getValue().isEmpty()) {
            return "";
        }
        root.setEndComments(commentLines(footer, CommentType.BLOCK));
        StringWriter out = new StringWriter();
        new Yaml(representer, dumper).serialize(root, out);
        return out.toString();
    }

    private MappingNode toNode(MemorySection section, String prefix, Representer representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            String path = prefix + entry.getKey();
            Node key = representer.represent(entry.getKey());
            Node value = entry.getValue() instanceof MemorySection child
                    ? toNode(child, path + separator, representer)
                    : representer.represent(entry.getValue());
            List<String> block = comments.get(path);
            if (block != null) {
                key.setBlockComments(commentLines(block, CommentType.BLOCK));
            }
            List<String> end = inline.get(path);
            if (end != null) {
                (value instanceof MappingNode ? key : value).setInLineComments(commentLines(end, CommentType.IN_LINE));
            }
            tuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }
}
