/*
 * Defines the two payloads of the main menu: the server sends the list of section ids, and the
 * client sends back the id of the one picked. Each pairs a TYPE id in the "migueleconomy"
 * namespace with a hand-written codec that reads fields in the order it writes them.
 */
package com.elrezo.economy.menu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Network payload definitions for the main menu: the sections on offer and the one picked.
 */
public class MenuPackets {

    /** The section ids the menu offers, in display order. */
    public record MenuSnapshotPayload(List<String> sections) implements class_8710 {

        public static final class_8710.class_9154<MenuSnapshotPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "menu_snapshot"));

        public static final class_9139<class_9129, MenuSnapshotPayload> CODEC =
                new class_9139<>() {

                    @Override
                    public MenuSnapshotPayload decode(class_9129 buf) {
                        // A count comes before the strings. A count of 0 decodes to an empty
                        // section list.
                        int count = buf.method_10816();
                        List<String> sections = new ArrayList<>(count);
                        for (int i = 0; i < count; i++) {
                            // Strings come back in the order they were sent, which is the order
                            // the menu shows them.
                            sections.add(buf.method_19772());
                        }
                        return new MenuSnapshotPayload(sections);
                    }

                    @Override
                    public void encode(class_9129 buf, MenuSnapshotPayload payload) {
                        // The size must be written before the strings so decode knows how many to
                        // read.
                        buf.method_10804(payload.sections().size());
                        for (String section : payload.sections()) {
                            buf.method_10814(section);
                        }
                    }
                };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Sent by the client when the player picks a section of the menu. */
    public record MenuSelectPayload(String sectionId) implements class_8710 {

        public static final class_8710.class_9154<MenuSelectPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "menu_select"));

        public static final class_9139<class_9129, MenuSelectPayload> CODEC =
                new class_9139<>() {

                    @Override
                    public MenuSelectPayload decode(class_9129 buf) {
                        // The id is taken as sent, with no checking here.
                        // MenuActionHandler.handleSelect ignores any id outside its own section
                        // list.
                        return new MenuSelectPayload(buf.method_19772());
                    }

                    @Override
                    public void encode(class_9129 buf, MenuSelectPayload payload) {
                        buf.method_10814(payload.sectionId());
                    }
                };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }
}
