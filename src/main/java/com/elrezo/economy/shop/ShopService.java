/*
 * Loads shop categories from the JSON files in a shops folder into an ordered in-memory map, and
 * writes replacement files from a dashboard draft. reload() lists the folder and parses each file
 * through loadCategory and parseItemEntry, keeping the first category for each id.
 * resolveTemplates later turns any per-entry component data into item stacks once a server is
 * available. writeDashboardDraft validates the whole draft first, then backs up the current files,
 * deletes them and writes one file per category; the in-memory map is left unchanged until the
 * next reload. initialize must run first: until it sets the shops folder, reload returns with an
 * empty map and writeDashboardDraft throws.
 */
package com.elrezo.economy.shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.elrezo.economy.compat.ItemDataCompat;
import com.elrezo.economy.compat.RegistryCompat;

import java.io.IOException;
import java.math.BigDecimal;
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

import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.server.MinecraftServer;

public class ShopService {

    /**
     * Pretty printing makes each file written by writeDashboardDraft indented, with one property
     * per line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Backup folders are named by local time to the second. Two writes within the same second
     * share one folder, and REPLACE_EXISTING lets the later copies overwrite the earlier ones.
     */
    private static final DateTimeFormatter BACKUP_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * Upper bound on the compact JSON text of an entry's components object. Both the loader and
     * the dashboard validator check it after serialization, so an object whose toString is 4097
     * characters is rejected.
     */
    private static final int MAX_ITEM_DATA_LENGTH = 4096;

    /**
     * Written as blocks.json only when reload finds no .json file. A fresh folder therefore yields
     * a loadable category with two entries, both of which can be bought and sold.
     */
    private static final String DEFAULT_BLOCKS_JSON = """
            {
              "id": "blocks",
              "name": "Blocks",
              "icon": "minecraft:stone",
              "items": [
                {
                  "item": "minecraft:stone",
                  "displayName": "Stone",
                  "buyPrice": 2,
                  "sellPrice": 1,
                  "quantity": 64,
                  "canBuy": true,
                  "canSell": true
                },
                {
                  "item": "minecraft:oak_log",
                  "displayName": "Oak Log",
                  "buyPrice": 8,
                  "sellPrice": 2,
                  "quantity": 16,
                  "canBuy": true,
                  "canSell": true
                }
              ]
            }
            """;

    /**
     * Keyed by category id. Insertion order follows the sorted file names, and getCategories
     * returns the categories in that order.
     */
    private final Map<String, ShopCategory> categories = new LinkedHashMap<>();
    /**
     * Stays null until initialize runs.
     */
    private Path shopsDir;

    public void initialize(Path modConfigDir) {
        // All shop files live in a shops subfolder of the given config folder.
        this.shopsDir = modConfigDir.resolve("shops");
        try {
            // Only the folder creation, listing and default-file write can throw out of reload;
            // these all happen before any category is put. A failure here is logged and startup
            // continues with an empty shop.
            reload();
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to initialize shop service: " + e.getMessage());
        }
    }

    public void reload() throws IOException {
        // Clearing first makes a reload replace the catalog instead of merging into it. With a
        // null folder the map stays empty.
        categories.clear();
        if (shopsDir == null) return;

        // Creates the folder when it is missing, so the listing below does not fail on a first
        // run.
        Files.createDirectories(shopsDir);

        // Collect all .json files, sorted by name for deterministic ordering
        List<Path> jsonFiles = new ArrayList<>();
        try (Stream<Path> stream = Files.list(shopsDir)) {
            // Only the name suffix is checked here. Sorting by file name makes the winner of a
            // duplicate id predictable.
            stream.filter(p -> p.toString().endsWith(".json"))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .forEach(jsonFiles::add);
        }

        // Auto-create default blocks.json if folder is empty
        if (jsonFiles.isEmpty()) {
            // Only written when the folder has no .json files, so an existing blocks.json is never
            // overwritten here.
            Path defaultFile = shopsDir.resolve("blocks.json");
            Files.writeString(defaultFile, DEFAULT_BLOCKS_JSON);
            jsonFiles.add(defaultFile);
        }

        for (Path file : jsonFiles) {
            try {
                ShopCategory category = loadCategory(file);
                if (category != null) {
                    // The file that sorts first keeps a shared id. If a.json and b.json both
                    // declare id 'ores', b.json is skipped with a warning.
                    if (categories.containsKey(category.getId())) {
                        System.err.println("[MiguelEconomy] Shop file '" + file.getFileName()
                                + "' has duplicate id '" + category.getId() + "', skipping.");
                        continue;
                    }
                    categories.put(category.getId(), category);
                    System.out.println("[MiguelEconomy] Loaded shop category '" + category.getId()
                            + "' with " + category.getItems().size() + " items.");
                }
            } catch (Exception e) {
                // Any failure in one file, unchecked exceptions included, is logged and the loop
                // moves on. A broken file therefore drops only its own category.
                System.err.println("[MiguelEconomy] Failed to load shop file '"
                        + file.getFileName() + "': " + e.getMessage());
            }
        }
    }

    /**
     * Runs the same validation as writeDashboardDraft without touching disk. The IOException
     * message names the first field that failed.
     */
    public static void checkDashboardDraft(JsonObject draft) throws IOException {
        validateDashboardDraft(draft);
    }

    /**
     * Validation finishes before anything on disk changes, so a rejected draft leaves the current
     * files and backups alone. After it passes, the old .json files are copied to a backup folder
     * and deleted, and one <id>.json is written per category. Files for categories missing from
     * the draft are gone from the folder but remain in the backup.
     */
    public synchronized void writeDashboardDraft(JsonObject draft) throws IOException {
        if (shopsDir == null) {
            throw new IOException("Shop service is not initialized");
        }

        List<JsonObject> validatedCategories = validateDashboardDraft(draft);
        Files.createDirectories(shopsDir);
        // The backup must come before the delete loop; otherwise no copy of the previous files
        // would be left.
        backupCurrentShopFiles();

        // Every existing .json is deleted, not only the names the draft reuses, so categories the
        // draft dropped are removed.
        for (Path file : listShopJsonFiles()) {
            Files.deleteIfExists(file);
        }

        for (JsonObject category : validatedCategories) {
            String categoryId = category.get("id").getAsString();
            // Ids have passed validateCategoryId, so the file name contains only lowercase
            // letters, digits, underscore, dot and dash.
            Path target = shopsDir.resolve(categoryId + ".json");
            // The .json.tmp name does not end in .json, so neither listing method picks up a
            // half-written file.
            Path temp = target.resolveSibling(target.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(category) + "\n", StandardCharsets.UTF_8);
            moveReplace(temp, target);
        }
    }

    /**
     * Builds a fresh JsonObject for each category holding only the recognised fields, trimmed and
     * range-checked, so unknown keys in the draft are dropped from what gets written. It stops at
     * the first problem with an IOException whose message carries the index or id.
     */
    private static List<JsonObject> validateDashboardDraft(JsonObject draft) throws IOException {
        if (draft == null || !draft.has("categories") || !draft.get("categories").isJsonArray()) {
            throw new IOException("Shop draft must include a categories array");
        }

        JsonArray categoryArray = draft.getAsJsonArray("categories");
        // An empty array is rejected, so a draft cannot ask for a shop with no categories.
        if (categoryArray.size() == 0) {
            throw new IOException("Shop draft must include at least one category");
        }

        Set<String> categoryIds = new HashSet<>();
        List<JsonObject> validatedCategories = new ArrayList<>();

        for (int categoryIndex = 0; categoryIndex < categoryArray.size(); categoryIndex++) {
            JsonElement categoryElement = categoryArray.get(categoryIndex);
            if (!categoryElement.isJsonObject()) {
                throw new IOException("categories[" + categoryIndex + "] must be an object");
            }

            JsonObject category = categoryElement.getAsJsonObject();
            String id = requireDashboardString(category, "id", 1, 64, "categories[" + categoryIndex + "]");
            // The id becomes a file name, hence the restricted character set. For example, 'Ores'
            // fails on the capital letter while 'ores_1' passes.
            validateCategoryId(id, categoryIndex);
            // Set.add returns false for a repeat, so a second category with the same id rejects
            // the whole draft. Unlike reload, nothing is skipped.
            if (!categoryIds.add(id)) {
                throw new IOException("Duplicate category id '" + id + "'");
            }

            String name = requireDashboardString(category, "name", 1, 80, "category '" + id + "'");
            String icon = requireDashboardString(category, "icon", 1, 120, "category '" + id + "'");
            // The icon must name a registered item other than minecraft:air. A null is passed as
            // the file argument because a draft has no file.
            validateItemId(icon, "category '" + id + "' icon", null);
            JsonArray itemArray = requireDashboardArray(category, "items", "category '" + id + "'");
            if (itemArray.size() == 0) {
                throw new IOException("Category '" + id + "' must include at least one item");
            }

            JsonObject validatedCategory = new JsonObject();
            validatedCategory.addProperty("id", id);
            validatedCategory.addProperty("name", name);
            validatedCategory.addProperty("icon", icon);
            // Category-level overrides are copied only when present, within the ranges set in
            // copyDashboardDynamicPricingOverrides.
            copyDashboardDynamicPricingOverrides(category, validatedCategory, "category '" + id + "'");

            JsonArray validatedItems = new JsonArray();
            for (int itemIndex = 0; itemIndex < itemArray.size(); itemIndex++) {
                JsonElement itemElement = itemArray.get(itemIndex);
                if (!itemElement.isJsonObject()) {
                    throw new IOException("Category '" + id + "' item[" + itemIndex + "] must be an object");
                }
                validatedItems.add(validateDashboardItem(id, itemElement.getAsJsonObject(), itemIndex));
            }

            validatedCategory.add("items", validatedItems);
            validatedCategories.add(validatedCategory);
        }

        return validatedCategories;
    }

    /**
     * Checks one entry and rebuilds it with a fixed key order. Prices are whole numbers from 0 to
     * Long.MAX_VALUE and quantity runs from 1 to 64,000,000. An entry that disables both buying
     * and selling is rejected.
     */
    private static JsonObject validateDashboardItem(String categoryId, JsonObject item, int index) throws IOException {
        String context = "category '" + categoryId + "' item[" + index + "]";
        String itemId = requireDashboardString(item, "item", 1, 120, context);
        validateItemId(itemId, context + " item", null);
        String displayName = requireDashboardString(item, "displayName", 1, 120, context);
        long buyPrice = requireDashboardLong(item, "buyPrice", 0, Long.MAX_VALUE, context);
        long sellPrice = requireDashboardLong(item, "sellPrice", 0, Long.MAX_VALUE, context);
        int quantity = requireDashboardInt(item, "quantity", 1, 64_000_000, context);
        boolean canBuy = requireDashboardBoolean(item, "canBuy", context);
        boolean canSell = requireDashboardBoolean(item, "canSell", context);
        if (!canBuy && !canSell) {
            throw new IOException(context + " must allow buying, selling, or both");
        }

        // dynamic and pressureChange are always written, as false and 0.0 when absent, so saved
        // files carry them explicitly.
        boolean dynamic = optionalDashboardBoolean(item, "dynamic", false, context);
        // The allowed range is 0 to 100. A missing value gives 0.0 because optionalDashboardDouble
        // returns its minimum as the default.
        double pressureChange = optionalDashboardDouble(item, "pressureChange", 0.0, 100.0, context);
        JsonObject validated = new JsonObject();
        validated.addProperty("item", itemId);
        validated.addProperty("displayName", displayName);
        validated.addProperty("buyPrice", buyPrice);
        validated.addProperty("sellPrice", sellPrice);
        validated.addProperty("quantity", quantity);
        validated.addProperty("canBuy", canBuy);
        validated.addProperty("canSell", canSell);
        validated.addProperty("dynamic", dynamic);
        validated.addProperty("pressureChange", pressureChange);

        if (item.has("components") && !item.get("components").isJsonNull()) {
            JsonElement itemData = item.get("components");
            if (!itemData.isJsonObject()) {
                throw new IOException(context + " 'components' must be an object");
            }
            // Length is measured on the compact serialization, the same form getOptionalItemData
            // measures on load.
            if (itemData.toString().length() > MAX_ITEM_DATA_LENGTH) {
                throw new IOException(context + " 'components' is too large, max "
                        + MAX_ITEM_DATA_LENGTH + " characters");
            }
            // An empty object is left out of the output. This matches getOptionalItemData, which
            // treats {} as no item data.
            if (!itemData.getAsJsonObject().isEmpty()) {
                validated.add("components", itemData);
            }
        }

        copyDashboardDynamicPricingOverrides(item, validated, context);
        return validated;
    }

    /**
     * Copies each shop .json into backups/<timestamp>; no folder is created when there are no shop
     * files. The backups folder is not a regular file and the listing is not recursive, so earlier
     * backups are neither copied nor deleted.
     */
    private void backupCurrentShopFiles() throws IOException {
        List<Path> files = listShopJsonFiles();
        if (files.isEmpty()) return;

        Path backupDir = shopsDir
                .resolve("backups")
                .resolve(LocalDateTime.now().format(BACKUP_TIMESTAMP));
        Files.createDirectories(backupDir);
        for (Path file : files) {
            Files.copy(file, backupDir.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private List<Path> listShopJsonFiles() throws IOException {
        // A missing folder yields an empty list instead of an exception from Files.list.
        if (!Files.exists(shopsDir)) return List.of();
        List<Path> files = new ArrayList<>();
        try (Stream<Path> stream = Files.list(shopsDir)) {
            // Unlike the listing in reload, this also filters out directories whose names end in
            // .json.
            stream.filter(path -> Files.isRegularFile(path) && path.toString().endsWith(".json"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .forEach(files::add);
        }
        return files;
    }

    /**
     * Tries an atomic replace first, so the target holds either the old or the new content. Where
     * the file system cannot do that, it falls back to a plain replacing move.
     */
    private static void moveReplace(Path temp, Path target) throws IOException {
        try {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Reads one file into a ShopCategory: the required id, name and icon, seven optional dynamic
     * pricing overrides, and the items array. It throws IOException on the first invalid field. A
     * repeated item id is the only problem that is just logged.
     */
    private static ShopCategory loadCategory(Path file) throws IOException {
        String content = Files.readString(file);
        JsonObject root;
        try {
            // Any parse failure, including valid JSON whose root is not an object, is rethrown as
            // an IOException starting with 'Invalid JSON'.
            root = JsonParser.parseString(content).getAsJsonObject();
        } catch (Exception e) {
            throw new IOException("Invalid JSON: " + e.getMessage());
        }

        // Required fields
        String id = getRequiredString(root, "id", file);
        String name = getRequiredString(root, "name", file);
        String iconId = getRequiredString(root, "icon", file);
        // Absent overrides stay null, so ShopCategory can tell a missing value from an explicit 0.
        Integer categorySaveEverySuccessfulTransactionsOverride =
                getOptionalNonNegativeInt(root, "dynamic_pricing_save_every_successful_transactions", file);
        Long categoryDecayHalfLifeMinutesOverride =
                getOptionalNonNegativeLong(root, "dynamic_pricing_decay_half_life_minutes", file);
        Double categoryMinMultiplierOverride =
                getOptionalNonNegativeDouble(root, "dynamic_pricing_min_multiplier", file);
        Double categoryMaxMultiplierOverride =
                getOptionalNonNegativeDouble(root, "dynamic_pricing_max_multiplier", file);
        Double categoryDefaultPressureChangeOverride =
                getOptionalNonNegativeDouble(root, "dynamic_pricing_default_pressure_change", file);
        Integer categoryHistoryMaxSamplesOverride =
                getOptionalNonNegativeInt(root, "dynamic_pricing_history_max_samples", file);
        Long categoryHistoryMinSampleIntervalMinutesOverride =
                getOptionalNonNegativeLong(root, "dynamic_pricing_history_min_sample_interval_minutes", file);

        // Validate icon item
        validateItemId(iconId, "icon", file);
        class_1792 icon = RegistryCompat.itemById(RegistryCompat.parse(iconId));
        if (!RegistryCompat.hasItem(RegistryCompat.parse(iconId))) {
            throw new IOException("Invalid icon item id '" + iconId + "'");
        }

        // Parse items array
        if (!root.has("items") || !root.get("items").isJsonArray()) {
            throw new IOException("'items' must be an array");
        }

        JsonArray itemsArray = root.getAsJsonArray("items");
        List<ShopEntry> entries = new ArrayList<>();
        Set<String> seenItemIds = new HashSet<>();

        for (int i = 0; i < itemsArray.size(); i++) {
            JsonElement element = itemsArray.get(i);
            if (!element.isJsonObject()) {
                throw new IOException("items[" + i + "] must be a JSON object");
            }
            ShopEntry entry = parseItemEntry(element.getAsJsonObject(), i, file);
            // The first entry for an item id wins. Because the check uses the id string alone, two
            // entries for the same item with different components still collide.
            if (!seenItemIds.add(entry.getItemId())) {
                System.err.println("[MiguelEconomy] Shop file '" + file.getFileName()
                        + "' has more than one '" + entry.getItemId()
                        + "' entry; only the first is reachable. Put variants of the "
                        + "same item in different categories.");
                continue;
            }
            entries.add(entry);
        }

        // This is reached only when the items array is empty, since every skipped duplicate
        // follows an entry that was kept.
        if (entries.isEmpty()) {
            throw new IOException("Shop has no valid items after validation");
        }

        return new ShopCategory(
                id,
                name,
                iconId,
                icon,
                entries,
                categorySaveEverySuccessfulTransactionsOverride,
                categoryDecayHalfLifeMinutesOverride,
                categoryMinMultiplierOverride,
                categoryMaxMultiplierOverride,
                categoryDefaultPressureChangeOverride,
                categoryHistoryMaxSamplesOverride,
                categoryHistoryMinSampleIntervalMinutesOverride
        );
    }

    /**
     * Static and public, so it needs no service instance. All fields are read and type-checked
     * first, then ranges, then the registry, so a wrong type anywhere is reported before a
     * negative price. Unlike the dashboard path, strings are not trimmed and quantity has no upper
     * bound.
     */
    public static ShopEntry parseItemEntry(JsonObject itemObj, int index, Path file) throws IOException {
        String itemEntryId = getRequiredString(itemObj, "item", file);
        String displayName = getRequiredString(itemObj, "displayName", file);
        // Prices are kept as double, although getPriceValue only lets whole numbers through.
        double buyPrice = getPriceValue(itemObj, "buyPrice", file);
        double sellPrice = getPriceValue(itemObj, "sellPrice", file);
        int quantity = getRequiredInt(itemObj, "quantity", file);
        boolean canBuy = getRequiredBoolean(itemObj, "canBuy", file);
        boolean canSell = getRequiredBoolean(itemObj, "canSell", file);
        boolean dynamic = getOptionalBoolean(itemObj, "dynamic", false, file);
        double pressureChange = getOptionalDouble(itemObj, "pressureChange", 0.0, file);
        Integer itemSaveEverySuccessfulTransactionsOverride =
                getOptionalNonNegativeInt(itemObj, "dynamic_pricing_save_every_successful_transactions", file);
        Long itemDecayHalfLifeMinutesOverride =
                getOptionalNonNegativeLong(itemObj, "dynamic_pricing_decay_half_life_minutes", file);
        Double itemMinMultiplierOverride =
                getOptionalNonNegativeDouble(itemObj, "dynamic_pricing_min_multiplier", file);
        Double itemMaxMultiplierOverride =
                getOptionalNonNegativeDouble(itemObj, "dynamic_pricing_max_multiplier", file);
        Double itemDefaultPressureChangeOverride =
                getOptionalNonNegativeDouble(itemObj, "dynamic_pricing_default_pressure_change", file);
        Integer itemHistoryMaxSamplesOverride =
                getOptionalNonNegativeInt(itemObj, "dynamic_pricing_history_max_samples", file);
        Long itemHistoryMinSampleIntervalMinutesOverride =
                getOptionalNonNegativeLong(itemObj, "dynamic_pricing_history_min_sample_interval_minutes", file);
        // Returns the compact components JSON, or null when there is no item data.
        String itemDataJson = getOptionalItemData(itemObj, itemEntryId);

        if (buyPrice < 0) {
            throw new IOException("'buyPrice' cannot be negative (item: " + itemEntryId + ")");
        }
        if (sellPrice < 0) {
            throw new IOException("'sellPrice' cannot be negative (item: " + itemEntryId + ")");
        }
        // Zero is rejected along with negatives: quantity 0 fails, and quantity 1 passes.
        if (quantity <= 0) {
            throw new IOException("'quantity' must be greater than 0 (item: " + itemEntryId + ")");
        }
        // getOptionalDouble does no range check of its own, so the sign is enforced here.
        if (pressureChange < 0) {
            throw new IOException("'pressureChange' cannot be negative (item: " + itemEntryId + ")");
        }

        // Validate item exists
        validateItemId(itemEntryId, "item[" + index + "].item", file);
        class_2960 itemRl = RegistryCompat.parse(itemEntryId);
        class_1792 item = RegistryCompat.itemById(itemRl);
        if (!RegistryCompat.hasItem(itemRl)) {
            throw new IOException("Invalid item id '" + itemEntryId + "' at items["
                    + index + "]");
        }

        return new ShopEntry(
                itemEntryId,
                item,
                displayName,
                buyPrice,
                sellPrice,
                quantity,
                canBuy,
                canSell,
                dynamic,
                pressureChange,
                0,
                itemSaveEverySuccessfulTransactionsOverride,
                itemDecayHalfLifeMinutesOverride,
                itemMinMultiplierOverride,
                itemMaxMultiplierOverride,
                itemDefaultPressureChangeOverride,
                itemHistoryMaxSamplesOverride,
                itemHistoryMinSampleIntervalMinutesOverride,
                itemDataJson
        );
    }

    /**
     * Returns null when components is absent, JSON null or an empty object. Otherwise it returns
     * the object's compact text, which must be at most MAX_ITEM_DATA_LENGTH characters.
     */
    private static String getOptionalItemData(JsonObject obj, String itemEntryId) throws IOException {
        if (!obj.has("components") || obj.get("components").isJsonNull()) {
            return null;
        }
        JsonElement element = obj.get("components");
        if (!element.isJsonObject()) {
            throw new IOException("'components' must be a JSON object (item: " + itemEntryId + ")");
        }
        if (element.getAsJsonObject().isEmpty()) {
            return null;
        }
        // toString gives the compact form, so the whitespace in a pretty-printed file does not
        // count toward the limit.
        String json = element.toString();
        if (json.length() > MAX_ITEM_DATA_LENGTH) {
            throw new IOException("'components' is too large, max " + MAX_ITEM_DATA_LENGTH
                    + " characters (item: " + itemEntryId + ")");
        }
        return json;
    }

    // ---- template (data-component) resolution ----

    /**
     * Builds the item stack template for every entry that has item data. A failed build is
     * logged and the entry keeps trading as the plain item.
     */
    public synchronized void resolveTemplates(MinecraftServer server) {
        // Resolves entries category by category, using the category id in each log message.
        for (ShopCategory category : categories.values()) {
            resolveEntryTemplates(category.getItems(), "Shop category '" + category.getId() + "'", server);
        }
    }

    public static void resolveEntryTemplates(Iterable<ShopEntry> entries, String context,
                                             MinecraftServer server) {
        // With no server the entries are left untouched, keeping any templates from an earlier
        // call.
        if (server == null) {
            return;
        }
        for (ShopEntry entry : entries) {
            if (!entry.hasItemData()) {
                // Entries without item data are reset to a null template, which clears a template
                // left from an earlier resolve.
                entry.resolveTemplate(null);
                continue;
            }
            try {
                entry.resolveTemplate(
                        ItemDataCompat.stackWithData(entry.getItemId(),
                                entry.getItemDataJson(), server));
            } catch (RuntimeException e) {
                // Only RuntimeException is caught. The entry falls back to a null template, and
                // the rest of the entries are still resolved.
                entry.resolveTemplate(null);
                System.err.println("[MiguelEconomy] " + context + " item '" + entry.getItemId()
                        + "': " + e.getMessage() + " - trading the plain item instead.");
            }
        }
    }

    /**
     * A JSON null counts as missing. A number is not accepted as a string, and the value is
     * returned untrimmed.
     */
    private static String getRequiredString(JsonObject obj, String key, Path file) throws IOException {
        if (!obj.has(key) || obj.get(key).isJsonNull()) {
            throw new IOException("Missing '" + key + "' field");
        }
        JsonElement el = obj.get(key);
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
            throw new IOException("'" + key + "' must be a string");
        }
        return el.getAsString();
    }

    private static int getRequiredInt(JsonObject obj, String key, Path file) throws IOException {
        if (!obj.has(key) || obj.get(key).isJsonNull()) {
            throw new IOException("Missing '" + key + "' field");
        }
        JsonElement el = obj.get(key);
        if (!el.isJsonPrimitive()) {
            throw new IOException("'" + key + "' must be a number");
        }
        JsonPrimitive prim = el.getAsJsonPrimitive();
        if (!prim.isNumber()) {
            throw new IOException("'" + key + "' must be a number");
        }
        // getAsInt reads the number as given; parseItemEntry applies the positive check
        // afterwards.
        return prim.getAsInt();
    }

    /**
     * Requires a number written without a decimal point or exponent, checked on the raw text as it
     * appears in the JSON.
     */
    private static double getPriceValue(JsonObject obj, String key, Path file) throws IOException {
        if (!obj.has(key) || obj.get(key).isJsonNull()) {
            throw new IOException("Missing '" + key + "' field");
        }
        JsonElement el = obj.get(key);
        if (!el.isJsonPrimitive()) {
            throw new IOException("'" + key + "' must be a number");
        }
        JsonPrimitive prim = el.getAsJsonPrimitive();
        if (!prim.isNumber()) {
            throw new IOException("'" + key + "' must be a number");
        }
        // Reject non-whole-number values by checking the raw JSON representation
        String raw = prim.getAsString();
        // For example, 100 passes, while 100.0 and 1E2 are rejected even though they equal a whole
        // number. Lowercasing catches both e and E.
        if (raw.contains(".") || raw.toLowerCase().contains("e")) {
            throw new IOException("'" + key + "' must be a whole number, got: " + raw);
        }
        return prim.getAsDouble();
    }

    private static boolean getRequiredBoolean(JsonObject obj, String key, Path file) throws IOException {
        if (!obj.has(key) || obj.get(key).isJsonNull()) {
            throw new IOException("Missing '" + key + "' field");
        }
        JsonElement el = obj.get(key);
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isBoolean()) {
            throw new IOException("'" + key + "' must be a boolean");
        }
        return el.getAsBoolean();
    }

    /**
     * A missing key or a JSON null gives the default; any present value must be a true JSON
     * boolean, not the string "true".
     */
    private static boolean getOptionalBoolean(JsonObject obj, String key, boolean defaultValue, Path file)
            throws IOException {
        if (!obj.has(key) || obj.get(key).isJsonNull()) {
            return defaultValue;
        }
        JsonElement el = obj.get(key);
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isBoolean()) {
            throw new IOException("'" + key + "' must be a boolean");
        }
        return el.getAsBoolean();
    }

    /**
     * Accepts any JSON number without a range check; callers apply their own bounds.
     */
    private static double getOptionalDouble(JsonObject obj, String key, double defaultValue, Path file)
            throws IOException {
        if (!obj.has(key) || obj.get(key).isJsonNull()) {
            return defaultValue;
        }
        JsonElement el = obj.get(key);
        if (!el.isJsonPrimitive()) {
            throw new IOException("'" + key + "' must be a number");
        }
        JsonPrimitive prim = el.getAsJsonPrimitive();
        if (!prim.isNumber()) {
            throw new IOException("'" + key + "' must be a number");
        }
        return prim.getAsDouble();
    }

    /**
     * Reads the value as a long and then narrows it. For example, 3000000000 passes the
     * whole-number check but fails here as outside integer range.
     */
    private static Integer getOptionalNonNegativeInt(JsonObject obj, String key, Path file) throws IOException {
        Long value = getOptionalNonNegativeWholeNumber(obj, key, file);
        if (value == null) return null;
        if (value > Integer.MAX_VALUE) {
            throw new IOException("'" + key + "' is outside integer range");
        }
        return value.intValue();
    }

    private static Long getOptionalNonNegativeLong(JsonObject obj, String key, Path file) throws IOException {
        return getOptionalNonNegativeWholeNumber(obj, key, file);
    }

    /**
     * longValueExact accepts 2.0 as 2 but rejects 2.5. The negative-value IOException is thrown
     * inside the try and propagates, because the catch lists only parsing exceptions.
     */
    private static Long getOptionalNonNegativeWholeNumber(JsonObject obj, String key, Path file) throws IOException {
        if (!obj.has(key) || obj.get(key).isJsonNull()) return null;
        try {
            BigDecimal decimal = obj.get(key).getAsBigDecimal();
            long value = decimal.longValueExact();
            if (value < 0) {
                throw new IOException("'" + key + "' cannot be negative");
            }
            return value;
        } catch (ArithmeticException | NumberFormatException | IllegalStateException e) {
            throw new IOException("'" + key + "' must be a whole number");
        }
    }

    /**
     * NaN and infinite values are rejected along with negatives, under the same 'cannot be
     * negative' message.
     */
    private static Double getOptionalNonNegativeDouble(JsonObject obj, String key, Path file) throws IOException {
        if (!obj.has(key) || obj.get(key).isJsonNull()) return null;
        try {
            double value = obj.get(key).getAsDouble();
            if (!Double.isFinite(value) || value < 0.0D) {
                throw new IOException("'" + key + "' cannot be negative");
            }
            return value;
        } catch (NumberFormatException | IllegalStateException e) {
            throw new IOException("'" + key + "' must be a number");
        }
    }

    /**
     * Any exception from parsing or the registry lookup is turned into an IOException naming the
     * field. The file argument does not appear in the messages.
     */
    private static void validateItemId(String id, String field, Path file) throws IOException {
        try {
            class_2960 rl = RegistryCompat.parse(id);
            if (!RegistryCompat.hasItem(rl)) {
                throw new IOException("Unknown item '" + id + "' in field '" + field + "'");
            }
            // Prevent air items from being used
            if (id.equals("minecraft:air")) {
                throw new IOException("Cannot use 'minecraft:air' in field '" + field + "'");
            }
        } catch (Exception e) {
            // IOExceptions thrown above keep their own messages instead of being replaced by the
            // generic one.
            if (e instanceof IOException) throw e;
            throw new IOException("Invalid item id '" + id + "' in field '" + field + "'");
        }
    }

    private static void validateCategoryId(String id, int index) throws IOException {
        // The length bound matches the 64-character limit already applied by
        // requireDashboardString.
        if (!id.matches("[a-z0-9_.-]{1,64}")) {
            throw new IOException("categories[" + index
                    + "].id must use lowercase letters, numbers, underscore, dot, or dash");
        }
    }

    /**
     * The value is trimmed before its length is measured. "  Stone  " becomes "Stone" with length
     * 5, and an all-space value fails a minimum of 1.
     */
    private static String requireDashboardString(JsonObject object, String key, int minLength, int maxLength, String context)
            throws IOException {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            throw new IOException(context + " is missing '" + key + "'");
        }
        JsonElement element = object.get(key);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IOException(context + " field '" + key + "' must be text");
        }
        String value = element.getAsString().trim();
        if (value.length() < minLength || value.length() > maxLength) {
            throw new IOException(context + " field '" + key + "' must be "
                    + minLength + "-" + maxLength + " characters");
        }
        return value;
    }

    /**
     * A missing key, a JSON null and a non-array value all produce the same message.
     */
    private static JsonArray requireDashboardArray(JsonObject object, String key, String context) throws IOException {
        if (!object.has(key) || !object.get(key).isJsonArray()) {
            throw new IOException(context + " field '" + key + "' must be an array");
        }
        return object.getAsJsonArray(key);
    }

    private static boolean requireDashboardBoolean(JsonObject object, String key, String context) throws IOException {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            throw new IOException(context + " is missing '" + key + "'");
        }
        JsonElement element = object.get(key);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw new IOException(context + " field '" + key + "' must be true or false");
        }
        return element.getAsBoolean();
    }

    private static boolean optionalDashboardBoolean(JsonObject object, String key, boolean defaultValue, String context)
            throws IOException {
        if (!object.has(key) || object.get(key).isJsonNull()) return defaultValue;
        JsonElement element = object.get(key);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw new IOException(context + " field '" + key + "' must be true or false");
        }
        return element.getAsBoolean();
    }

    /**
     * Delegates range checking to requireDashboardLong; the int range check then guards the
     * narrowing cast.
     */
    private static int requireDashboardInt(JsonObject object, String key, int min, int max, String context)
            throws IOException {
        long value = requireDashboardLong(object, key, min, max, context);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IOException(context + " field '" + key + "' is outside integer range");
        }
        return (int) value;
    }

    /**
     * Decimal text with a zero fraction is accepted, for example 12.0 as 12. A buyPrice of -1
     * fails the bounds with 'must be between 0 and 9223372036854775807'. That IOException is not
     * caught by the catch below.
     */
    private static long requireDashboardLong(JsonObject object, String key, long min, long max, String context)
            throws IOException {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            throw new IOException(context + " is missing '" + key + "'");
        }
        try {
            BigDecimal decimal = object.get(key).getAsBigDecimal();
            long value = decimal.longValueExact();
            if (value < min || value > max) {
                throw new IOException(context + " field '" + key + "' must be between " + min + " and " + max);
            }
            return value;
        } catch (ArithmeticException | NumberFormatException | IllegalStateException e) {
            throw new IOException(context + " field '" + key + "' must be a whole number");
        }
    }

    /**
     * When the key is absent, the default returned is the lower bound itself.
     */
    private static double optionalDashboardDouble(JsonObject object, String key, double min, double max, String context)
            throws IOException {
        if (!object.has(key) || object.get(key).isJsonNull()) return min;
        try {
            double value = object.get(key).getAsDouble();
            if (!Double.isFinite(value) || value < min || value > max) {
                throw new IOException(context + " field '" + key + "' must be between " + min + " and " + max);
            }
            return value;
        } catch (NumberFormatException | IllegalStateException e) {
            throw new IOException(context + " field '" + key + "' must be a number");
        }
    }

    /**
     * The ranges are 0 to 100,000 for the save interval, 0 to 10,000 for history samples, 0 to
     * 10,000,000 minutes for the half-life and sample interval, and 0 to 100 for the three
     * doubles. Only keys present in the source are copied.
     */
    private static void copyDashboardDynamicPricingOverrides(JsonObject source, JsonObject target, String context)
            throws IOException {
        copyDashboardOptionalInt(source, target, "dynamic_pricing_save_every_successful_transactions", 0, 100_000, context);
        copyDashboardOptionalLong(source, target, "dynamic_pricing_decay_half_life_minutes", 0L, 10_000_000L, context);
        copyDashboardOptionalDouble(source, target, "dynamic_pricing_min_multiplier", 0.0D, 100.0D, context);
        copyDashboardOptionalDouble(source, target, "dynamic_pricing_max_multiplier", 0.0D, 100.0D, context);
        copyDashboardOptionalDouble(source, target, "dynamic_pricing_default_pressure_change", 0.0D, 100.0D, context);
        copyDashboardOptionalInt(source, target, "dynamic_pricing_history_max_samples", 0, 10_000, context);
        copyDashboardOptionalLong(source, target, "dynamic_pricing_history_min_sample_interval_minutes", 0L, 10_000_000L, context);
    }

    private static void copyDashboardOptionalInt(JsonObject source, JsonObject target, String key, int min, int max,
                                                 String context) throws IOException {
        Long value = optionalDashboardWholeNumber(source, key, min, max, context);
        // The bounds passed in are ints, so intValue cannot truncate a value that passed the range
        // check.
        if (value != null) target.addProperty(key, value.intValue());
    }

    private static void copyDashboardOptionalLong(JsonObject source, JsonObject target, String key, long min, long max,
                                                  String context) throws IOException {
        Long value = optionalDashboardWholeNumber(source, key, min, max, context);
        if (value != null) target.addProperty(key, value);
    }

    /**
     * Returns null for a missing key or JSON null. Like requireDashboardLong, it accepts a zero
     * fraction such as 5.0 and rejects 5.5.
     */
    private static Long optionalDashboardWholeNumber(JsonObject source, String key, long min, long max, String context)
            throws IOException {
        if (!source.has(key) || source.get(key).isJsonNull()) return null;
        try {
            BigDecimal decimal = source.get(key).getAsBigDecimal();
            long value = decimal.longValueExact();
            if (value < min || value > max) {
                throw new IOException(context + " field '" + key + "' must be between " + min + " and " + max);
            }
            return value;
        } catch (ArithmeticException | NumberFormatException | IllegalStateException e) {
            throw new IOException(context + " field '" + key + "' must be a whole number");
        }
    }

    private static void copyDashboardOptionalDouble(JsonObject source, JsonObject target, String key, double min,
                                                    double max, String context) throws IOException {
        // An absent key leaves the target without that property, so the saved file has no
        // override.
        if (!source.has(key) || source.get(key).isJsonNull()) return;
        try {
            double value = source.get(key).getAsDouble();
            if (!Double.isFinite(value) || value < min || value > max) {
                throw new IOException(context + " field '" + key + "' must be between " + min + " and " + max);
            }
            target.addProperty(key, value);
        } catch (NumberFormatException | IllegalStateException e) {
            throw new IOException(context + " field '" + key + "' must be a number");
        }
    }

    public List<ShopCategory> getCategories() {
        // Returns an unmodifiable snapshot in load order. A later reload does not change a list
        // already returned, but the category objects themselves are shared.
        return List.copyOf(categories.values());
    }

    public ShopCategory getCategory(String id) {
        // Returns null for an unknown id, including every id before initialize or after a failed
        // reload.
        return categories.get(id);
    }

    public boolean hasCategories() {
        return !categories.isEmpty();
    }

    /**
     * Scans the category's entries in file order and returns the first one whose id matches.
     * loadCategory drops repeated item ids, so at most one entry can match.
     */
    public ShopEntry findEntry(String categoryId, String itemId) {
        ShopCategory cat = categories.get(categoryId);
        if (cat == null) return null;
        for (ShopEntry entry : cat.getItems()) {
            if (entry.getItemId().equals(itemId)) {
                return entry;
            }
        }
        return null;
    }
}
