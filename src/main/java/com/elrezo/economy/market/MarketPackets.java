/*
 * Defines the custom payloads of the player market and how each one is turned into bytes and back.
 * The server sends a MarketSnapshotPayload to show the market. The client answers with one of the
 * four request payloads, and the server replies with a buy result or an action result. Every
 * payload pairs a TYPE id under the "migueleconomy" namespace with a CODEC, and method_56479 hands
 * back that TYPE so the id can be matched to its codec. Both sides must register the same pairs.
 * Each codec reads fields in exactly the order it writes them, so changing one side alone corrupts
 * every field that follows.
 */
package com.elrezo.economy.market;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Network payload definitions for the player market: snapshots, buying, listing and managing
 * listings, and the results sent back.
 */
public class MarketPackets {

    // ════════════════════════════════════════════════════════
    //  Snapshot
    // ════════════════════════════════════════════════════════

    public record MarketSnapshotPayload(MarketSnapshot snapshot) implements class_8710 {

        /**
         * The path "market_snapshot" must differ from every other payload path in this namespace,
         * or two payloads would share one id.
         */
        public static final class_8710.class_9154<MarketSnapshotPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "market_snapshot"));

        /**
         * Written by hand because a listing list of any length is followed by a single balance. It
         * is typed on class_9129, the buffer that the item stack codec below is given.
         */
        public static final class_9139<class_9129, MarketSnapshotPayload> CODEC =
                new class_9139<>() {

                    @Override
                    public MarketSnapshotPayload decode(class_9129 buf) {
                        // Read in exactly the order encode writes.
                        int count = buf.method_10816();
                        // The count read first sizes the list. An empty market arrives as a count
                        // of 0 and gives an empty list, and the balance is still read after it.
                        List<MarketSnapshot.Listing> listings = new ArrayList<>(count);
                        // Each listing is read as id, seller name, stack, price and own flag, in
                        // the same order the encode loop writes them.
                        for (int i = 0; i < count; i++) {
                            String id = buf.method_19772();
                            String sellerName = buf.method_19772();
                            class_1799 stack = class_1799.field_48349.decode(buf);
                            long price = buf.method_10792();
                            // The own flag is read exactly as the server wrote it for the viewer
                            // receiving this snapshot; decode does not work it out.
                            boolean own = buf.readBoolean();
                            listings.add(new MarketSnapshot.Listing(id, sellerName, stack, price, own));
                        }
                        // The balance is the last field on the wire, so it is read only after
                        // every listing. For example, two listings arrive as count 2, then two
                        // five-field groups, then the balance. MarketSnapshot's constructor then
                        // copies the list.
                        return new MarketSnapshotPayload(new MarketSnapshot(listings, buf.method_10792()));
                    }

                    @Override
                    public void encode(class_9129 buf, MarketSnapshotPayload payload) {
                        MarketSnapshot snap = payload.snapshot();
                        // Writing the size first tells decode how many listing groups come before
                        // the trailing balance.
                        buf.method_10804(snap.listings().size());
                        for (MarketSnapshot.Listing listing : snap.listings()) {
                            buf.method_10814(listing.id());
                            buf.method_10814(listing.sellerName());
                            class_1799.field_48349.encode(buf, listing.stack());
                            buf.method_10791(listing.price());
                            buf.method_52964(listing.own());
                        }
                        // Written after the loop, so it stays last whatever the listing count.
                        buf.method_10791(snap.playerBalance());
                    }
                };

        /**
         * Returns the same TYPE instance the payload is registered under, which lets the network
         * layer find CODEC for it.
         */
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    // ════════════════════════════════════════════════════════
    //  Requests
    // ════════════════════════════════════════════════════════

    /**
     * Client-to-server request to open the market; it carries no data.
     */
    public record OpenMarketRequestPayload() implements class_8710 {

        public static final class_8710.class_9154<OpenMarketRequestPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "open_market_request"));

        /**
         * Encode writes nothing and decode reads nothing, so the packet is only its id. Each
         * decode builds a fresh empty record.
         */
        public static final class_9139<class_2540, OpenMarketRequestPayload> CODEC =
                new class_9139<>() {

                    @Override
                    public OpenMarketRequestPayload decode(class_2540 buf) {
                        return new OpenMarketRequestPayload();
                    }

                    @Override
                    public void encode(class_2540 buf, OpenMarketRequestPayload payload) {
                    }
                };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Buys one whole listing; displayedPrice is the price the client showed, so a listing
     * repriced in the meantime is refused.
     */
    public record MarketBuyRequestPayload(String listingId, long displayedPrice) implements class_8710 {

        public static final class_8710.class_9154<MarketBuyRequestPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "market_buy_request"));

        public static final class_9139<class_2540, MarketBuyRequestPayload> CODEC =
                new class_9139<>() {

                    @Override
                    public MarketBuyRequestPayload decode(class_2540 buf) {
                        // Java evaluates constructor arguments left to right, so the listing id is
                        // read before the price, matching the order encode writes them.
                        return new MarketBuyRequestPayload(buf.method_19772(), buf.method_10792());
                    }

                    @Override
                    public void encode(class_2540 buf, MarketBuyRequestPayload payload) {
                        buf.method_10814(payload.listingId());
                        buf.method_10791(payload.displayedPrice());
                    }
                };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Lists quantity items from one main-inventory slot at price.
     */
    public record CreateMarketListingRequestPayload(int inventorySlot, int quantity, long price) implements class_8710 {

        public static final class_8710.class_9154<CreateMarketListingRequestPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "create_market_listing_request"));

        public static final class_9139<class_2540, CreateMarketListingRequestPayload> CODEC =
                new class_9139<>() {

                    @Override
                    public CreateMarketListingRequestPayload decode(class_2540 buf) {
                        // Slot and quantity are both integers. If they were swapped on one side
                        // only, the packet would still decode without error but would list from
                        // the wrong slot or with the wrong amount.
                        return new CreateMarketListingRequestPayload(
                                buf.method_10816(),
                                buf.method_10816(),
                                buf.method_10792()
                        );
                    }

                    @Override
                    public void encode(class_2540 buf, CreateMarketListingRequestPayload payload) {
                        buf.method_10804(payload.inventorySlot());
                        buf.method_10804(payload.quantity());
                        // The price goes last, after the two integers, to match decode.
                        buf.method_10791(payload.price());
                    }
                };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * One packet for every change to a listing: action "cancel" ignores value, action "price"
     * uses it as the new price.
     */
    public record MarketManageListingRequestPayload(String action, String listingId, long value) implements class_8710 {

        public static final class_8710.class_9154<MarketManageListingRequestPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "market_manage_listing_request"));

        public static final class_9139<class_2540, MarketManageListingRequestPayload> CODEC =
                new class_9139<>() {

                    @Override
                    public MarketManageListingRequestPayload decode(class_2540 buf) {
                        // The read order is action, then listing id, then value. The value is on
                        // the wire even for "cancel", which ignores it.
                        return new MarketManageListingRequestPayload(
                                buf.method_19772(),
                                buf.method_19772(),
                                buf.method_10792()
                        );
                    }

                    @Override
                    public void encode(class_2540 buf, MarketManageListingRequestPayload payload) {
                        buf.method_10814(payload.action());
                        buf.method_10814(payload.listingId());
                        buf.method_10791(payload.value());
                    }
                };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    // ════════════════════════════════════════════════════════
    //  Results
    // ════════════════════════════════════════════════════════

    public record MarketBuyResultPayload(boolean success, String message) implements class_8710 {

        public static final class_8710.class_9154<MarketBuyResultPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "market_buy_result"));

        /**
         * Built from two field codecs. Encode writes success first, taken from the accessor, then
         * message. Decode passes both back to the constructor in that order.
         */
        public static final class_9139<class_2540, MarketBuyResultPayload> CODEC =
                class_9139.method_56435(
                        class_9135.field_48547, MarketBuyResultPayload::success,
                        class_9135.field_48554, MarketBuyResultPayload::message,
                        MarketBuyResultPayload::new
                );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Has the same two fields and codec shape as the buy result, but its own id
     * "market_action_result", so the two replies arrive as different payload types.
     */
    public record MarketActionResultPayload(boolean success, String message) implements class_8710 {

        public static final class_8710.class_9154<MarketActionResultPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "market_action_result"));

        public static final class_9139<class_2540, MarketActionResultPayload> CODEC =
                class_9139.method_56435(
                        class_9135.field_48547, MarketActionResultPayload::success,
                        class_9135.field_48554, MarketActionResultPayload::message,
                        MarketActionResultPayload::new
                );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }
}
