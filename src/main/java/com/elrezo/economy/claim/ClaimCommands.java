/*
 * Builds the claims subcommand with a status report and a manual charge, both reading the shared
 * ClaimService and EconomyService. Each command's integer result carries a count: total claimed
 * chunks for status, owners who paid for charge.
 */
package com.elrezo.economy.claim;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.command.DurationText;
import com.elrezo.economy.economy.EconomyConfig;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.MoneyText;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.server.MinecraftServer;

/** The /eco claims node: status and charge of the claim upkeep. */
public class ClaimCommands {

    public static LiteralArgumentBuilder<class_2168> buildNode() {
        // Returns only the claims literal; the caller attaches it under the parent command.
        return class_2170.method_9247("claims")
                .then(class_2170.method_9247("status")
                        .executes(context -> showStatus(context.getSource())))
                .then(class_2170.method_9247("charge")
                        .executes(context -> chargeNow(context.getSource())));
    }

    private static int showStatus(class_2168 source) {
        ClaimService claims = MiguelEconomy.getClaimService();
        EconomyService economy = MiguelEconomy.getEconomyService();
        EconomyConfig config = economy.getConfig();
        MinecraftServer server = source.method_9211();

        // DurationText gets seconds here and for the next-charge line: the interval in minutes
        // times 60, so 30 minutes becomes 1800.
        source.method_9226(() -> config.isClaimEnabled()
                ? class_2561.method_43470("Claim upkeep is enabled: ")
                        .method_10852(MoneyText.of(economy, config.getClaimCostPerChunk()))
                        .method_10852(class_2561.method_43470(" per chunk every "
                                + DurationText.of(config.getClaimIntervalMinutes() * 60L) + "."))
                : class_2561.method_43470("Claim upkeep is disabled."), false);
        // With no registered provider the joined text is empty and "none" is shown.
        String providers = claims.getProviders().stream().map(ClaimProvider::getName).collect(Collectors.joining(", "));
        source.method_9226(() -> class_2561.method_43470("Providers: " + (providers.isEmpty() ? "none" : providers)), false);

        // Owners are listed by name, so the lines keep a stable order.
        List<Map.Entry<String, Integer>> owners = claims.countClaims(server).entrySet().stream()
                .map(entry -> Map.entry(ClaimService.ownerName(server, entry.getKey()), entry.getValue()))
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(String::toLowerCase)))
                .toList();
        // Example: owners with 3 and 5 chunks give "Claimed chunks: 8 by 2 owner(s):" followed by
        // one line each. With no owners the header ends in a period and no lines follow.
        int chunks = owners.stream().mapToInt(Map.Entry::getValue).sum();
        source.method_9226(() -> class_2561.method_43470("Claimed chunks: " + chunks + " by " + owners.size() + " owner(s)"
                + (owners.isEmpty() ? "." : ":")), false);
        for (Map.Entry<String, Integer> owner : owners) {
            source.method_9226(() -> class_2561.method_43470(" - " + owner.getKey() + ": " + owner.getValue()), false);
        }
        // Shown only when upkeep is on; secondsUntilNextCharge rounds up, so any leftover
        // milliseconds show as a whole second.
        if (config.isClaimEnabled()) {
            source.method_9226(() -> class_2561.method_43470("Next charge in "
                    + DurationText.of(claims.secondsUntilNextCharge()) + "."), false);
        }
        return chunks;
    }

    private static int chargeNow(class_2168 source) {
        EconomyService economy = MiguelEconomy.getEconomyService();
        // Refuses and returns 0 while upkeep is off, so nothing is withdrawn.
        if (!economy.getConfig().isClaimEnabled()) {
            source.method_9213(class_2561.method_43470("Claim upkeep is disabled."));
            return 0;
        }
        // Charging now also restarts the interval, so the next automatic charge comes a full
        // interval after this one.
        ClaimService.ChargeSummary summary = MiguelEconomy.getClaimService().charge(source.method_9211());
        source.method_9226(() -> class_2561.method_43470("Charged " + summary.paid() + " owner(s) ")
                .method_10852(MoneyText.of(economy, summary.total()))
                .method_10852(class_2561.method_43470(" in claim upkeep; " + summary.unpaid() + " could not pay.")), true);
        // Owners who could not pay are not counted in the result.
        return summary.paid();
    }
}
