/*
 * Defines the six payload records that carry shop data over the network, each with a TYPE id and a
 * CODEC. Both snapshot payloads share one layout: a category count, then per category its id,
 * name, icon identifier and entry count, then per entry the template stack followed by display
 * name, prices, quantity, flags, pressure change and owned count, and finally balance, currency
 * symbol and name, and three money style values. Decoding rebuilds ShopCategory and ShopEntry
 * objects, deriving each item id from its decoded stack. The other payloads are flat field lists,
 * with history samples count-prefixed.
 */
package com.elrezo.economy.shop;

import com.elrezo.economy.compat.RegistryCompat;
import com.elrezo.economy.economy.MoneyFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Network payload definitions for the shop screens: shop snapshots, buy/sell actions,
 * shop block configuration and price history.
 */
public class ShopPackets {

    // ════════════════════════════════════════════════════════
    //  Snapshot
    // ════════════════════════════════════════════════════════

    public record ShopSnapshotPayload(ShopSnapshot snapshot) implements class_8710 {

        /**
         * Each TYPE pairs the shared namespace with a path no other payload here uses;
         * method_56479 returns it for its record.
         */
        public static final class_8710.class_9154<ShopSnapshotPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "shop_snapshot"));

        /**
         * Encode and decode must stay in lockstep field by field, since nothing in the stream
         * names a field; a value added on one side at any other position shifts every later read.
         */
        public static final class_9139<class_9129, ShopSnapshotPayload> CODEC =
                new class_9139<>() {

                    @Override
                    public ShopSnapshotPayload decode(class_9129 buf) {
                        // Counts read from the stream size the lists and bound the loops; a count
                        // of zero yields an empty list.
                        int catCount = buf.method_10816();
                        List<ShopCategory> categories = new ArrayList<>(catCount);

                        for (int c = 0; c < catCount; c++) {
                            String catId   = buf.method_19772();
                            String catName = buf.method_19772();
                            // The icon travels as a class_2960: encode gets it by
                            // RegistryCompat.parse of the stored icon id, and decode keeps its
                            // toString form as the id and resolves the item separately.
                            class_2960 iconLoc = buf.method_10810();
                            String iconId = iconLoc.toString();

                            int itemCount = buf.method_10816();
                            List<ShopEntry> entries = new ArrayList<>(itemCount);

                            for (int i = 0; i < itemCount; i++) {
                                // The stack is read first in each entry and the item id is not
                                // sent: it is rebuilt from the decoded stack's method_7909 through
                                // RegistryCompat.itemKey, so the receiver's id is whatever that
                                // key prints.
                                class_1799 template = class_1799.field_48349.decode(buf);
                                String itemId = RegistryCompat.itemKey(template.method_7909()).toString();
                                String displayName = buf.method_19772();
                                double buyPrice    = buf.readDouble();
                                double sellPrice   = buf.readDouble();
                                int quantity       = buf.method_10816();
                                boolean canBuy     = buf.readBoolean();
                                boolean canSell    = buf.readBoolean();
                                boolean dynamic    = buf.readBoolean();
                                double pressureChange = buf.readDouble();
                                int ownedCount = buf.method_10816();

                                // The eleven-argument constructor leaves all seven pricing
                                // overrides and the item data null, since none of them are in the
                                // stream; hasItemData is false for every decoded entry.
                                ShopEntry entry = new ShopEntry(itemId, template.method_7909(), displayName,
                                        buyPrice, sellPrice, quantity, canBuy, canSell, dynamic, pressureChange, ownedCount);
                                // Installing the decoded stack as template lets templateStack and
                                // displayStack use it; an empty decoded stack leaves no template,
                                // so the entry falls back to its item.
                                entry.resolveTemplate(template);
                                entries.add(entry);
                            }

                            // Resolved once per category from the identifier read above; what
                            // comes back for an unknown identifier is up to
                            // RegistryCompat.itemById.
                            class_1792 iconItem = RegistryCompat.itemById(iconLoc);
                            categories.add(new ShopCategory(catId, catName, iconId, iconItem, entries));
                        }

                        // The trailer follows the last category: balance, symbol and name, then
                        // the money style.
                        long balance = buf.method_10792();
                        String symbol = buf.method_19772();
                        String name   = buf.method_19772();
                        // Arguments are read in encode's order: compactEnabled, compactThreshold,
                        // maxDecimals.
                        MoneyFormat.Style moneyStyle = new MoneyFormat.Style(
                                buf.readBoolean(),
                                buf.method_10792(),
                                buf.method_10816()
                        );

                        return new ShopSnapshotPayload(new ShopSnapshot(categories, balance, symbol, name, moneyStyle));
                    }

                    @Override
                    public void encode(class_9129 buf, ShopSnapshotPayload payload) {
                        // Mirrors decode; the block config payload repeats this layout after its
                        // position, so a change here needs the same change there and in both
                        // decoders to keep them in step.
                        ShopSnapshot snap = payload.snapshot;
                        List<ShopCategory> cats = snap.getCategories();
                        buf.method_10804(cats.size());
                        for (ShopCategory cat : cats) {
                            buf.method_10814(cat.getId());
                            buf.method_10814(cat.getName());
                            buf.method_10812(RegistryCompat.parse(cat.getIconId()));

                            List<ShopEntry> entries = cat.getItems();
                            buf.method_10804(entries.size());
                            for (ShopEntry entry : entries) {
                                // Sends templateStack(), so an entry with no template sends a new
                                // class_1799 built from its item, and the receiver derives the
                                // item id from that.
                                class_1799.field_48349.encode(buf, entry.templateStack());
                                buf.method_10814(entry.getDisplayName());
                                buf.method_52940(entry.getBuyPrice());
                                buf.method_52940(entry.getSellPrice());
                                buf.method_10804(entry.getQuantity());
                                buf.method_52964(entry.isCanBuy());
                                buf.method_52964(entry.isCanSell());
                                buf.method_52964(entry.isDynamic());
                                buf.method_52940(entry.getPressureChange());
                                buf.method_10804(entry.getOwnedCount());
                            }
                        }

                        // The balance and compactThreshold go through method_10791, matching the
                        // method_10792 reads in decode.
                        buf.method_10791(snap.getPlayerBalance());
                        buf.method_10814(snap.getCurrencySymbol());
                        buf.method_10814(snap.getCurrencyName());
                        buf.method_52964(snap.getMoneyStyle().compactEnabled());
                        buf.method_10791(snap.getMoneyStyle().compactThreshold());
                        buf.method_10804(snap.getMoneyStyle().maxDecimals());
                    }
                };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    // ════════════════════════════════════════════════════════
    //  Action
    // ════════════════════════════════════════════════════════

    public record ShopActionPayload(String action, String categoryId, String itemId,
                                    long displayedPrice, int tradeCount) implements class_8710 {

        public static final class_8710.class_9154<ShopActionPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "shop_action"));

        /**
         * Flat layout in record order: three strings, then displayedPrice and tradeCount; no
         * class_1799 is written, and the buffer type is class_2540.
         */
        public static final class_9139<class_2540, ShopActionPayload> CODEC =
                new class_9139<>() {

                    @Override
                    public ShopActionPayload decode(class_2540 buf) {
                        // Arguments are read in record component order, the same order encode
                        // writes them.
                        return new ShopActionPayload(
                                buf.method_19772(),
                                buf.method_19772(),
                                buf.method_19772(),
                                buf.method_10792(),
                                buf.method_10816()
                        );
                    }

                    @Override
                    public void encode(class_2540 buf, ShopActionPayload payload) {
                        buf.method_10814(payload.action());
                        buf.method_10814(payload.categoryId());
                        buf.method_10814(payload.itemId());
                        // displayedPrice is a long, unlike the double prices carried in snapshot
                        // entries.
                        buf.method_10791(payload.displayedPrice());
                        buf.method_10804(payload.tradeCount());
                    }
                };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    // ════════════════════════════════════════════════════════
    //  Shop Block Config Snapshot
    // ════════════════════════════════════════════════════════

    public record ShopBlockConfigSnapshotPayload(class_2338 pos, ShopSnapshot snapshot,
                                                 String selectedCategoryId, String selectedItemId,
                                                 String ownerName, int blockTier, String mode) implements class_8710 {

        public static final class_8710.class_9154<ShopBlockConfigSnapshotPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655(
                        "migueleconomy", "shop_block_config_snapshot"));

        /**
         * Layout: position, then the full ShopSnapshotPayload layout, then selectedCategoryId,
         * selectedItemId, ownerName, blockTier and mode.
         */
        public static final class_9139<class_9129, ShopBlockConfigSnapshotPayload> CODEC =
                new class_9139<>() {

                    @Override
                    public ShopBlockConfigSnapshotPayload decode(class_9129 buf) {
                        // Position comes first because encode writes it before the category count.
                        class_2338 pos = buf.method_10811();
                        int catCount = buf.method_10816();
                        List<ShopCategory> categories = new ArrayList<>(catCount);

                        for (int c = 0; c < catCount; c++) {
                            String catId   = buf.method_19772();
                            String catName = buf.method_19772();
                            class_2960 iconLoc = buf.method_10810();
                            String iconId = iconLoc.toString();

                            int itemCount = buf.method_10816();
                            List<ShopEntry> entries = new ArrayList<>(itemCount);

                            for (int i = 0; i < itemCount; i++) {
                                class_1799 template = class_1799.field_48349.decode(buf);
                                String itemId = RegistryCompat.itemKey(template.method_7909()).toString();
                                String displayName = buf.method_19772();
                                double buyPrice    = buf.readDouble();
                                double sellPrice   = buf.readDouble();
                                int quantity       = buf.method_10816();
                                boolean canBuy     = buf.readBoolean();
                                boolean canSell    = buf.readBoolean();
                                boolean dynamic    = buf.readBoolean();
                                double pressureChange = buf.readDouble();
                                int ownedCount = buf.method_10816();

                                // Same construction as the snapshot decoder, so these entries also
                                // lack overrides and item data.
                                ShopEntry entry = new ShopEntry(itemId, template.method_7909(), displayName,
                                        buyPrice, sellPrice, quantity, canBuy, canSell, dynamic, pressureChange, ownedCount);
                                entry.resolveTemplate(template);
                                entries.add(entry);
                            }

                            class_1792 iconItem = RegistryCompat.itemById(iconLoc);
                            categories.add(new ShopCategory(catId, catName, iconId, iconItem, entries));
                        }

                        long balance = buf.method_10792();
                        String symbol = buf.method_19772();
                        String name   = buf.method_19772();
                        MoneyFormat.Style moneyStyle = new MoneyFormat.Style(
                                buf.readBoolean(),
                                buf.method_10792(),
                                buf.method_10816()
                        );

                        // The five selection fields follow the money style, in the order encode
                        // writes them at its end.
                        String selectedCategoryId = buf.method_19772();
                        String selectedItemId = buf.method_19772();
                        String ownerName = buf.method_19772();
                        int blockTier = buf.method_10816();
                        String mode = buf.method_19772();

                        return new ShopBlockConfigSnapshotPayload(
                                pos,
                                new ShopSnapshot(categories, balance, symbol, name, moneyStyle),
                                selectedCategoryId,
                                selectedItemId,
                                ownerName,
                                blockTier,
                                mode
                        );
                    }

                    @Override
                    public void encode(class_9129 buf, ShopBlockConfigSnapshotPayload payload) {
                        // Position goes ahead of the category count, matching the first read in
                        // decode.
                        buf.method_10807(payload.pos());
                        ShopSnapshot snap = payload.snapshot();
                        List<ShopCategory> cats = snap.getCategories();
                        buf.method_10804(cats.size());
                        for (ShopCategory cat : cats) {
                            buf.method_10814(cat.getId());
                            buf.method_10814(cat.getName());
                            buf.method_10812(RegistryCompat.parse(cat.getIconId()));

                            List<ShopEntry> entries = cat.getItems();
                            buf.method_10804(entries.size());
                            for (ShopEntry entry : entries) {
                                // As in the snapshot encoder, templateStack() is written, so
                                // entries lacking a template send one built from their item.
                                class_1799.field_48349.encode(buf, entry.templateStack());
                                buf.method_10814(entry.getDisplayName());
                                buf.method_52940(entry.getBuyPrice());
                                buf.method_52940(entry.getSellPrice());
                                buf.method_10804(entry.getQuantity());
                                buf.method_52964(entry.isCanBuy());
                                buf.method_52964(entry.isCanSell());
                                buf.method_52964(entry.isDynamic());
                                buf.method_52940(entry.getPressureChange());
                                buf.method_10804(entry.getOwnedCount());
                            }
                        }

                        buf.method_10791(snap.getPlayerBalance());
                        buf.method_10814(snap.getCurrencySymbol());
                        buf.method_10814(snap.getCurrencyName());
                        buf.method_52964(snap.getMoneyStyle().compactEnabled());
                        buf.method_10791(snap.getMoneyStyle().compactThreshold());
                        buf.method_10804(snap.getMoneyStyle().maxDecimals());
                        buf.method_10814(payload.selectedCategoryId());
                        buf.method_10814(payload.selectedItemId());
                        buf.method_10814(payload.ownerName());
                        buf.method_10804(payload.blockTier());
                        buf.method_10814(payload.mode());
                    }
                };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    // ════════════════════════════════════════════════════════
    //  Shop Block Select Item
    // ════════════════════════════════════════════════════════

    public record ShopBlockSelectItemPayload(class_2338 pos, String categoryId,
                                              String itemId, String mode) implements class_8710 {

        public static final class_8710.class_9154<ShopBlockSelectItemPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655(
                        "migueleconomy", "shop_block_select_item"));

        /**
         * Four fields in record order: position, categoryId, itemId, mode.
         */
        public static final class_9139<class_2540, ShopBlockSelectItemPayload> CODEC =
                new class_9139<>() {

                    @Override
                    public ShopBlockSelectItemPayload decode(class_2540 buf) {
                        // Read order matches encode: position first, then the three strings.
                        return new ShopBlockSelectItemPayload(
                                buf.method_10811(),
                                buf.method_19772(),
                                buf.method_19772(),
                                buf.method_19772()
                        );
                    }

                    @Override
                    public void encode(class_2540 buf, ShopBlockSelectItemPayload payload) {
                        buf.method_10807(payload.pos());
                        buf.method_10814(payload.categoryId());
                        buf.method_10814(payload.itemId());
                        buf.method_10814(payload.mode());
                    }
                };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Carries only the category and item ids whose history is asked for.
     */
    public record PriceHistoryRequestPayload(String categoryId, String itemId) implements class_8710 {

        public static final class_8710.class_9154<PriceHistoryRequestPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "price_history_request"));

        /**
         * The composite codec writes and reads the pairs in the order listed, so categoryId
         * precedes itemId on the wire and PriceHistoryRequestPayload::new receives them in that
         * order; field_48554 serves both strings.
         */
        public static final class_9139<class_2540, PriceHistoryRequestPayload> CODEC =
                class_9139.method_56435(
                        class_9135.field_48554, PriceHistoryRequestPayload::categoryId,
                        class_9135.field_48554, PriceHistoryRequestPayload::itemId,
                        PriceHistoryRequestPayload::new
                );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record PriceHistoryResponsePayload(String categoryId, String itemId, boolean canBuy, boolean canSell,
                                              long currentBuyPrice, long currentSellPrice,
                                              List<ShopPriceService.PriceHistorySample> samples) implements class_8710 {

        public static final class_8710.class_9154<PriceHistoryResponsePayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "price_history_response"));

        /**
         * Header fields, then a count-prefixed list of samples.
         */
        public static final class_9139<class_2540, PriceHistoryResponsePayload> CODEC =
                new class_9139<>() {
                    @Override
                    public PriceHistoryResponsePayload decode(class_2540 buf) {
                        String categoryId = buf.method_19772();
                        String itemId = buf.method_19772();
                        boolean canBuy = buf.readBoolean();
                        boolean canSell = buf.readBoolean();
                        long currentBuyPrice = buf.method_10792();
                        long currentSellPrice = buf.method_10792();
                        // Each sample is three longs, timestamp, buy price and sell price, in the
                        // order encode writes them.
                        int sampleCount = buf.method_10816();
                        List<ShopPriceService.PriceHistorySample> samples = new ArrayList<>(sampleCount);
                        for (int i = 0; i < sampleCount; i++) {
                            samples.add(new ShopPriceService.PriceHistorySample(
                                    buf.method_10792(),
                                    buf.method_10792(),
                                    buf.method_10792()
                            ));
                        }
                        // Goes through the canonical constructor, so the decoded list is also
                        // passed through List.copyOf.
                        return new PriceHistoryResponsePayload(categoryId, itemId, canBuy, canSell,
                                currentBuyPrice, currentSellPrice, samples);
                    }

                    @Override
                    public void encode(class_2540 buf, PriceHistoryResponsePayload payload) {
                        buf.method_10814(payload.categoryId());
                        buf.method_10814(payload.itemId());
                        buf.method_52964(payload.canBuy());
                        buf.method_52964(payload.canSell());
                        buf.method_10791(payload.currentBuyPrice());
                        buf.method_10791(payload.currentSellPrice());
                        // The count written is the size of the list the record holds, matching the
                        // loop that follows.
                        buf.method_10804(payload.samples().size());
                        for (ShopPriceService.PriceHistorySample sample : payload.samples()) {
                            buf.method_10791(sample.timestampMillis());
                            buf.method_10791(sample.buyPrice());
                            buf.method_10791(sample.sellPrice());
                        }
                    }
                };

        /**
         * List.copyOf stores an unmodifiable list and throws NullPointerException for a null list
         * or a null sample, both for payloads built locally and for decoded ones.
         */
        public PriceHistoryResponsePayload {
            samples = List.copyOf(samples);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }
}
