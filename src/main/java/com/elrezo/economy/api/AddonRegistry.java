package com.elrezo.economy.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Keeps the registered addons in registration order and hands each its config file. */
public class AddonRegistry {

    /**
     * Kept in registration order, which reloadConfigs follows; an addon registered twice is held
     * and reloaded twice.
     */
    private final List<MiguelEconomyAddon> addons = new ArrayList<>();
    private final Path addonsDir;

    public AddonRegistry(Path configDir) {
        this.addonsDir = configDir.resolve("addons");
    }

    /** Adds the addon and loads its config right away. */
    public void register(MiguelEconomyAddon addon) {
        addons.add(addon);
        System.out.println("[MiguelEconomy] Registered addon '" + addon.id() + "' (" + addon.name() + " v" + addon.version() + ").");
        loadConfig(addon);
    }

    public List<MiguelEconomyAddon> getAddons() {
        // An unmodifiable copy, so callers cannot change the registered addons behind register.
        return List.copyOf(addons);
    }

    public Path getConfigFile(String addonId) {
        // The id is used in the file name as given; for example, the id "bank" gives
        // addons/bank.toml.
        return addonsDir.resolve(addonId + ".toml");
    }

    /**
     * Reloads every addon's config. A failing addon is logged and skipped, so one broken addon
     * does not stop the others or the rest of /eco reload.
     */
    public void reloadConfigs() {
        for (MiguelEconomyAddon addon : addons) {
            loadConfig(addon);
        }
    }

    private void loadConfig(MiguelEconomyAddon addon) {
        // Addon code is foreign, so anything it throws is caught, not only IOException.
        try {
            // Created before every load, so an addon can write its defaults into a folder that
            // exists.
            Files.createDirectories(addonsDir);
            addon.loadConfig(getConfigFile(addon.id()));
        } catch (Exception e) {
            System.err.println("[MiguelEconomy] Failed to load config of addon '" + addon.id() + "': " + e);
        }
    }
}
