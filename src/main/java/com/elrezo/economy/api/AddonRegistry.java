package com.elrezo.economy.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Keeps the registered addons in registration order and hands each its config file. */
public class AddonRegistry {

    private final List<MiguelEconomyAddon> addons = new ArrayList<>();
    private final Path addonsDir;

    public AddonRegistry(Path configDir) {
        this.addonsDir = configDir.resolve("addons");
    }

    /**
     * Adds the addon and loads its config right away. The id becomes a file name, so it follows
     * the same pattern as shop and NPC ids; a second addon with a taken id is refused.
     */
    public synchronized void register(MiguelEconomyAddon addon) {
        String id = addon.id();
        if (id == null || !id.matches("[a-z0-9_.-]{1,64}")) {
            throw new IllegalArgumentException("Addon id must use lowercase letters, numbers, underscore, dot, or dash");
        }
        for (MiguelEconomyAddon existing : addons) {
            if (existing.id().equals(id)) {
                throw new IllegalArgumentException("Addon '" + id + "' is already registered");
            }
        }
        addons.add(addon);
        System.out.println("[MiguelEconomy] Registered addon '" + id + "' (" + addon.name() + " v" + addon.version() + ").");
        loadConfig(addon);
    }

    public synchronized List<MiguelEconomyAddon> getAddons() {
        return List.copyOf(addons);
    }

    public Path getConfigFile(String addonId) {
        return addonsDir.resolve(addonId + ".toml");
    }

    /**
     * Reloads every addon's config. A failing addon is logged and skipped, so one broken addon
     * does not stop the others or the rest of /eco reload.
     */
    public synchronized void reloadConfigs() {
        for (MiguelEconomyAddon addon : addons) {
            loadConfig(addon);
        }
    }

    private void loadConfig(MiguelEconomyAddon addon) {
        // Addon code is foreign, so anything it throws is caught, not only IOException.
        try {
            Files.createDirectories(addonsDir);
            addon.loadConfig(getConfigFile(addon.id()));
        } catch (Exception e) {
            System.err.println("[MiguelEconomy] Failed to load config of addon '" + addon.id() + "': " + e);
        }
    }
}
