/*
 * Links the server to a web dashboard over HTTP and applies the drafts the dashboard holds. The
 * token from startLinkAsync is kept in a volatile field and in data/dashboard.json, along with the
 * time of the last successful reply. Later requests send the token as a bearer token, and the
 * draft sync, status and events fail or do nothing while it is null. Every request goes through
 * call, which sends it asynchronously and passes the parsed JSON or a problem text to deliver.
 * applyDraft checks all draft parts before writing any, and the stamps in its SyncResult feed
 * acknowledgeAppliedAsync.
 */
package com.elrezo.economy.dashboard;

import com.electronwill.nightconfig.toml.TomlParser;
import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.command.DurationText;
import com.elrezo.economy.compat.RegistryCompat;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.shop.ShopCategory;
import com.elrezo.economy.shop.ShopEntry;
import com.elrezo.economy.shop.ShopService;
import com.elrezo.economy.util.AtomicFiles;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.class_2960;
import net.minecraft.server.MinecraftServer;

/**
 * Talks to the web dashboard at [dashboard] url: linking, pulling drafts, acknowledging what was
 * applied and a heartbeat. Requests run on the HTTP client's threads; every callback is handed
 * back to the server thread through server.execute.
 */
public class DashboardService {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Set on each request through the builder, so a dashboard that never answers ends in a timeout
     * error passed to the handler instead of a callback that never comes.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);
    // Balance drafts are logged as admin sets made by the dashboard, with the all-zero admin UUID
    // the console also uses.
    private static final UUID DASHBOARD_ADMIN_ID = new UUID(0L, 0L);
    private static final String DASHBOARD_ADMIN_NAME = "Dashboard";
    private static final String NOT_LINKED = "This server is not linked to a dashboard. Run /eco dashboard link first.";

    /**
     * One client is shared by all requests. Its threads run the completion stage in call, which is
     * why results are passed back through deliver.
     */
    private final HttpClient http = HttpClient.newHttpClient();
    private Path configDir;
    private Path stateFile;
    /**
     * These fields are volatile because they cross threads: call writes lastContactMillis on an
     * HTTP thread, and deliver reads stopped there after shutdown sets it on another thread.
     */
    private volatile String token;
    private volatile long lastContactMillis;
    private volatile boolean stopped;
    /**
     * Only onServerTick on the server thread touches this counter, so it is not volatile.
     */
    private long ticksSinceHeartbeat;

    public void initialize(Path configDir) throws IOException {
        this.configDir = configDir;
        this.stateFile = configDir.resolve("data").resolve("dashboard.json");
        if (!Files.exists(stateFile)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(stateFile)).getAsJsonObject();
            // A state file without a token key leaves token null, so the server counts as
            // unlinked.
            token = string(root, "token");
            // 0 means there has been no successful contact, and status shows it as never.
            lastContactMillis = root.has("lastContact") ? root.get("lastContact").getAsLong() : 0L;
        } catch (RuntimeException e) {
            throw new IOException("Invalid JSON in " + stateFile.getFileName() + ": " + e.getMessage());
        }
    }

    private boolean isLinked() {
        return token != null;
    }

    /**
     * Asks the dashboard for a link code and keeps the token it hands out. The icons of the shop
     * items go along so the dashboard can show them; items without a texture are left out.
     */
    public void startLinkAsync(MinecraftServer server, Consumer<DashboardResult> callback) {
        JsonObject body = new JsonObject();
        body.add("icons", shopItemIcons());
        // Sent without a bearer token, since a new link has none yet. The reply's token replaces
        // any earlier one. A reply without a token field sets it to null, and the server then
        // counts as unlinked.
        call(server, "/api/link", null, body, (json, problem) -> {
            if (problem != null) {
                callback.accept(DashboardResult.fail(problem));
                return;
            }
            token = string(json, "token");
            try {
                // Saved at once so a restart keeps the link. If the save fails, the token stays
                // set in memory but the callback reports failure. shutdown writes the file again
                // while the server is linked.
                saveState();
            } catch (IOException e) {
                callback.accept(DashboardResult.fail("Failed to save the dashboard link: " + e.getMessage()));
                return;
            }
            callback.accept(DashboardResult.success("Enter this code on the dashboard to link this server: "
                    + string(json, "code")));
        });
    }

    /**
     * Pulls the drafts and writes them when the dashboard reports a change. fromReload is true for
     * /eco reload, where an unlinked server is not an error: the sync then succeeds unchanged.
     */
    public void syncConfigAsync(MinecraftServer server, boolean fromReload, Consumer<SyncResult> callback) {
        if (!isLinked()) {
            // Commands run on the server thread already, so the callback can run right here.
            callback.accept(fromReload ? SyncResult.unchanged("The dashboard is not linked.") : SyncResult.failed(NOT_LINKED));
            return;
        }
        // A GET with the bearer token. deliver hands the reply to server.execute, so applyDraft
        // runs on the server thread.
        call(server, "/api/draft", token, null, (json, problem) -> {
            if (problem != null) {
                callback.accept(SyncResult.failed(problem));
                return;
            }
            callback.accept(applyDraft(json));
        });
    }

    /**
     * A null stamp is written as a JSON null for that part. appliedAddons must not be null,
     * because forEach is called on it.
     */
    public void acknowledgeAppliedAsync(MinecraftServer server, String configDraftUpdatedAt, String shopDraftUpdatedAt,
                                        String npcDraftUpdatedAt, String balanceDraftUpdatedAt,
                                        List<String> appliedAddons, Consumer<DashboardResult> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("config", configDraftUpdatedAt);
        body.addProperty("shop", shopDraftUpdatedAt);
        body.addProperty("npcs", npcDraftUpdatedAt);
        body.addProperty("balances", balanceDraftUpdatedAt);
        JsonArray addons = new JsonArray();
        appliedAddons.forEach(addons::add);
        body.add("addons", addons);
        // The reply body is ignored. Only whether a problem came back decides success.
        call(server, "/api/ack", token, body, (json, problem) -> callback.accept(problem == null
                ? DashboardResult.success("The dashboard acknowledged the applied draft.")
                : DashboardResult.fail("Failed to acknowledge the dashboard draft: " + problem)));
    }

    public DashboardResult status() {
        if (!isLinked()) {
            return DashboardResult.fail(NOT_LINKED);
        }
        // The field is read once into a local, so the zero check and the subtraction use the same
        // value while an HTTP thread may update the field.
        long contact = lastContactMillis;
        // Example: a contact 90 seconds ago passes 90 to DurationText.of, and the text gets the
        // suffix ago.
        String lastContact = contact == 0L ? "never"
                : DurationText.of((System.currentTimeMillis() - contact) / 1000L) + " ago";
        return DashboardResult.success("Linked to the dashboard at " + dashboardUrl() + ". Last contact: " + lastContact + ".");
    }

    public void onServerStarted() {
        // A single-player game can start its server again after a shutdown.
        stopped = false;
        // No server is passed, so the result handler runs on the HTTP thread. It only prints
        // errors, which does not need the server thread.
        sendEvent(null, "started");
    }

    public void onConfigReloaded(MinecraftServer server) {
        sendEvent(server, "reloaded");
    }

    /** Sends a heartbeat every [dashboard] heartbeat_seconds (20 ticks a second) while linked. */
    public void onServerTick(MinecraftServer server) {
        long seconds = MiguelEconomy.getEconomyService().getConfig().getDashboardHeartbeatSeconds();
        // The counter only grows while linked and resets at each heartbeat. Example:
        // heartbeat_seconds 60 sends every 1200 ticks. A value of 0 or less sends on every tick.
        // The config is read each tick, so a reload applies at the next comparison.
        if (!isLinked() || ++ticksSinceHeartbeat < seconds * 20L) return;
        ticksSinceHeartbeat = 0;
        sendEvent(server, "heartbeat");
    }

    public void shutdown() {
        // Set first, so replies still in flight are dropped in deliver instead of being queued on
        // a stopping server.
        stopped = true;
        if (isLinked()) {
            try {
                // Persists the lastContact time gathered since the last save along with the token.
                saveState();
            } catch (IOException e) {
                System.err.println("[MiguelEconomy] Failed to save dashboard state: " + e.getMessage());
            }
        }
    }

    // === Drafts ===

    /**
     * Validates every part of the draft before writing any, so a bad part leaves all files as they
     * were. Runs on the server thread, since the checks read the loaded NPCs and item registry.
     */
    private SyncResult applyDraft(JsonObject json) {
        String message = string(json, "message");
        // A missing or false changed flag counts as no change. The dashboard's own message is used
        // when it sends one.
        if (!json.has("changed") || !json.get("changed").getAsBoolean()) {
            return SyncResult.unchanged(message != null ? message : "The dashboard has no new changes.");
        }

        // object returns null for a part that is missing or is not a JSON object. A null part is
        // skipped in both the check phase and the write phase.
        JsonObject config = object(json, "config");
        JsonObject shop = object(json, "shop");
        JsonObject npcs = object(json, "npcs");
        JsonObject balances = object(json, "balances");
        JsonObject addons = object(json, "addons");
        String configToml;
        // LinkedHashMaps keep the draft's order, so balances are set and addon files written in
        // the order they arrived, and the ack lists addons in that order.
        Map<UUID, String> balanceNames = new LinkedHashMap<>();
        Map<UUID, Long> balanceValues = new LinkedHashMap<>();
        Map<String, String> addonConfigs = new LinkedHashMap<>();
        try {
            // A config part without a string draft throws here, and the catch below turns that
            // into a rejection.
            configToml = config == null ? null : config.get("draft").getAsString();
            if (configToml != null) checkToml(configToml, "config.toml");
            if (shop != null) ShopService.checkDashboardDraft(shop.getAsJsonObject("draft"));
            if (npcs != null) MiguelEconomy.getNpcService().checkDashboardDraft(npcs.getAsJsonObject("draft"));
            if (balances != null) readBalances(balances.getAsJsonArray("draft"), balanceNames, balanceValues);
            if (addons != null) {
                for (Map.Entry<String, JsonElement> entry : addons.entrySet()) {
                    // Addon ids become file names, so they follow the shop and NPC id pattern.
                    if (!entry.getKey().matches("[a-z0-9_.-]{1,64}")) {
                        throw new IOException("Addon id '" + entry.getKey() + "' must use lowercase letters, numbers, underscore, dot, or dash");
                    }
                    String text = entry.getValue().getAsString();
                    checkToml(text, "addons/" + entry.getKey() + ".toml");
                    addonConfigs.put(entry.getKey(), text);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any failure in the check phase returns before the write phase starts, so no file has
            // been touched.
            return SyncResult.failed("Dashboard draft rejected, nothing was written: " + e.getMessage());
        }

        try {
            // Parts are written in a fixed order: config, shop, NPCs, addons, then balances. If a
            // write fails part-way, the earlier parts stay written, the later ones are not, and
            // the error is reported.
            if (configToml != null) AtomicFiles.writeString(configDir.resolve("config.toml"), configToml);
            if (shop != null) MiguelEconomy.getShopService().writeDashboardDraft(shop.getAsJsonObject("draft"));
            if (npcs != null) MiguelEconomy.getNpcService().writeDashboardDraft(npcs.getAsJsonObject("draft"));
            for (Map.Entry<String, String> entry : addonConfigs.entrySet()) {
                Path file = MiguelEconomy.getAddonRegistry().getConfigFile(entry.getKey());
                Files.createDirectories(file.getParent());
                AtomicFiles.writeString(file, entry.getValue());
            }
            if (!balanceValues.isEmpty()) {
                EconomyService economy = MiguelEconomy.getEconomyService();
                // Each set stays in memory and the store is saved once, before reloadAll reads
                // the balances back from disk.
                for (Map.Entry<UUID, Long> entry : balanceValues.entrySet()) {
                    // readBalances fills both maps together, so every id here has a name.
                    EconomyService.EconomyResult result = economy.set(DASHBOARD_ADMIN_ID, DASHBOARD_ADMIN_NAME,
                            entry.getKey(), balanceNames.get(entry.getKey()), entry.getValue(), false);
                    // The first rejected set stops the loop. Balances already set stay in memory,
                    // and the store is not saved on this path.
                    if (!result.isSuccess()) throw new IOException(result.getMessage());
                }
                economy.getBalanceStore().save();
            }
        } catch (IOException | RuntimeException e) {
            return SyncResult.failed("Failed to write the dashboard draft: " + e.getMessage());
        }

        // updatedAt gives null for parts the draft did not include. The stamp strings are passed
        // back unchanged, so the ack names exactly the draft versions that were written.
        return SyncResult.changed(message != null ? message : "Dashboard draft written.",
                updatedAt(config), updatedAt(shop), updatedAt(npcs), updatedAt(balances),
                new ArrayList<>(addonConfigs.keySet()));
    }

    /**
     * Adds one entry to each map per array element, and a later element with the same uuid
     * overwrites the earlier balance and name. The first bad element throws with its index, and
     * applyDraft then rejects the whole draft. A non-object element throws from getAsJsonObject
     * and is rejected the same way.
     */
    private static void readBalances(JsonArray array, Map<UUID, String> names, Map<UUID, Long> values) throws IOException {
        for (int i = 0; i < array.size(); i++) {
            JsonObject entry = array.get(i).getAsJsonObject();
            UUID id;
            try {
                id = UUID.fromString(entry.get("uuid").getAsString());
            } catch (RuntimeException e) {
                throw new IOException("balances[" + i + "] must have a valid 'uuid'");
            }
            long balance;
            try {
                // getAsBigDecimal accepts JSON numbers and numeric strings. longValueExact rejects
                // fractions and values outside the long range. Example: 12.0 passes as 12, 12.5
                // fails, and 1e19 fails.
                balance = entry.get("balance").getAsBigDecimal().longValueExact();
            } catch (RuntimeException e) {
                throw new IOException("balances[" + i + "] 'balance' must be a whole number");
            }
            if (balance < 0) throw new IOException("balances[" + i + "] 'balance' cannot be negative");
            values.put(id, balance);
            String name = string(entry, "name");
            // A missing or null name falls back to the UUID text.
            names.put(id, name != null ? name : id.toString());
        }
    }

    private static void checkToml(String text, String file) throws IOException {
        try {
            // The parse result is discarded, because parsing only has to prove the text is valid
            // TOML. The same string is the one written later.
            new TomlParser().parse(text);
        } catch (RuntimeException e) {
            throw new IOException(file + " draft is not valid TOML: " + e.getMessage());
        }
    }

    private static String updatedAt(JsonObject part) {
        return part == null ? null : string(part, "updatedAt");
    }

    /** Base64 PNGs of the shop items' textures, keyed by item id, found inside the loaded mods. */
    private static JsonObject shopItemIcons() {
        JsonObject icons = new JsonObject();
        for (ShopCategory category : MiguelEconomy.getShopService().getCategories()) {
            for (ShopEntry entry : category.getItems()) {
                // The namespace is also the mod id passed to ModAssets.read.
                class_2960 id = RegistryCompat.parse(entry.getItemId());
                String namespace = id.method_12836();
                String path = id.method_12832();
                // The item texture folder is tried first and the block folder second. Example:
                // namespace n and path p look up assets/n/textures/item/p.png, then
                // assets/n/textures/block/p.png.
                byte[] png = ModAssets.read(namespace, "assets/" + namespace + "/textures/item/" + path + ".png");
                if (png == null) {
                    png = ModAssets.read(namespace, "assets/" + namespace + "/textures/block/" + path + ".png");
                }
                if (png != null) {
                    // Keyed by the item id as written in the shop, so a repeated id only
                    // overwrites its own key.
                    icons.addProperty(entry.getItemId(), Base64.getEncoder().encodeToString(png));
                }
            }
        }
        return icons;
    }

    // === HTTP ===

    private void sendEvent(MinecraftServer server, String event) {
        // Events are sent only while linked.
        if (!isLinked()) return;
        JsonObject body = new JsonObject();
        body.addProperty("event", event);
        // Every event goes to the same endpoint and is told apart by the event field. Failures are
        // only printed. A successful reply updates lastContactMillis inside call.
        call(server, "/api/heartbeat", token, body, (json, problem) -> {
            if (problem != null) {
                System.err.println("[MiguelEconomy] Failed to send dashboard " + event + ": " + problem);
            }
        });
    }

    /**
     * Sends one request (GET without a body, POST with one) and hands the parsed answer or a
     * problem message to the handler on the server thread. Without a server the handler runs on
     * the HTTP thread. Nothing is handed back after shutdown.
     */
    private void call(MinecraftServer server, String path, String bearer, JsonObject body,
                      BiConsumer<JsonObject, String> handler) {
        // The url is read from the config on each call, so a reload changes the target for the
        // next request.
        String url = dashboardUrl();
        HttpRequest.Builder request;
        try {
            // URI.create throws IllegalArgumentException for a malformed url, and newBuilder does
            // so for an unsupported scheme. Either one becomes a problem text for the handler
            // instead of an exception.
            request = HttpRequest.newBuilder(URI.create(url + path)).timeout(REQUEST_TIMEOUT);
        } catch (IllegalArgumentException e) {
            deliver(server, () -> handler.accept(null, "Invalid dashboard url '" + url + "' in config.toml."));
            return;
        }
        if (bearer != null) request.header("Authorization", "Bearer " + bearer);
        if (body == null) {
            request.GET();
        } else {
            request.header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        }
        // whenComplete runs on an HTTP client thread, so this stage touches no game state and
        // leaves the handler to deliver.
        http.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
            String problem = null;
            JsonObject json = null;
            if (error != null) {
                // The error may arrive wrapped, so its cause is shown when it has one.
                Throwable cause = error.getCause() != null ? error.getCause() : error;
                problem = "Could not reach the dashboard at " + url + ": " + cause;
            } else {
                try {
                    json = JsonParser.parseString(response.body()).getAsJsonObject();
                } catch (RuntimeException e) {
                    // A body that is not a JSON object becomes an empty object. A non-2xx reply
                    // still gets a status text, and a 2xx reply hands the handler an object with
                    // no fields.
                    json = new JsonObject();
                }
                // Integer division groups the codes: 200 to 299 give 2 and count as success.
                // Example: a 401 with the message 'bad token' becomes 'The dashboard answered 401:
                // bad token'.
                if (response.statusCode() / 100 != 2) {
                    String reason = string(json, "message");
                    problem = "The dashboard answered " + response.statusCode() + (reason != null ? ": " + reason : ".");
                } else {
                    // Only 2xx replies count as contact, so status shows the last successful
                    // exchange.
                    lastContactMillis = System.currentTimeMillis();
                }
            }
            // Copied into effectively final locals, which the lambda passed to deliver requires.
            JsonObject answer = json;
            String failure = problem;
            deliver(server, () -> handler.accept(answer, failure));
        });
    }

    private void deliver(MinecraftServer server, Runnable task) {
        // After shutdown every result is dropped, failures included.
        if (stopped) return;
        if (server == null) {
            task.run();
        } else {
            // Queues the task on the server thread, where handlers may read and change game state.
            server.execute(task);
        }
    }

    private String dashboardUrl() {
        return MiguelEconomy.getEconomyService().getConfig().getDashboardUrl();
    }

    private void saveState() throws IOException {
        JsonObject root = new JsonObject();
        // A null token is written as a JSON null, which initialize reads back as unlinked.
        root.addProperty("token", token);
        root.addProperty("lastContact", lastContactMillis);
        Files.createDirectories(stateFile.getParent());
        AtomicFiles.writeString(stateFile, GSON.toJson(root));
    }

    private static JsonObject object(JsonObject json, String key) {
        return json.has(key) && json.get(key).isJsonObject() ? json.getAsJsonObject(key) : null;
    }

    /**
     * Returns null for a null object, a missing key or a JSON null. An object value makes
     * getAsString throw.
     */
    private static String string(JsonObject json, String key) {
        return json != null && json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    // === Results ===

    public static class DashboardResult {
        private final boolean success;
        private final String message;

        /**
         * Protected so that SyncResult can share success and message while adding its own fields.
         */
        protected DashboardResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public static DashboardResult success(String message) {
            return new DashboardResult(true, message);
        }

        public static DashboardResult fail(String message) {
            return new DashboardResult(false, message);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * A sync outcome. When a draft was written, the updatedAt stamps of its parts (null for parts
     * the draft did not have) and the addon ids written go back to the dashboard in the ack.
     */
    public static class SyncResult extends DashboardResult {
        /**
         * True only for results made by changed(). Unchanged and failed results carry null stamps
         * and an empty addon list.
         */
        private final boolean changed;
        private final String configDraftUpdatedAt;
        private final String shopDraftUpdatedAt;
        private final String npcDraftUpdatedAt;
        private final String balanceDraftUpdatedAt;
        private final List<String> appliedAddons;

        private SyncResult(boolean success, String message, boolean changed, String configDraftUpdatedAt,
                           String shopDraftUpdatedAt, String npcDraftUpdatedAt, String balanceDraftUpdatedAt,
                           List<String> appliedAddons) {
            super(success, message);
            this.changed = changed;
            this.configDraftUpdatedAt = configDraftUpdatedAt;
            this.shopDraftUpdatedAt = shopDraftUpdatedAt;
            this.npcDraftUpdatedAt = npcDraftUpdatedAt;
            this.balanceDraftUpdatedAt = balanceDraftUpdatedAt;
            this.appliedAddons = appliedAddons;
        }

        /**
         * Counts as a success with nothing to apply. An unlinked reload and a dashboard without
         * changes are both reported this way.
         */
        static SyncResult unchanged(String message) {
            return new SyncResult(true, message, false, null, null, null, null, List.of());
        }

        static SyncResult failed(String message) {
            return new SyncResult(false, message, false, null, null, null, null, List.of());
        }

        static SyncResult changed(String message, String configAt, String shopAt, String npcAt, String balanceAt,
                                  List<String> appliedAddons) {
            return new SyncResult(true, message, true, configAt, shopAt, npcAt, balanceAt, appliedAddons);
        }

        public boolean isChanged() {
            return changed;
        }

        public String getConfigDraftUpdatedAt() {
            return configDraftUpdatedAt;
        }

        public String getShopDraftUpdatedAt() {
            return shopDraftUpdatedAt;
        }

        public String getNpcDraftUpdatedAt() {
            return npcDraftUpdatedAt;
        }

        public String getBalanceDraftUpdatedAt() {
            return balanceDraftUpdatedAt;
        }

        public List<String> getAppliedAddons() {
            return appliedAddons;
        }
    }
}
