package com.elrezo.economy.fabric;

import com.elrezo.economy.dashboard.ModAssets;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;

/** Looks files up inside the mod containers the Fabric loader knows. */
public class FabricModAssetResolver implements ModAssets.Resolver {

    @Override
    public Optional<Path> find(String modId, String path) {
        // Empty when the mod is not loaded or the path is not in its container.
        return FabricLoader.getInstance().getModContainer(modId)
                .flatMap(container -> container.findPath(path));
    }
}
