package com.elrezo.economy.api;

import java.io.IOException;
import java.nio.file.Path;

/**
 * The contract another mod implements to plug into MiguelEconomy. Name the class under the
 * "migueleconomy" entrypoint in the mod's fabric.mod.json, and MiguelEconomy registers it right
 * after its own init; its config lives in addons/<id>.toml.
 */
public interface MiguelEconomyAddon {

    /** Also names the config file, addons/<id>.toml. */
    String id();

    /**
     * Shown in the registration log line.
     */
    String name();

    /**
     * Logged after a "v"; for example, "1.2" shows as v1.2.
     */
    String version();

    /**
     * Called on registration and on every /eco reload with the addon's config file. The file may
     * not exist yet; the addon decides whether to write its defaults there.
     */
    void loadConfig(Path configFile) throws IOException;
}
