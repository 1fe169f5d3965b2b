/*
 * Defines each order message as a record payload with a TYPE, built from the "migueleconomy"
 * namespace and its own path, and a CODEC that turns the record into buffer values and back. The
 * snapshot payload writes a list of orders field by field and then the player's balance. The
 * request payloads carry ids, amounts and prices, and the four result payloads share one
 * success-flag-and-message shape. Each method_56479 returns its record's TYPE, which pairs a
 * received payload with the codec that reads it. The buffer holds no field names, so encode and
 * decode for a payload must handle the same fields in the same order.
 */
package com.elrezo.economy.order;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Network payload definitions for buy orders: snapshots, creating, fulfilling, claiming and
 * cancelling orders, and the results sent back.
 */
public class OrderPackets {

    // ════════════════════════════════════════════════════════
    //  Snapshot
    // ════════════════════════════════════════════════════════

    public record OrdersSnapshotPayload(OrdersSnapshot snapshot) implements class_8710 {

        /**
         * The namespace and path together form the id, and each payload in this file uses a
         * distinct path, so no two share an id.
         */
        public static final class_8710.class_9154<OrdersSnapshotPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "orders_snapshot"));

        /**
         * Built by hand because the payload is a count-prefixed list of orders followed by one
         * balance, a layout that a fixed composite of components does not describe.
         */
        public static final class_9139<class_9129, OrdersSnapshotPayload> CODEC =
                new class_9139<>() {

                    @Override
                    public OrdersSnapshotPayload decode(class_9129 buf) {
                        // Read in exactly the order encode writes.
                        int count = buf.method_10816();
                        // count is the list size that encode wrote first; a count of zero gives an
                        // empty list and skips the loop, and the balance is still read after it.
                        List<OrdersSnapshot.Order> orders = new ArrayList<>(count);
                        for (int i = 0; i < count; i++) {
                            // Java evaluates arguments left to right, so these nine reads happen
                            // in the order encode writes them: three strings, three ints, one
                            // long, then two booleans. The Order constructor's parameters must
                            // follow that same order, or values of matching type, such as the
                            // three strings, land in the wrong fields without any error.
                            orders.add(new OrdersSnapshot.Order(
                                    buf.method_19772(),
                                    buf.method_19772(),
                                    buf.method_19772(),
                                    buf.method_10816(),
                                    buf.method_10816(),
                                    buf.method_10816(),
                                    buf.method_10792(),
                                    buf.readBoolean(),
                                    buf.readBoolean()
                            ));
                        }
                        // The balance is the last value in the buffer, so it can only be read
                        // after the loop has consumed every order.
                        return new OrdersSnapshotPayload(new OrdersSnapshot(orders, buf.method_10792()));
                    }

                    @Override
                    public void encode(class_9129 buf, OrdersSnapshotPayload payload) {
                        OrdersSnapshot snap = payload.snapshot();
                        // The size goes first so that decode knows how many orders to read; two
                        // orders, for example, are written as 2, then two groups of nine values,
                        // then the balance.
                        buf.method_10804(snap.orders().size());
                        for (OrdersSnapshot.Order order : snap.orders()) {
                            buf.method_10814(order.id());
                            buf.method_10814(order.ownerName());
                            buf.method_10814(order.itemId());
                            // The three ints are written with method_10804 and read back with
                            // method_10816, the pair decode uses for every int here.
                            buf.method_10804(order.quantity());
                            buf.method_10804(order.delivered());
                            buf.method_10804(order.claimable());
                            // The price is a long, so it uses the method_10791 writer, which
                            // decode matches with method_10792 in the same position.
                            buf.method_10791(order.pricePerItem());
                            // The two flags are read back with readBoolean in this order, so
                            // swapping these two lines would swap own and open on the receiving
                            // side.
                            buf.method_52964(order.own());
                            buf.method_52964(order.open());
                        }
                        // Written once, after all orders, and not once per order.
                        buf.method_10791(snap.playerBalance());
                    }
                };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            // Returns the shared static constant, so every instance of this record reports the
            // same type.
            return TYPE;
        }
    }

    // ════════════════════════════════════════════════════════
    //  Requests
    // ════════════════════════════════════════════════════════

    /**
     * Client-to-server request to open the orders screen; it carries no data.
     */
    public record OpenOrdersRequestPayload() implements class_8710 {

        public static final class_8710.class_9154<OpenOrdersRequestPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "open_orders_request"));

        /**
         * The record has no components, so encode writes no bytes and decode reads none.
         */
        public static final class_9139<class_2540, OpenOrdersRequestPayload> CODEC =
                new class_9139<>() {

                    @Override
                    public OpenOrdersRequestPayload decode(class_2540 buf) {
                        // A fresh empty record is returned, since there is nothing in the buffer
                        // to fill it with; the payload's type alone makes up the request.
                        return new OpenOrdersRequestPayload();
                    }

                    @Override
                    public void encode(class_2540 buf, OpenOrdersRequestPayload payload) {
                    }
                };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Creates a buy order for quantity of the item id requestedItem at pricePerItem each.
     */
    public record CreateOrderRequestPayload(String requestedItem, int quantity, long pricePerItem) implements class_8710 {

        public static final class_8710.class_9154<CreateOrderRequestPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "create_order_request"));

        public static final class_9139<class_2540, CreateOrderRequestPayload> CODEC =
                new class_9139<>() {

                    @Override
                    public CreateOrderRequestPayload decode(class_2540 buf) {
                        // Reads the string, the int and then the long, matching the order encode
                        // writes them; a request for quantity 64 at price 10 puts the item id,
                        // then 64, then 10 into the buffer.
                        return new CreateOrderRequestPayload(buf.method_19772(), buf.method_10816(), buf.method_10792());
                    }

                    @Override
                    public void encode(class_2540 buf, CreateOrderRequestPayload payload) {
                        buf.method_10814(payload.requestedItem());
                        buf.method_10804(payload.quantity());
                        // The price is a long and uses the long writer, so decode must read it
                        // with the long reader as the third value.
                        buf.method_10791(payload.pricePerItem());
                    }
                };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Delivers items into an order; the displayed price lets the server refuse a stale one.
     */
    public record FulfillOrderRequestPayload(String orderId, long displayedPricePerItem, int amountToDeliver) implements class_8710 {

        public static final class_8710.class_9154<FulfillOrderRequestPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "fulfill_order_request"));

        public static final class_9139<class_2540, FulfillOrderRequestPayload> CODEC =
                new class_9139<>() {

                    @Override
                    public FulfillOrderRequestPayload decode(class_2540 buf) {
                        // The long price comes before the int amount here, mirroring encode, and
                        // the values reach the constructor in the record's own component order.
                        return new FulfillOrderRequestPayload(buf.method_19772(), buf.method_10792(), buf.method_10816());
                    }

                    @Override
                    public void encode(class_2540 buf, FulfillOrderRequestPayload payload) {
                        buf.method_10814(payload.orderId());
                        buf.method_10791(payload.displayedPricePerItem());
                        // Reversing these last two writes without changing decode would make
                        // decode read part of the amount as the price.
                        buf.method_10804(payload.amountToDeliver());
                    }
                };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record ClaimOrderItemsRequestPayload(String orderId) implements class_8710 {

        public static final class_8710.class_9154<ClaimOrderItemsRequestPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "claim_order_items_request"));

        /**
         * Composed from one component: the String codec paired with the getter for encoding and
         * with the constructor for decoding, so on the wire this payload is only the order id.
         */
        public static final class_9139<class_2540, ClaimOrderItemsRequestPayload> CODEC =
                class_9139.method_56434(class_9135.field_48554, ClaimOrderItemsRequestPayload::orderId, ClaimOrderItemsRequestPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record CancelOrderRequestPayload(String orderId) implements class_8710 {

        public static final class_8710.class_9154<CancelOrderRequestPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "cancel_order_request"));

        /**
         * Same single-String layout as the claim request; only the TYPE path differs, so the two
         * requests are told apart by type and not by content.
         */
        public static final class_9139<class_2540, CancelOrderRequestPayload> CODEC =
                class_9139.method_56434(class_9135.field_48554, CancelOrderRequestPayload::orderId, CancelOrderRequestPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    // ════════════════════════════════════════════════════════
    //  Results
    // ════════════════════════════════════════════════════════

    public record CreateOrderResultPayload(boolean success, String message) implements class_8710 {

        public static final class_8710.class_9154<CreateOrderResultPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "create_order_result"));

        /**
         * Composed from two components handled in order: the boolean codec for success, then the
         * String codec for message; decoding passes them to the constructor in that order.
         */
        public static final class_9139<class_2540, CreateOrderResultPayload> CODEC =
                class_9139.method_56435(
                        class_9135.field_48547, CreateOrderResultPayload::success,
                        class_9135.field_48554, CreateOrderResultPayload::message,
                        CreateOrderResultPayload::new
                );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record FulfillOrderResultPayload(boolean success, String message) implements class_8710 {

        public static final class_8710.class_9154<FulfillOrderResultPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "fulfill_order_result"));

        /**
         * Same boolean-then-String layout as the create result, so only the TYPE shows which
         * action the result answers.
         */
        public static final class_9139<class_2540, FulfillOrderResultPayload> CODEC =
                class_9139.method_56435(
                        class_9135.field_48547, FulfillOrderResultPayload::success,
                        class_9135.field_48554, FulfillOrderResultPayload::message,
                        FulfillOrderResultPayload::new
                );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record ClaimOrderItemsResultPayload(boolean success, String message) implements class_8710 {

        public static final class_8710.class_9154<ClaimOrderItemsResultPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "claim_order_items_result"));

        /**
         * Identical in layout to the other result codecs; only the record type and its TYPE path
         * set it apart.
         */
        public static final class_9139<class_2540, ClaimOrderItemsResultPayload> CODEC =
                class_9139.method_56435(
                        class_9135.field_48547, ClaimOrderItemsResultPayload::success,
                        class_9135.field_48554, ClaimOrderItemsResultPayload::message,
                        ClaimOrderItemsResultPayload::new
                );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record CancelOrderResultPayload(boolean success, String message) implements class_8710 {

        public static final class_8710.class_9154<CancelOrderResultPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "cancel_order_result"));

        /**
         * Same two-component layout as the other results: success is written first, then the
         * message.
         */
        public static final class_9139<class_2540, CancelOrderResultPayload> CODEC =
                class_9139.method_56435(
                        class_9135.field_48547, CancelOrderResultPayload::success,
                        class_9135.field_48554, CancelOrderResultPayload::message,
                        CancelOrderResultPayload::new
                );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }
}
