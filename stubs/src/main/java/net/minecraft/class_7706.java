// Stand-in for Minecraft's ItemGroups: keys of the vanilla creative tabs.
package net.minecraft;

public final class class_7706 {
    /** FUNCTIONAL */
    public static final class_5321<class_1761> field_40197 =
            new class_5321<>(class_2960.method_60654("item_group"), class_2960.method_60654("functional_blocks"));
}
