/*
 * Loads NPC definitions from JSON files in an "npcs" folder under the mod config directory and
 * keeps them in memory by id, in file-name order. initialize sets the folder and calls reload,
 * which clears the map and re-parses every file; each file is checked for id, name, entity and a
 * non-empty list of typed abilities. A dashboard draft is validated as a whole, then the current
 * files are copied to a timestamped backup folder, deleted, and replaced with one file per drafted
 * NPC, each written through a temp file. Command abilities are never taken from a draft; they are
 * carried over from the loaded definition with the same id. resolveShopTemplates hands inline shop
 * items to ShopService once a server is available.
 */
package com.elrezo.economy.npc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elrezo.economy.compat.RegistryCompat;
import com.elrezo.economy.shop.ShopEntry;
import com.elrezo.economy.shop.ShopService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.class_2960;
import net.minecraft.server.MinecraftServer;

public class NpcService {

    /**
     * Pretty printing keeps the files written by writeDashboardDraft readable for hand editing; a
     * trailing newline is added when writing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Backup folders have one-second resolution, so two writes in the same second share a folder
     * and the later copies overwrite the earlier ones through REPLACE_EXISTING.
     */
    private static final DateTimeFormatter BACKUP_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * Used when "entity" is absent or JSON null; the default still goes through validateEntityId
     * like any supplied value.
     */
    private static final String DEFAULT_ENTITY = "minecraft:villager";

    /**
     * Insertion order follows the sorted file names from reload, so getDefinitions returns NPCs in
     * that order and the first file wins on a duplicate id.
     */
    private final Map<String, NpcDefinition> definitions = new LinkedHashMap<>();
    /**
     * Null until initialize runs; reload then returns with an empty map and writeDashboardDraft
     * throws.
     */
    private Path npcsDir;

    /**
     * An IOException from reload is only logged, leaving the map empty because reload clears it
     * before touching the disk and catches per-file errors inside its loop.
     */
    public void initialize(Path modConfigDir) {
        this.npcsDir = modConfigDir.resolve("npcs");
        try {
            reload();
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to initialize NPC service: " + e.getMessage());
        }
    }

    public void reload() throws IOException {
        // Clearing first means NPCs whose files were removed drop out, and a folder that cannot be
        // listed leaves no definitions rather than stale ones.
        definitions.clear();
        if (npcsDir == null) return;
        Files.createDirectories(npcsDir);

        List<Path> jsonFiles = new ArrayList<>();
        // Files are collected and sorted by name before parsing, so if a.json and b.json both
        // declare id "guard", a.json is kept and b.json is skipped with a message.
        try (Stream<Path> stream = Files.list(npcsDir)) {
            stream.filter(p -> p.toString().endsWith(".json"))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .forEach(jsonFiles::add);
        }

        for (Path file : jsonFiles) {
            // Any exception from one file is logged and that file skipped, so a single broken file
            // does not stop the others from loading.
            try {
                NpcDefinition def = loadDefinition(file);
                if (definitions.containsKey(def.getId())) {
                    System.err.println("[MiguelEconomy] NPC file '" + file.getFileName()
                            + "' has duplicate id '" + def.getId() + "', skipping.");
                    continue;
                }
                definitions.put(def.getId(), def);
                System.out.println("[MiguelEconomy] Loaded NPC definition '" + def.getId() + "'.");
            } catch (Exception e) {
                System.err.println("[MiguelEconomy] Failed to load NPC file '" + file.getFileName()
                        + "': " + e.getMessage());
            }
        }
    }

    /**
     * Runs the same validation as writeDashboardDraft without touching the disk; since it reads
     * the loaded definitions to carry commands over, the outcome depends on the last reload.
     */
    public synchronized void checkDashboardDraft(JsonObject root) throws IOException {
        validateDashboardDraft(root);
    }

    public synchronized void writeDashboardDraft(JsonObject root) throws IOException {
        if (npcsDir == null) throw new IOException("NPC service is not initialized");
        // Validation runs before backup and deletion, so an invalid draft throws with every file
        // on disk still in place.
        List<NpcDefinition> drafted = validateDashboardDraft(root);
        Files.createDirectories(npcsDir);
        backupCurrentNpcFiles();
        // Deleting every top-level .json file makes NPCs that are missing from the draft
        // disappear; the backups folder is untouched because Files.list does not descend and the
        // filter keeps only regular files.
        for (Path file : listNpcJsonFiles()) Files.deleteIfExists(file);
        for (NpcDefinition def : drafted) {
            // Ids were checked unique during validation, so no two drafted NPCs map to the same
            // file.
            Path target = npcsDir.resolve(def.getId() + ".json");
            // Writing to a sibling .tmp file and then moving it over the target means the .json
            // name only ever holds complete content; .tmp files are not matched by the .json
            // filters.
            Path temp = target.resolveSibling(target.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(def.toJson()) + "\n", StandardCharsets.UTF_8);
            moveReplace(temp, target);
        }
    }

    private List<NpcDefinition> validateDashboardDraft(JsonObject root) throws IOException {
        // A null root, a missing "npcs" key and a non-array "npcs" value all produce the same
        // error.
        JsonArray array = root != null && root.has("npcs") && root.get("npcs").isJsonArray()
                ? root.getAsJsonArray("npcs") : null;
        if (array == null) throw new IOException("NPC draft must include an npcs array");
        Set<String> ids = new HashSet<>();
        List<NpcDefinition> result = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            JsonElement element = array.get(i);
            if (!element.isJsonObject()) throw new IOException("npcs[" + i + "] must be an object");
            // No source file exists for a draft, so null is passed through to parseItemEntry in
            // place of a path.
            NpcDefinition def = parseDefinition(element.getAsJsonObject(), null);
            // HashSet.add returns false on a repeat; unlike reload, which skips duplicates, a
            // draft with one duplicate id is rejected whole.
            if (!ids.add(def.getId())) {
                throw new IOException("Duplicate NPC id '" + def.getId() + "'");
            }
            result.add(preserveLocalCommands(def));
        }
        // Without this check an empty draft would pass validation, and writeDashboardDraft would
        // then delete every NPC file and write none.
        if (result.isEmpty()) throw new IOException("NPC draft must include at least one NPC");
        return result;
    }

    /**
     * Drops any "commands" ability the drafted definition carries and instead keeps
     * the command lists already loaded on this server for the same NPC id.
     */
    private NpcDefinition preserveLocalCommands(NpcDefinition def) throws IOException {
        List<NpcAbility> kept = new ArrayList<>();
        boolean removedDraftCommands = false;
        for (NpcAbility ability : def.getAbilities()) {
            if (ability instanceof NpcAbility.CommandsAbility) {
                removedDraftCommands = true;
            } else {
                kept.add(ability);
            }
        }

        // The lookup uses the in-memory definitions from the last reload, not the disk. For
        // example, a draft "guard" with a shop and a commands ability, where the loaded guard has
        // one command list, becomes the shop plus that loaded list, and a warning is logged.
        NpcDefinition local = definitions.get(def.getId());
        List<NpcAbility.CommandsAbility> commands = local == null
                ? List.of()
                : local.getCommandsAbilities();
        kept.addAll(commands);

        // The warning fires only when the draft carried commands; a draft that simply omits them
        // keeps the loaded lists silently.
        if (removedDraftCommands) {
            System.err.println("[MiguelEconomy] Ignored dashboard-supplied 'commands' ability on NPC '"
                    + def.getId() + "'; " + (commands.isEmpty()
                    ? "this NPC now has no commands."
                    : "kept the " + commands.size() + " command list(s) already on this server.")
                    + " NPC commands run as the server console and can only be edited directly in config/"
                    + "migueleconomymax/npcs/" + def.getId() + ".json.");
        }

        // parseDefinition already rejects zero abilities, so the list can only be empty here after
        // dropping commands, e.g. a new id whose draft has only a commands ability.
        if (kept.isEmpty()) {
            throw new IOException("NPC '" + def.getId()
                    + "' would have no abilities left. A 'commands'-only NPC cannot be created from "
                    + "the dashboard - add it in config/migueleconomymax/npcs/ on the server instead.");
        }
        // Abilities come out as the draft's non-command abilities in draft order, followed by the
        // loaded command lists.
        return new NpcDefinition(def.getId(), def.getName(), def.getEntityId(), def.isNameVisible(), kept);
    }

    private void backupCurrentNpcFiles() throws IOException {
        List<Path> files = listNpcJsonFiles();
        // With no existing files, no backup folder is created.
        if (files.isEmpty()) return;
        Path backupDir = npcsDir.resolve("backups").resolve(LocalDateTime.now().format(BACKUP_TIMESTAMP));
        Files.createDirectories(backupDir);
        for (Path file : files) {
            Files.copy(file, backupDir.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private List<Path> listNpcJsonFiles() throws IOException {
        // A missing folder yields an empty list instead of letting Files.list throw.
        if (!Files.exists(npcsDir)) return List.of();
        List<Path> files = new ArrayList<>();
        try (Stream<Path> stream = Files.list(npcsDir)) {
            stream.filter(path -> Files.isRegularFile(path) && path.toString().endsWith(".json"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .forEach(files::add);
        }
        return files;
    }

    private static void moveReplace(Path temp, Path target) throws IOException {
        // ATOMIC_MOVE replaces the target in one step; file systems that refuse it fall back to a
        // plain replacing move.
        try {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static NpcDefinition loadDefinition(Path file) throws IOException {
        String json = Files.readString(file);
        JsonObject obj;
        try {
            // Malformed JSON and a valid root that is not an object both throw inside this block
            // and are rewrapped as IOException, which reload logs per file.
            obj = JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            throw new IOException("Invalid JSON: " + e.getMessage());
        }
        return parseDefinition(obj, file);
    }

    private static NpcDefinition parseDefinition(JsonObject obj, Path file) throws IOException {
        String id = getRequiredString(obj, "id");
        // Ids must be 1 to 64 characters from lowercase letters, digits, underscore, dot and dash:
        // "shop-1.v2" passes, "Guard" fails on the capital.
        if (!id.matches("[a-z0-9_.-]{1,64}")) {
            throw new IOException("'id' must use lowercase letters, numbers, underscore, dot, or dash");
        }
        String name = getRequiredString(obj, "name");
        String entity = getOptionalString(obj, "entity", DEFAULT_ENTITY);
        boolean nameVisible = getOptionalBoolean(obj, "nameVisible", true);
        // The entity is checked after the fields are read, so an unknown entity fails the whole
        // definition.
        validateEntityId(entity, "entity");

        if (!obj.has("abilities") || !obj.get("abilities").isJsonArray()) {
            throw new IOException("'abilities' must be an array");
        }
        JsonArray abilitiesArr = obj.getAsJsonArray("abilities");
        if (abilitiesArr.size() == 0) {
            throw new IOException("NPC '" + id + "' must define at least one ability");
        }

        List<NpcAbility> abilities = new ArrayList<>();
        for (int i = 0; i < abilitiesArr.size(); i++) {
            JsonElement el = abilitiesArr.get(i);
            if (!el.isJsonObject()) throw new IOException("abilities[" + i + "] must be a JSON object");
            abilities.add(parseAbility(el.getAsJsonObject(), i, file));
        }

        return new NpcDefinition(id, name, entity, nameVisible, abilities);
    }

    private static NpcAbility parseAbility(JsonObject obj, int index, Path file) throws IOException {
        String ctx = "abilities[" + index + "]";
        String type = getRequiredString(obj, "type");
        // Type matching is exact and case-sensitive, so "Shop" is unknown; banker, market and
        // orders read no further fields.
        return switch (type) {
            case "shop" -> parseShopAbility(obj, index, file, ctx);
            case "dialogue" -> parseDialogueAbility(obj, ctx);
            case "commands" -> parseCommandsAbility(obj, ctx);
            case "banker" -> new NpcAbility.BankerAbility();
            case "market" -> new NpcAbility.MarketAbility();
            case "orders" -> new NpcAbility.OrdersAbility();
            default -> throw new IOException(ctx + " has unknown type '" + type + "'");
        };
    }

    private static NpcAbility.ShopAbility parseShopAbility(
            JsonObject obj, int abilityIndex, Path file, String ctx) throws IOException {
        // JSON null counts as absent; supplying both keys or neither is an error, so each shop is
        // either category-based or inline.
        boolean hasCategory = obj.has("category") && !obj.get("category").isJsonNull();
        boolean hasItems = obj.has("items") && !obj.get("items").isJsonNull();
        if (hasCategory == hasItems) {
            throw new IOException(ctx + " must define exactly one of 'category' or 'items'");
        }

        if (hasCategory) {
            String category = getRequiredString(obj, "category");
            // A category shop has no shop name and an empty item list.
            return new NpcAbility.ShopAbility(category, null, List.of());
        }

        // The name applies only to inline shops and defaults to "Shop".
        String shopName = getOptionalString(obj, "shopName", "Shop");
        if (!obj.get("items").isJsonArray()) throw new IOException(ctx + " field 'items' must be an array");
        JsonArray itemsArr = obj.getAsJsonArray("items");
        if (itemsArr.size() == 0) throw new IOException(ctx + " must include at least one item");

        List<ShopEntry> items = new ArrayList<>();
        for (int i = 0; i < itemsArr.size(); i++) {
            JsonElement el = itemsArr.get(i);
            if (!el.isJsonObject()) throw new IOException(ctx + " items[" + i + "] must be a JSON object");
            items.add(ShopService.parseItemEntry(el.getAsJsonObject(), i, file));
        }
        return new NpcAbility.ShopAbility(null, shopName, items);
    }

    private static NpcAbility.DialogueAbility parseDialogueAbility(JsonObject obj, String ctx) throws IOException {
        if (!obj.has("lines") || !obj.get("lines").isJsonArray())
            throw new IOException(ctx + " field 'lines' must be an array");
        JsonArray linesArr = obj.getAsJsonArray("lines");
        if (linesArr.size() == 0) throw new IOException(ctx + " must include at least one line");

        List<String> lines = new ArrayList<>();
        for (int i = 0; i < linesArr.size(); i++) {
            JsonElement el = linesArr.get(i);
            if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
                throw new IOException(ctx + " lines[" + i + "] must be a string");
            }
            // Only the type is checked, so empty strings are accepted as lines.
            lines.add(el.getAsString());
        }

        // Absent or null gives 0; a fractional number is cut to its integer part by getAsInt
        // before the sign check.
        int delayTicks = getOptionalInt(obj, "delayTicks", 0);
        if (delayTicks < 0) throw new IOException(ctx + " field 'delayTicks' cannot be negative");
        return new NpcAbility.DialogueAbility(lines, delayTicks);
    }

    private static NpcAbility.CommandsAbility parseCommandsAbility(JsonObject obj, String ctx) throws IOException {
        if (!obj.has("commands") || !obj.get("commands").isJsonArray())
            throw new IOException(ctx + " field 'commands' must be an array");
        JsonArray commandsArr = obj.getAsJsonArray("commands");
        if (commandsArr.size() == 0) throw new IOException(ctx + " must include at least one command");

        List<String> commands = new ArrayList<>();
        for (int i = 0; i < commandsArr.size(); i++) {
            JsonElement el = commandsArr.get(i);
            if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
                throw new IOException(ctx + " commands[" + i + "] must be a string");
            }
            commands.add(el.getAsString());
        }
        return new NpcAbility.CommandsAbility(commands);
    }

    /**
     * An exception from parsing becomes "Invalid entity id", while the "Unknown entity"
     * IOException is rethrown as is, so malformed and unregistered ids get distinct messages.
     */
    private static void validateEntityId(String value, String field) throws IOException {
        try {
            class_2960 id = RegistryCompat.parse(value);
            if (!RegistryCompat.hasEntityType(id)) {
                throw new IOException("Unknown entity '" + value + "' in field '" + field + "'");
            }
        } catch (Exception e) {
            if (e instanceof IOException io) throw io;
            throw new IOException("Invalid entity id '" + value + "' in field '" + field + "'");
        }
    }

    private static String getRequiredString(JsonObject obj, String key) throws IOException {
        // A JSON null is reported as missing; a number or boolean is present but fails the string
        // check below.
        if (!obj.has(key) || obj.get(key).isJsonNull()) throw new IOException("Missing '" + key + "' field");
        JsonElement el = obj.get(key);
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
            throw new IOException("'" + key + "' must be a string");
        }
        return el.getAsString();
    }

    private static String getOptionalString(JsonObject obj, String key, String defaultValue) throws IOException {
        // Absent or null falls back to the default, but a present value of the wrong type throws
        // rather than falling back.
        if (!obj.has(key) || obj.get(key).isJsonNull()) return defaultValue;
        JsonElement el = obj.get(key);
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
            throw new IOException("'" + key + "' must be a string");
        }
        return el.getAsString();
    }

    private static boolean getOptionalBoolean(JsonObject obj, String key, boolean defaultValue) throws IOException {
        if (!obj.has(key) || obj.get(key).isJsonNull()) return defaultValue;
        JsonElement el = obj.get(key);
        // A quoted "true" is rejected because only a real JSON boolean passes.
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isBoolean()) {
            throw new IOException("'" + key + "' must be a boolean");
        }
        return el.getAsBoolean();
    }

    private static int getOptionalInt(JsonObject obj, String key, int defaultValue) throws IOException {
        if (!obj.has(key) || obj.get(key).isJsonNull()) return defaultValue;
        JsonElement el = obj.get(key);
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isNumber()) {
            throw new IOException("'" + key + "' must be a number");
        }
        return el.getAsInt();
    }

    /**
     * Only inline shops carry their own items; category shops are skipped. It reads the loaded
     * map, so it must run after reload.
     */
    public void resolveShopTemplates(MinecraftServer server) {
        for (NpcDefinition def : definitions.values()) {
            for (NpcAbility ability : def.getAbilities()) {
                if (ability instanceof NpcAbility.ShopAbility shop && shop.isInline()) {
                    ShopService.resolveEntryTemplates(shop.items(), "NPC '" + def.getId() + "' inline shop", server);
                }
            }
        }
    }

    public List<NpcDefinition> getDefinitions() {
        // List.copyOf gives an unmodifiable snapshot in load order that later reloads do not
        // change.
        return List.copyOf(definitions.values());
    }

    public NpcDefinition getDefinition(String id) {
        // Returns null for an id that is not loaded.
        return definitions.get(id);
    }

    public boolean hasDefinitions() {
        return !definitions.isEmpty();
    }
}
