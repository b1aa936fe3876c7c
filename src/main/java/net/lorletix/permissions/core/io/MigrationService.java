/*
 * Reads the permission data another permissions plugin left on this server, or the server's
 * operator list, and rebuilds it as one JSON tree of groups, tracks and users whose node entries
 * carry a key, a value, and optional contexts and expiry. build picks a reader by source name,
 * gathers notes on anything skipped or unreadable into one shared list, and counts the result so
 * it can be previewed; apply then hands the tree to TransferService and puts the build notes ahead
 * of the transfer's own. The LuckPerms YAML and JSON readers share luckPermsEntry, with plain
 * turning Gson values into the maps and lists a YAML load gives. The GroupManager, PermissionsEx,
 * UltraPermissions and operator readers write their nodes through addSimpleNode, where a leading
 * minus sign negates a node.
 */
package net.lorletix.permissions.core.io;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.track.Track;
import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.model.ContextSet;
import net.lorletix.permissions.core.text.Text;
import net.lorletix.permissions.core.util.Uuids;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One-shot migration from other permission plugins. Each source is read into the same
 * canonical transfer JSON that {@link TransferService} understands, so the import path is shared.
 */
public final class MigrationService {

   /**
    * Gives access to the plugins folder, the server, the configuration and the logger used by
    * every reader.
    */
   private final ShadowPerms core;
   /**
    * Does the actual import in apply; this class only builds the tree it accepts.
    */
   private final TransferService transfer;

   public MigrationService(ShadowPerms core, TransferService transfer) {
      this.core = core;
      this.transfer = transfer;
   }

   /**
    * Names build accepts, matched case-insensitively; build also accepts "permissionsex" as
    * another name for "pex".
    */
   public static List<String> sources() {
      return List.of("luckperms", "groupmanager", "pex", "ultrapermissions", "bukkit");
   }

   /** A parsed migration awaiting confirmation. */
   public record Payload(JsonObject root, List<TransferService.Note> notes, int groups, int tracks, int users, int nodes) {
   }

   /** Build a migration preview from {@code source}, or {@code null} if it isn't available here. */
   public Payload build(String source) {
      // Each reader appends to this one list, so notes from every file and node end up in the
      // payload together.
      List<TransferService.Note> notes = new ArrayList<>();
      JsonObject root;
      // Lowercasing with Locale.ROOT lets "LuckPerms" or "PEX" match the same cases as their
      // lowercase forms.
      switch (source.toLowerCase(Locale.ROOT)) {
         case "luckperms" -> root = fromLuckPerms(notes);
         case "groupmanager" -> root = fromGroupManager(notes);
         case "pex", "permissionsex" -> root = fromPermissionsEx(notes);
         case "ultrapermissions" -> root = fromUltraPermissions(notes);
         case "bukkit" -> root = fromBukkit(notes);
         default -> root = null;
      }
      // A null root covers both an unknown source name and a source whose data is not present on
      // this server.
      if (root == null) {
         return null;
      }
      // The node count adds up group and user nodes only; track entries hold group names, not
      // nodes.
      return new Payload(root, notes, count(root, "groups"), count(root, "tracks"), count(root, "users"), countNodes(root));
   }

   /** Apply a previously-built migration. */
   public TransferService.Report apply(Payload payload, boolean replace) {
      // The replace flag is passed through unchanged; whatever it means is decided inside
      // TransferService.
      TransferService.Report report = transfer.apply(payload.root(), replace);
      // Build notes come first and the transfer's notes follow, while the counts are taken from
      // the transfer report as they are.
      List<TransferService.Note> merged = new ArrayList<>(payload.notes());
      merged.addAll(report.notes());
      return new TransferService.Report(report.groups(), report.tracks(), report.users(), report.nodes(), merged);
   }

   // ---- LuckPerms ------------------------------------------------------------------

   /**
    * LuckPerms data through the API when it is loaded. The YAML / JSON files on disk are the
    * fallback for when the API isn't available.
    */
   private JsonObject fromLuckPerms(List<TransferService.Note> notes) {
      // The API is tried only while the LuckPerms plugin is present; catching Throwable turns any
      // failure, errors as well as exceptions, into a note and falls through to the files on disk.
      if (this.core.plugin().getServer().getPluginManager().getPlugin("LuckPerms") != null) {
         try {
            return this.fromLuckPermsApi(notes);
         } catch (Throwable throwable) {
            notes.add(TransferService.Note.of("migrate.notes.luckperms-api", "reason", Text.literal(String.valueOf(throwable.getMessage()))));
         }
      }

      // The LuckPerms folder is a sibling of this plugin's data folder; YAML storage is checked
      // before JSON, so when both folders exist only the YAML one is read.
      File dir = new File(this.core.plugin().getDataFolder().getParentFile(), "LuckPerms");
      File yaml = new File(dir, "yaml-storage");
      if (yaml.isDirectory()) {
         return this.fromLuckPermsYaml(yaml, notes);
      }
      File json = new File(dir, "json-storage");
      if (json.isDirectory()) {
         return this.fromLuckPermsJson(json, notes);
      }
      return null; // no readable LuckPerms data on this server
   }

   private JsonObject fromLuckPermsApi(List<TransferService.Note> notes) {
      // The provider call fails when the API is not loaded, and the caller then notes it and falls
      // back to the files.
      LuckPerms api = LuckPermsProvider.get();
      JsonObject root = this.newRoot();
      JsonArray groups = root.getAsJsonArray("groups");
      JsonArray tracks = root.getAsJsonArray("tracks");
      JsonArray users = root.getAsJsonArray("users");

      // join blocks until every group is loaded, so getLoadedGroups below sees all stored groups
      // and not just those already cached.
      api.getGroupManager().loadAllGroups().join();
      for (Group group : api.getGroupManager().getLoadedGroups()) {
         JsonObject entry = new JsonObject();
         entry.addProperty("name", group.getName().toLowerCase(Locale.ROOT));
         if (group.getDisplayName() != null) {
            entry.addProperty("displayName", group.getDisplayName());
         }
         // A group without a weight gets 0.
         entry.addProperty("weight", group.getWeight().orElse(0));
         JsonArray nodes = new JsonArray();
         // Regex nodes are dropped inside addLuckPermsNode with a note, so a group's node list can
         // be shorter than its LuckPerms node count.
         for (Node node : group.getNodes()) {
            this.addLuckPermsNode(nodes, node, notes);
         }
         entry.add("nodes", nodes);
         groups.add(entry);
      }

      api.getTrackManager().loadAllTracks().join();
      for (Track track : api.getTrackManager().getLoadedTracks()) {
         JsonObject entry = new JsonObject();
         entry.addProperty("name", track.getName().toLowerCase(Locale.ROOT));
         JsonArray list = new JsonArray();
         // Track order is kept as LuckPerms gives it, with each group name lowercased to match the
         // group entries above.
         track.getGroups().forEach(trackGroup -> list.add(trackGroup.toLowerCase(Locale.ROOT)));
         entry.add("groups", list);
         tracks.add(entry);
      }

      // Every stored user is loaded one at a time and joined, so this loop blocks the calling
      // thread until all users have been read.
      for (UUID id : api.getUserManager().getUniqueUsers().join()) {
         User user = api.getUserManager().loadUser(id).join();
         // A user that fails to load as null is left out without a note.
         if (user == null) {
            continue;
         }
         JsonObject entry = new JsonObject();
         entry.addProperty("uuid", id.toString());
         if (user.getUsername() != null) {
            entry.addProperty("username", user.getUsername());
         }
         // The primary group is lowercased like the group names, so it still points at the right
         // group entry.
         entry.addProperty("primaryGroup", user.getPrimaryGroup().toLowerCase(Locale.ROOT));
         JsonArray nodes = new JsonArray();
         for (Node node : user.getNodes()) {
            this.addLuckPermsNode(nodes, node, notes);
         }
         entry.add("nodes", nodes);
         users.add(entry);
      }
      return root;
   }

   /** One API node → a JSON entry, reusing the transfer wire format. Regex nodes can't be migrated. */
   private void addLuckPermsNode(JsonArray target, Node node, List<TransferService.Note> notes) {
      String key = node.getKey();
      // Keys starting with R= or r= are regex nodes; they are noted by key and not written.
      if (key.startsWith("R=") || key.startsWith("r=")) {
         notes.add(TransferService.Note.of("migrate.notes.regex-skipped", "node", Text.literal(key)));
         return;
      }

      JsonObject entry = new JsonObject();
      entry.addProperty("key", key);
      entry.addProperty("value", node.getValue());

      ContextSet.Builder ctx = ContextSet.builder();
      // Each LuckPerms context pair is copied into a ContextSet and written in its serialized
      // string form, and only when at least one pair exists.
      node.getContexts().forEach(context -> ctx.add(context.getKey(), context.getValue()));
      ContextSet contexts = ctx.build();
      if (!contexts.isEmpty()) {
         entry.addProperty("contexts", contexts.serialize());
      }
      // Expiry is written as epoch milliseconds and only for temporary nodes.
      if (node.getExpiry() != null) {
         entry.addProperty("expiry", node.getExpiry().toEpochMilli());
      }
      target.add(entry);
   }

   /** LuckPerms on-disk YAML storage. */
   private JsonObject fromLuckPermsYaml(File dir, List<TransferService.Note> notes) {
      JsonObject root = this.newRoot();

      // A malformed file must not abort the whole import.
      this.readLuckPermsFiles(new File(dir, "groups"), notes, file -> {
         var yaml = YamlConfiguration.loadConfiguration(file);
         JsonObject entry = new JsonObject();
         String name = yaml.getString("name", stripExtension(file.getName()));
         entry.addProperty("name", name.toLowerCase(Locale.ROOT));
         entry.add("nodes", this.luckPermsNodeList(yaml, notes));
         root.getAsJsonArray("groups").add(entry);
      });

      this.readLuckPermsFiles(new File(dir, "users"), notes, file -> {
         var yaml = YamlConfiguration.loadConfiguration(file);
         // The UUID comes from the uuid key, else from the file name; a file where neither parses
         // is skipped with no note.
         Optional<UUID> uuid = Uuids.parse(yaml.getString("uuid", stripExtension(file.getName())));
         if (uuid.isEmpty()) {
            return;
         }
         JsonObject entry = new JsonObject();
         entry.addProperty("uuid", uuid.get().toString());
         String name = yaml.getString("name");
         if (name != null) {
            entry.addProperty("username", name);
         }
         // A user file with no primary-group key falls back to the configured default group,
         // lowercased here.
         entry.addProperty("primaryGroup", yaml.getString("primary-group", this.core.config().defaultGroup).toLowerCase(Locale.ROOT));
         entry.add("nodes", this.luckPermsNodeList(yaml, notes));
         root.getAsJsonArray("users").add(entry);
      });

      this.readLuckPermsFiles(new File(dir, "tracks"), notes, file -> {
         var yaml = YamlConfiguration.loadConfiguration(file);
         JsonObject entry = new JsonObject();
         entry.addProperty("name", yaml.getString("name", stripExtension(file.getName())).toLowerCase(Locale.ROOT));
         JsonArray list = new JsonArray();
         // Track groups keep their listed order and are lowercased to match the group names.
         for (String group : yaml.getStringList("groups")) {
            list.add(group.toLowerCase(Locale.ROOT));
         }
         entry.add("groups", list);
         root.getAsJsonArray("tracks").add(entry);
      });
      return root;
   }

   /** Read every file in {@code dir}, surviving and reporting any that fail to parse. */
   private void readLuckPermsFiles(File dir, List<TransferService.Note> notes, Consumer<File> reader) {
      // A missing folder, such as storage with no tracks, just adds nothing.
      if (!dir.isDirectory()) {
         return;
      }
      File[] files = dir.listFiles();
      // listFiles returns null when the folder cannot be listed, which is also treated as empty.
      if (files == null) {
         return;
      }
      for (File file : files) {
         // Subfolders are skipped; only plain files are handed to the reader.
         if (!file.isFile()) {
            continue;
         }
         // A failure in one file becomes a note naming that file and the message, and the loop
         // moves on to the next file.
         try {
            reader.accept(file);
         } catch (Exception exception) {
            notes.add(TransferService.Note.of("migrate.notes.unreadable-file", "file", Text.literal(file.getName()), "reason", Text.literal(String.valueOf(exception.getMessage()))));
         }
      }
   }

   /** LuckPerms' node sections, in import order. */
   static final List<String> LUCKPERMS_SECTIONS =
           List.of("permissions", "parents", "prefixes", "suffixes", "meta");

   /** Every node of a LuckPerms YAML document, as JSON entries. */
   private JsonArray luckPermsNodeList(YamlConfiguration yaml, List<TransferService.Note> notes) {
      // Sections are read in the LUCKPERMS_SECTIONS order, so permissions come first in the node
      // list and meta last.
      JsonArray nodes = new JsonArray();
      for (String section : LUCKPERMS_SECTIONS) {
         // getList gives null for a missing section or one that is not a list, and such sections
         // are skipped.
         List<?> list = yaml.getList(section);
         if (list == null) {
            continue;
         }
         for (Object raw : list) {
            JsonObject entry = luckPermsEntry(section, raw, notes);
            if (entry != null) {
               nodes.add(entry);
            }
         }
      }
      return nodes;
   }

   /**
    * Convert one LuckPerms node entry — a plain string or a map — into the transfer wire format.
    * Each section has its own key field and key shape, and entries may carry contexts
    * ({@code context:} or {@code contexts:}) and an {@code expiry}.
    *
    * <p>Returns {@code null} for entries with no usable key, regex nodes and meta entries without a value.
    */
   static JsonObject luckPermsEntry(String section, Object raw, List<TransferService.Note> notes) {
      String key = null;
      // The empty map default lets a plain string entry go through the same value, expiry and
      // context lookups below and find nothing.
      Map<?, ?> map = Map.of();
      // A plain string is the whole key; its value stays true unless a leading minus negates it
      // below.
      if (raw instanceof String string) {
         key = string;
      } else if (raw instanceof Map<?, ?> m) {
         map = m;
         // Each section names its key field first, with "key" as the shared fallback, e.g. a
         // parent entry is read from "group" before "key".
         List<String> keys = switch (section) {
            case "parents" -> List.of("group", "key");
            case "prefixes" -> List.of("prefix", "key");
            case "suffixes" -> List.of("suffix", "key");
            case "meta" -> List.of("key");
            default -> List.of("permission", "key");
         };
         // The first candidate holding a String wins; a non-string value under that field is
         // passed over.
         for (String candidate : keys) {
            if (m.get(candidate) instanceof String s) {
               key = s;
               break;
            }
         }
         // When no key field matched, a map with one entry is the key-to-settings form, e.g.
         // {build.place: {value: false}} gives key build.place with settings {value: false}; a
         // non-map value leaves the settings empty.
         if (key == null && m.size() == 1) {
            // The bare key → {settings} map form.
            Map.Entry<?, ?> only = m.entrySet().iterator().next();
            key = String.valueOf(only.getKey());
            map = only.getValue() instanceof Map<?, ?> inner ? inner : Map.of();
         }
      }
      // Entries with no key, or a blank one, are dropped without a note.
      if (key == null || key.isBlank()) {
         return null;
      }
      if (key.startsWith("R=") || key.startsWith("r=")) {
         notes.add(TransferService.Note.of("migrate.notes.regex-skipped", "node", Text.literal(key)));
         return null;
      }

      // Only a real Boolean changes the value: value: false gives false, while a missing value or
      // the string "false" keeps true.
      boolean value = !(map.get("value") instanceof Boolean flag) || flag;
      switch (section) {
         case "parents" -> {
            // A bare parent name is lowercased and prefixed, e.g. Admin becomes group.admin; a key
            // already starting with group., in any case, is kept as written.
            if (!key.toLowerCase(Locale.ROOT).startsWith("group.")) {
               key = "group." + key.toLowerCase(Locale.ROOT);
            }
         }
         case "prefixes", "suffixes" -> {
            // Priority defaults to 0, so prefix [VIP] with priority 50 becomes prefix.50.[VIP] and
            // one with no priority becomes prefix.0.[VIP].
            int priority = map.get("priority") instanceof Number number ? number.intValue() : 0;
            key = (section.equals("prefixes") ? "prefix." : "suffix.") + priority + "." + key;
         }
         case "meta" -> {
            // The value field here holds the meta value, not a flag, so an entry without it is
            // dropped and the node value is forced to true; key Color with value red becomes
            // meta.color.red.
            Object meta = map.get("value");
            if (meta == null) {
               return null;
            }
            key = "meta." + key.toLowerCase(Locale.ROOT) + "." + meta;
            value = true;
         }
         default -> {
            // A leading - in the key is the negation.
            if (key.startsWith("-")) {
               key = key.substring(1);
               value = false;
            }
         }
      }

      long expiry = 0L;
      // Zero, negative or non-numeric expiries mean a permanent node.
      if (map.get("expiry") instanceof Number number && number.longValue() > 0) {
         // Values below 10^12 are taken as seconds and converted to millis.
         expiry = number.longValue() < 1_000_000_000_000L ? number.longValue() * 1000L : number.longValue();
      }

      ContextSet.Builder context = ContextSet.builder();
      // When both context and contexts are present, context wins and contexts is ignored.
      Object contexts = map.get("context");
      if (contexts == null) {
         contexts = map.get("contexts");
      }
      if (contexts instanceof Map<?, ?> cm) {
         for (Map.Entry<?, ?> entry : cm.entrySet()) {
            // A list value adds one pair per element, e.g. world: [a, b] gives both world=a and
            // world=b.
            if (entry.getValue() instanceof Iterable<?> multi) {
               for (Object one : multi) {
                  context.add(String.valueOf(entry.getKey()), String.valueOf(one));
               }
            } else {
               context.add(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
         }
      }

      JsonObject entry = new JsonObject();
      entry.addProperty("key", key);
      entry.addProperty("value", value);
      ContextSet built = context.build();
      if (!built.isEmpty()) {
         entry.addProperty("contexts", built.serialize());
      }
      // The expiry is written only when the conversion above produced a positive value.
      if (expiry > 0) {
         entry.addProperty("expiry", expiry);
      }
      return entry;
   }

   /** A Gson tree as plain Java values, so {@link #luckPermsEntry} can read it too. */
   static Object plain(JsonElement element) {
      // JSON null maps to Java null, which luckPermsEntry treats the same as an absent key.
      if (element == null || element.isJsonNull()) {
         return null;
      }
      if (element.isJsonObject()) {
         // LinkedHashMap keeps the JSON key order, so single-entry and key-lookup logic sees the
         // same layout as the file.
         Map<String, Object> map = new LinkedHashMap<>();
         for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            map.put(entry.getKey(), plain(entry.getValue()));
         }
         return map;
      }
      if (element.isJsonArray()) {
         List<Object> list = new ArrayList<>();
         for (JsonElement item : element.getAsJsonArray()) {
            list.add(plain(item));
         }
         return list;
      }
      JsonPrimitive primitive = element.getAsJsonPrimitive();
      if (primitive.isBoolean()) {
         return primitive.getAsBoolean();
      }
      if (primitive.isNumber()) {
         // Whole numbers become Long so a meta value 5 prints as 5 and not 5.0 when concatenated
         // into the key; 2.5 stays a Double.
         double number = primitive.getAsDouble();
         return number == Math.rint(number) ? (Object) primitive.getAsLong() : (Object) number;
      }
      // Strings, and any other primitive, are passed on as their string form.
      return primitive.getAsString();
   }

   private JsonObject fromLuckPermsJson(File dir, List<TransferService.Note> notes) {
      JsonObject root = this.newRoot();
      this.readLuckPermsFiles(new File(dir, "groups"), notes, file -> {
         // readJson returns null for a document that is not a JSON object, which is skipped here
         // without a note; a read or parse error reaches readLuckPermsFiles, which notes the file.
         JsonObject source = this.readJson(file);
         if (source == null) {
            return;
         }
         JsonObject entry = new JsonObject();
         // A name that is not a JSON primitive throws here, and readLuckPermsFiles turns that into
         // a note for the file.
         entry.addProperty("name", source.has("name") ? source.get("name").getAsString().toLowerCase(Locale.ROOT) : stripExtension(file.getName()).toLowerCase(Locale.ROOT));
         entry.add("nodes", jsonNodeList(source, notes));
         root.getAsJsonArray("groups").add(entry);
      });
      this.readLuckPermsFiles(new File(dir, "users"), notes, file -> {
         JsonObject source = this.readJson(file);
         if (source == null) {
            return;
         }
         // As with YAML, the uuid field is tried before the file name, and an unparseable result
         // skips the file with no note.
         Optional<UUID> uuid = Uuids.parse(source.has("uuid") ? source.get("uuid").getAsString() : stripExtension(file.getName()));
         if (uuid.isEmpty()) {
            return;
         }
         JsonObject entry = new JsonObject();
         entry.addProperty("uuid", uuid.get().toString());
         if (source.has("name")) {
            entry.addProperty("username", source.get("name").getAsString());
         }
         // Without a primaryGroup field the configured default group is used exactly as it is
         // configured.
         entry.addProperty("primaryGroup", source.has("primaryGroup") ? source.get("primaryGroup").getAsString().toLowerCase(Locale.ROOT) : this.core.config().defaultGroup);
         entry.add("nodes", jsonNodeList(source, notes));
         root.getAsJsonArray("users").add(entry);
      });
      this.readLuckPermsFiles(new File(dir, "tracks"), notes, file -> {
         JsonObject source = this.readJson(file);
         if (source == null) {
            return;
         }
         JsonObject entry = new JsonObject();
         entry.addProperty("name", source.has("name") ? source.get("name").getAsString().toLowerCase(Locale.ROOT) : stripExtension(file.getName()).toLowerCase(Locale.ROOT));
         JsonArray list = new JsonArray();
         // getAsJsonArray gives null for a missing field, so a track file with no groups key
         // yields a track with an empty group list.
         JsonArray groups = source.getAsJsonArray("groups");
         if (groups != null) {
            for (JsonElement group : groups) {
               list.add(group.getAsString().toLowerCase(Locale.ROOT));
            }
         }
         entry.add("groups", list);
         root.getAsJsonArray("tracks").add(entry);
      });
      return root;
   }

   /** Every node of a LuckPerms JSON document, as JSON entries. */
   static JsonArray jsonNodeList(JsonObject source, List<TransferService.Note> notes) {
      JsonArray nodes = new JsonArray();
      for (String section : LUCKPERMS_SECTIONS) {
         // Missing sections and sections that are not arrays are skipped rather than failing the
         // file.
         if (!source.has(section) || !source.get(section).isJsonArray()) {
            continue;
         }
         for (JsonElement raw : source.getAsJsonArray(section)) {
            // The same extractor handles both formats — it only needs plain values.
            JsonObject entry = luckPermsEntry(section, plain(raw), notes);
            if (entry != null) {
               nodes.add(entry);
            }
         }
      }
      return nodes;
   }

   // ---- GroupManager ---------------------------------------------------------------

   private JsonObject fromGroupManager(List<TransferService.Note> notes) {
      // GroupManager keeps its data under plugins/GroupManager/worlds/<world>/{groups,users}.yml.
      File root = new File(new File(this.core.plugin().getDataFolder().getParentFile(), "GroupManager"), "worlds");
      // Without the GroupManager worlds folder there is nothing to migrate and build returns null.
      if (!root.isDirectory()) {
         return null;
      }

      JsonObject out = this.newRoot();
      // Entries are keyed by lowercase group name and UUID string, so the same group or user found
      // in several worlds merges into one entry whose nodes collect each world's context;
      // LinkedHashMap keeps the order they were first seen in.
      Map<String, JsonObject> groups = new LinkedHashMap<>();
      Map<String, JsonObject> users = new LinkedHashMap<>();

      // Only subfolders count as worlds; loose files under worlds are ignored.
      File[] worlds = root.listFiles(File::isDirectory);
      if (worlds == null) {
         return out;
      }
      // The server's main world, the first it lists, is the global scope. listFiles gives no
      // fixed order, so the folders' order cannot decide it.
      var loaded = this.core.plugin().getServer().getWorlds();
      // With no worlds loaded, main is empty, so no folder matches it and every folder's nodes get
      // a world context.
      String main = loaded.isEmpty() ? "" : loaded.get(0).getName();
      for (File world : worlds) {
         String worldName = world.getName();
         // The main world's nodes get no context. Every other world's nodes get a world=<name>
         // context.
         String ctx = worldName.equalsIgnoreCase(main) ? "" : "world=" + worldName.toLowerCase(Locale.ROOT);

         // groups.yml
         var groupsYaml = YamlConfiguration.loadConfiguration(new File(world, "groups.yml"));
         // A world folder without groups.yml ends with no groups section here and adds no groups.
         var groupSection = groupsYaml.getConfigurationSection("groups");
         if (groupSection != null) {
            for (String name : groupSection.getKeys(false)) {
               var section = groupSection.getConfigurationSection(name);
               if (section == null) {
                  continue;
               }
               JsonObject group = groups.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> {
                  JsonObject node = new JsonObject();
                  node.addProperty("name", key);
                  node.add("nodes", new JsonArray());
                  return node;
               });
               JsonArray nodes = group.getAsJsonArray("nodes");
               for (String key : section.getStringList("permissions")) {
                  this.addSimpleNode(nodes, key, ctx);
               }
               for (String inherit : section.getStringList("inheritance")) {
                  this.addSimpleNode(nodes, "group." + inherit.toLowerCase(Locale.ROOT), ctx);
               }
               // GroupManager prefixes and suffixes have no priority here, so each gets the fixed
               // priority 100.
               String prefix = section.getString("info.prefix", "");
               if (!prefix.isEmpty()) {
                  this.addSimpleNode(nodes, "prefix.100." + prefix, ctx);
               }
               String suffix = section.getString("info.suffix", "");
               if (!suffix.isEmpty()) {
                  this.addSimpleNode(nodes, "suffix.100." + suffix, ctx);
               }
            }
         }

         // users.yml
         var usersYaml = YamlConfiguration.loadConfiguration(new File(world, "users.yml"));
         var userSection = usersYaml.getConfigurationSection("users");
         if (userSection != null) {
            for (String id : userSection.getKeys(false)) {
               var section = userSection.getConfigurationSection(id);
               if (section == null) {
                  continue;
               }
               Optional<UUID> uuid = Uuids.parse(id);
               // A user key that looks like a username is taken as the last known name when no
               // lastname field exists.
               String lastname = section.getString("lastname", Uuids.looksLikeUsername(id) ? id : null);
               // Keys that are not UUIDs get an offline-mode UUID, built from the last known name
               // when there is one, else from the key itself.
               UUID resolved = uuid.orElseGet(() -> lastname != null ? Uuids.offlineUuid(lastname) : Uuids.offlineUuid(id));
               JsonObject user = users.computeIfAbsent(resolved.toString(), key -> {
                  JsonObject node = new JsonObject();
                  node.addProperty("uuid", resolved.toString());
                  node.add("nodes", new JsonArray());
                  return node;
               });
               // When a user appears in several worlds, the username from the last world read
               // wins.
               if (lastname != null) {
                  user.addProperty("username", lastname);
               }
               // The primary group is likewise overwritten by each later world, while every world
               // adds its own group node with its own context.
               String group = section.getString("group");
               if (group != null) {
                  user.addProperty("primaryGroup", group.toLowerCase(Locale.ROOT));
                  this.addSimpleNode(user.getAsJsonArray("nodes"), "group." + group.toLowerCase(Locale.ROOT), ctx);
               }
               for (String subgroup : section.getStringList("subgroups")) {
                  this.addSimpleNode(user.getAsJsonArray("nodes"), "group." + subgroup.toLowerCase(Locale.ROOT), ctx);
               }
               for (String key : section.getStringList("permissions")) {
                  this.addSimpleNode(user.getAsJsonArray("nodes"), key, ctx);
               }
            }
         }
      }

      // The merged entries are copied out only once every world has been read, so each group and
      // user appears once.
      groups.values().forEach(out.getAsJsonArray("groups")::add);
      users.values().forEach(out.getAsJsonArray("users")::add);
      // This note is added every time this reader finishes, whatever the data held.
      notes.add(TransferService.Note.of("migrate.notes.groupmanager-worlds"));
      return out;
   }

   // ---- PermissionsEx --------------------------------------------------------------

   private JsonObject fromPermissionsEx(List<TransferService.Note> notes) {
      // PermissionsEx data is read from one permissions.yml; without it build returns null.
      File file = new File(new File(this.core.plugin().getDataFolder().getParentFile(), "PermissionsEx"), "permissions.yml");
      if (!file.isFile()) {
         return null;
      }
      var yaml = YamlConfiguration.loadConfiguration(file);
      JsonObject out = this.newRoot();

      var groupSection = yaml.getConfigurationSection("groups");
      if (groupSection != null) {
         for (String name : groupSection.getKeys(false)) {
            var section = groupSection.getConfigurationSection(name);
            if (section == null) {
               continue;
            }
            JsonObject group = new JsonObject();
            group.addProperty("name", name.toLowerCase(Locale.ROOT));
            JsonArray nodes = new JsonArray();
            // Top-level permissions and inheritance get no context, so they apply in every world.
            for (String key : section.getStringList("permissions")) {
               this.addSimpleNode(nodes, key, "");
            }
            for (String inherit : section.getStringList("inheritance")) {
               this.addSimpleNode(nodes, "group." + inherit.toLowerCase(Locale.ROOT), "");
            }
            // Options may also set a weight on the group object itself through the rank option.
            this.readPexOptions(section.getConfigurationSection("options"), nodes, group);
            var worldSection = section.getConfigurationSection("worlds");
            if (worldSection != null) {
               for (String world : worldSection.getKeys(false)) {
                  var perWorld = worldSection.getConfigurationSection(world);
                  if (perWorld == null) {
                     continue;
                  }
                  // Permissions under a world section are the only per-world data taken, each
                  // tagged world=<lowercased world name>.
                  String ctx = "world=" + world.toLowerCase(Locale.ROOT);
                  for (String key : perWorld.getStringList("permissions")) {
                     this.addSimpleNode(nodes, key, ctx);
                  }
               }
            }
            group.add("nodes", nodes);
            out.getAsJsonArray("groups").add(group);
         }
      }

      var userSection = yaml.getConfigurationSection("users");
      if (userSection != null) {
         for (String id : userSection.getKeys(false)) {
            var section = userSection.getConfigurationSection(id);
            if (section == null) {
               continue;
            }
            // Keys that are not UUIDs are taken as player names and get an offline-mode UUID built
            // from the key.
            UUID uuid = Uuids.parse(id).orElseGet(() -> Uuids.offlineUuid(id));
            JsonObject user = new JsonObject();
            user.addProperty("uuid", uuid.toString());
            // The key is kept as the username only when it looks like one, so a UUID key leaves
            // the username unset.
            if (Uuids.looksLikeUsername(id)) {
               user.addProperty("username", id);
            }
            JsonArray nodes = new JsonArray();
            // PEX users can hold several groups; the first one is the primary here.
            var inheritance = section.getStringList("group");
            if (!inheritance.isEmpty()) {
               user.addProperty("primaryGroup", inheritance.get(0).toLowerCase(Locale.ROOT));
               for (String group : inheritance) {
                  this.addSimpleNode(nodes, "group." + group.toLowerCase(Locale.ROOT), "");
               }
            }
            for (String key : section.getStringList("permissions")) {
               this.addSimpleNode(nodes, key, "");
            }
            this.readPexOptions(section.getConfigurationSection("options"), nodes, user);
            user.add("nodes", nodes);
            out.getAsJsonArray("users").add(user);
         }
      }
      // This note is added each time PermissionsEx data is read.
      notes.add(TransferService.Note.of("migrate.notes.pex-options"));
      return out;
   }

   /** Read the subset of PEX's options we can map: prefix, suffix, rank; others become metadata. */
   private void readPexOptions(ConfigurationSection options, JsonArray nodes, JsonObject holder) {
      if (options == null) {
         return;
      }
      String prefix = options.getString("prefix", "");
      if (!prefix.isEmpty()) {
         // PermissionsEx prefixes carry no priority here, so the fixed priority 100 is used.
         this.addSimpleNode(nodes, "prefix.100." + prefix, "");
      }
      String suffix = options.getString("suffix", "");
      if (!suffix.isEmpty()) {
         this.addSimpleNode(nodes, "suffix.100." + suffix, "");
      }
      String rank = options.getString("rank", "");
      if (!rank.isEmpty()) {
         // A lower PEX rank number becomes a higher weight.
         try {
            // Rank 100 becomes weight 9900 and rank 20000 is clamped to 0; a rank that is not an
            // integer sets no weight at all.
            holder.addProperty("weight", Math.max(0, 10000 - Integer.parseInt(rank.trim())));
         } catch (NumberFormatException ignored) {
         }
      }
      // Every other scalar option becomes a meta node, e.g. color: red gives meta.color.red;
      // nested sections and null values are skipped.
      for (String key : options.getKeys(false)) {
         if (key.equals("prefix") || key.equals("suffix") || key.equals("rank")) {
            continue;
         }
         Object value = options.get(key);
         if (value == null || value instanceof ConfigurationSection) {
            continue;
         }
         this.addSimpleNode(nodes, "meta." + key.toLowerCase(Locale.ROOT) + "." + value, "");
      }
   }

   // ---- UltraPermissions -----------------------------------------------------------

   private JsonObject fromUltraPermissions(List<TransferService.Note> notes) {
      File folder = new File(this.core.plugin().getDataFolder().getParentFile(), "UltraPermissions");
      if (!folder.isDirectory()) {
         return null;
      }
      // Three locations are tried in order, so data/groups.yml is read only when neither top-level
      // groups file exists.
      File groupsFile = this.firstExisting(folder, "groups.yml", "Groups.yml", "data/groups.yml");
      File usersFile = this.firstExisting(folder, "users.yml", "Users.yml", "data/users.yml");
      // With neither file found, the note explains why the source is unavailable and build returns
      // null.
      if (groupsFile == null && usersFile == null) {
         notes.add(TransferService.Note.of("migrate.notes.ultrapermissions-no-yaml"));
         return null;
      }

      JsonObject out = this.newRoot();
      if (groupsFile != null) {
         var yaml = YamlConfiguration.loadConfiguration(groupsFile);
         // Each top-level key is a group name whose section holds that group's settings.
         for (String name : yaml.getKeys(false)) {
            var section = yaml.getConfigurationSection(name);
            if (section == null) {
               continue;
            }
            JsonObject group = new JsonObject();
            group.addProperty("name", name.toLowerCase(Locale.ROOT));
            if (section.contains("priority")) {
               // The priority is copied into the weight unchanged.
               group.addProperty("weight", section.getInt("priority"));
            }
            JsonArray nodes = new JsonArray();
            for (String key : section.getStringList("permissions")) {
               this.addSimpleNode(nodes, key, "");
            }
            for (String inherit : section.getStringList("inheritances")) {
               this.addSimpleNode(nodes, "group." + inherit.toLowerCase(Locale.ROOT), "");
            }
            String prefix = section.getString("prefix", "");
            if (!prefix.isEmpty()) {
               this.addSimpleNode(nodes, "prefix.100." + prefix, "");
            }
            String suffix = section.getString("suffix", "");
            if (!suffix.isEmpty()) {
               this.addSimpleNode(nodes, "suffix.100." + suffix, "");
            }
            group.add("nodes", nodes);
            out.getAsJsonArray("groups").add(group);
         }
      }
      if (usersFile != null) {
         var yaml = YamlConfiguration.loadConfiguration(usersFile);
         for (String id : yaml.getKeys(false)) {
            var section = yaml.getConfigurationSection(id);
            if (section == null) {
               continue;
            }
            // A uuid field is tried before the key; if neither parses, an offline-mode UUID is
            // built from the key.
            UUID uuid = Uuids.parse(section.getString("uuid", id)).orElseGet(() -> Uuids.offlineUuid(id));
            JsonObject user = new JsonObject();
            user.addProperty("uuid", uuid.toString());
            // The name field wins; otherwise the key is kept as the username only when it looks
            // like one.
            String name = section.getString("name", Uuids.looksLikeUsername(id) ? id : null);
            if (name != null) {
               user.addProperty("username", name);
            }
            JsonArray nodes = new JsonArray();
            for (String key : section.getStringList("permissions")) {
               this.addSimpleNode(nodes, key, "");
            }
            // The first listed group is the primary group, and every listed group, the first
            // included, also becomes a group node.
            List<String> groups = section.getStringList("groups");
            if (!groups.isEmpty()) {
               user.addProperty("primaryGroup", groups.get(0).toLowerCase(Locale.ROOT));
               for (String group : groups) {
                  this.addSimpleNode(nodes, "group." + group.toLowerCase(Locale.ROOT), "");
               }
            }
            user.add("nodes", nodes);
            out.getAsJsonArray("users").add(user);
         }
      }
      return out;
   }

   /**
    * Returns the first name that exists as a file under dir, or null when none does.
    */
   private File firstExisting(File dir, String... names) {
      for (String name : names) {
         File file = new File(dir, name);
         if (file.isFile()) {
            return file;
         }
      }
      return null;
   }

   // ---- Bukkit ops -----------------------------------------------------------------

   private JsonObject fromBukkit(List<TransferService.Note> notes) {
      JsonObject out = this.newRoot();
      // The group name is used as configured, without lowercasing, both for the group and for each
      // user's group node.
      String managed = this.core.config().opManagedGroup;

      JsonObject group = new JsonObject();
      group.addProperty("name", managed);
      group.addProperty("weight", 1000);
      JsonArray groupNodes = new JsonArray();
      // The managed group gets a fixed weight of 1000 and one wildcard node, whether or not any
      // operators are found.
      this.addSimpleNode(groupNodes, "*", "");
      group.add("nodes", groupNodes);
      out.getAsJsonArray("groups").add(group);

      // ops.json lives in the world container; when it is missing, the note names the group and
      // the tree holds only that group.
      File opsFile = new File(this.core.plugin().getServer().getWorldContainer(), "ops.json");
      if (!opsFile.isFile()) {
         notes.add(TransferService.Note.of("migrate.notes.bukkit-no-ops", "group", Text.literal(managed)));
         return out;
      }
      try (Reader reader = Files.newBufferedReader(opsFile.toPath(), StandardCharsets.UTF_8)) {
         var array = JsonParser.parseReader(reader);
         // A file that parses but is not an array returns the group alone, with no note.
         if (!array.isJsonArray()) {
            return out;
         }
         for (var element : array.getAsJsonArray()) {
            // An entry that is not an object, or has no uuid, throws here; the catch below then
            // ends the loop, users already added stay, and the bukkit-ops note is not added.
            JsonObject op = element.getAsJsonObject();
            Optional<UUID> uuid = Uuids.parse(op.get("uuid").getAsString());
            if (uuid.isEmpty()) {
               continue;
            }
            JsonObject user = new JsonObject();
            user.addProperty("uuid", uuid.get().toString());
            if (op.has("name")) {
               user.addProperty("username", op.get("name").getAsString());
            }
            user.addProperty("primaryGroup", managed);
            JsonArray nodes = new JsonArray();
            this.addSimpleNode(nodes, "group." + managed, "");
            user.add("nodes", nodes);
            out.getAsJsonArray("users").add(user);
         }
         notes.add(TransferService.Note.of("migrate.notes.bukkit-ops", "group", Text.literal(managed)));
      } catch (Exception exception) {
         this.core.logger().log(Level.WARNING, "Could not read ops.json", exception);
      }
      return out;
   }

   // ---- shared ---------------------------------------------------------------------

   private JsonObject newRoot() {
      JsonObject out = new JsonObject();
      // Every reader starts from this shell, so all three arrays always exist even when a source
      // fills none of them.
      out.addProperty("format", TransferService.FORMAT_VERSION);
      out.addProperty("exported", System.currentTimeMillis());
      out.addProperty("server", this.core.config().serverId);
      out.add("groups", new JsonArray());
      out.add("tracks", new JsonArray());
      out.add("users", new JsonArray());
      return out;
   }

   private void addSimpleNode(JsonArray target, String key, String contexts) {
      // Null and blank keys are dropped without a note.
      if (key == null || key.isBlank()) {
         return;
      }
      String node = key.trim();
      boolean value = true;
      // A leading minus negates, so "  -fly.use " becomes key fly.use with value false; a key that
      // is only "-" becomes empty and is dropped.
      if (node.startsWith("-")) {
         node = node.substring(1);
         value = false;
      }
      if (node.isEmpty()) {
         return;
      }
      JsonObject entry = new JsonObject();
      entry.addProperty("key", node);
      entry.addProperty("value", value);
      // An empty context string means the node applies everywhere, so no contexts field is
      // written.
      if (contexts != null && !contexts.isEmpty()) {
         entry.addProperty("contexts", contexts);
      }
      target.add(entry);
   }

   private JsonObject readJson(File file) {
      try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
         var element = JsonParser.parseReader(reader);
         // A document that is valid JSON but not an object yields null, which the LuckPerms JSON
         // reader skips.
         return element.isJsonObject() ? element.getAsJsonObject() : null;
      } catch (IOException exception) {
         // A parse error passes through as it is, so readLuckPermsFiles notes the file.
         throw new UncheckedIOException(exception);
      }
   }

   private static String stripExtension(String name) {
      // Only the last extension is removed, so a.b.yml becomes a.b and a name without a dot stays
      // unchanged.
      int dot = name.lastIndexOf('.');
      return dot < 0 ? name : name.substring(0, dot);
   }

   private static int count(JsonObject root, String key) {
      JsonArray array = root.getAsJsonArray(key);
      // A missing array counts as 0 rather than failing the preview.
      return array == null ? 0 : array.size();
   }

   private static int countNodes(JsonObject root) {
      int total = 0;
      // Tracks are left out because their entries hold group names and no nodes array.
      for (String key : List.of("groups", "users")) {
         JsonArray array = root.getAsJsonArray(key);
         if (array == null) {
            continue;
         }
         for (var element : array) {
            JsonArray nodes = element.getAsJsonObject().getAsJsonArray("nodes");
            if (nodes != null) {
               total += nodes.size();
            }
         }
      }
      return total;
   }
}
