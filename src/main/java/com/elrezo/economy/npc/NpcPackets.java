/*
 * Defines six custom payloads for NPC traffic. Each is a record with its own channel id under the
 * migueleconomy namespace and a hand-written codec. In every codec, decode reads fields in exactly
 * the order encode writes them, so a field added or moved on one side must be added or moved the
 * same way on the other. NpcNetworkBridge sends the menu snapshot, banker snapshot and banker
 * result payloads to a player.
 */
package com.elrezo.economy.npc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Network payload definitions for NPCs: the ability menu, the choice made in it, and the banker
 * screen with its deposit, withdraw and result packets.
 */
public class NpcPackets {

    // ════════════════════════════════════════════════════════
    //  Menu
    // ════════════════════════════════════════════════════════

    /** The NPC's name and one label per ability, in definition order; the index picks one. */
    public record NpcMenuSnapshotPayload(String spawnId, String npcName, List<String> options) implements class_8710 {

        /**
         * Each record here uses its own path under the same namespace; two records sharing a path
         * would make their packets indistinguishable.
         */
        public static final class_8710.class_9154<NpcMenuSnapshotPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "npc_menu_snapshot"));

        public static final class_9139<class_2540, NpcMenuSnapshotPayload> CODEC =
                new class_9139<>() {
                    @Override
                    public NpcMenuSnapshotPayload decode(class_2540 buf) {
                        // Decode reads the spawn id, then the name, then a count and exactly that
                        // many labels, the same order encode writes them.
                        String spawnId = buf.method_19772();
                        String npcName = buf.method_19772();
                        int count = buf.method_10816();
                        List<String> options = new ArrayList<>(count);
                        for (int i = 0; i < count; i++) options.add(buf.method_19772());
                        return new NpcMenuSnapshotPayload(spawnId, npcName, options);
                    }

                    @Override
                    public void encode(class_2540 buf, NpcMenuSnapshotPayload payload) {
                        buf.method_10814(payload.spawnId());
                        buf.method_10814(payload.npcName());
                        // The size goes before the labels so decode knows how many strings follow;
                        // an empty list writes only a zero.
                        buf.method_10804(payload.options().size());
                        for (String option : payload.options()) buf.method_10814(option);
                    }
                };

        public NpcMenuSnapshotPayload {
            // List.copyOf makes an unmodifiable copy, so later changes to the caller's list never
            // reach the payload; it throws on a null list or a null label.
            options = List.copyOf(options);
        }

        /**
         * Every instance reports the shared TYPE constant, which ties the record to its channel
         * id.
         */
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * index is a position in the options list of the menu snapshot sent for the same spawnId.
     */
    public record NpcMenuSelectPayload(String spawnId, int index) implements class_8710 {

        public static final class_8710.class_9154<NpcMenuSelectPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "npc_menu_select"));

        public static final class_9139<class_2540, NpcMenuSelectPayload> CODEC =
                new class_9139<>() {
                    @Override
                    public NpcMenuSelectPayload decode(class_2540 buf) {
                        // Java evaluates constructor arguments left to right, so the spawn id is
                        // read before the index, matching encode.
                        return new NpcMenuSelectPayload(buf.method_19772(), buf.method_10816());
                    }

                    @Override
                    public void encode(class_2540 buf, NpcMenuSelectPayload payload) {
                        buf.method_10814(payload.spawnId());
                        buf.method_10804(payload.index());
                    }
                };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    // ════════════════════════════════════════════════════════
    //  Banker
    // ════════════════════════════════════════════════════════

    public record NpcBankerSnapshotPayload(long balance, String currencySymbol, String currencyName) implements class_8710 {

        public static final class_8710.class_9154<NpcBankerSnapshotPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "npc_banker_snapshot"));

        public static final class_9139<class_2540, NpcBankerSnapshotPayload> CODEC =
                new class_9139<>() {
                    @Override
                    public NpcBankerSnapshotPayload decode(class_2540 buf) {
                        // By the same left-to-right rule the balance is read first, then the
                        // symbol, then the name, in the order encode writes them.
                        return new NpcBankerSnapshotPayload(buf.method_10792(), buf.method_19772(), buf.method_19772());
                    }

                    @Override
                    public void encode(class_2540 buf, NpcBankerSnapshotPayload payload) {
                        buf.method_10791(payload.balance());
                        buf.method_10814(payload.currencySymbol());
                        buf.method_10814(payload.currencyName());
                    }
                };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Carries no data: every money item in the main inventory is deposited. */
    public record NpcBankerDepositAllPayload() implements class_8710 {

        public static final class_8710.class_9154<NpcBankerDepositAllPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "npc_banker_deposit_all"));

        public static final class_9139<class_2540, NpcBankerDepositAllPayload> CODEC =
                new class_9139<>() {
                    @Override
                    public NpcBankerDepositAllPayload decode(class_2540 buf) {
                        // Nothing is read, because the arrival of the packet is the whole request;
                        // a new empty record is built each time.
                        return new NpcBankerDepositAllPayload();
                    }

                    // Writes nothing, matching a decode that reads nothing; adding a field here
                    // needs a matching read above.
                    @Override
                    public void encode(class_2540 buf, NpcBankerDepositAllPayload payload) {
                    }
                };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** The amount is whatever the client sent; NpcBankerHandler checks it. */
    public record NpcBankerWithdrawPayload(long amount) implements class_8710 {

        public static final class_8710.class_9154<NpcBankerWithdrawPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "npc_banker_withdraw"));

        public static final class_9139<class_2540, NpcBankerWithdrawPayload> CODEC =
                new class_9139<>() {
                    @Override
                    public NpcBankerWithdrawPayload decode(class_2540 buf) {
                        // The amount arrives as a single long, and decoding applies no bounds to
                        // it.
                        return new NpcBankerWithdrawPayload(buf.method_10792());
                    }

                    @Override
                    public void encode(class_2540 buf, NpcBankerWithdrawPayload payload) {
                        buf.method_10791(payload.amount());
                    }
                };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Carries a success flag and a message about a banker action back to the player.
     */
    public record NpcBankerResultPayload(boolean success, String message) implements class_8710 {

        public static final class_8710.class_9154<NpcBankerResultPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "npc_banker_result"));

        public static final class_9139<class_2540, NpcBankerResultPayload> CODEC =
                new class_9139<>() {
                    @Override
                    public NpcBankerResultPayload decode(class_2540 buf) {
                        // The flag is read before the message, the same order encode writes them
                        // in.
                        return new NpcBankerResultPayload(buf.readBoolean(), buf.method_19772());
                    }

                    @Override
                    public void encode(class_2540 buf, NpcBankerResultPayload payload) {
                        buf.method_52964(payload.success());
                        buf.method_10814(payload.message());
                    }
                };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }
}
