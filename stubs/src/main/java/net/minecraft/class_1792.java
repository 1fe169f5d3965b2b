// Stand-in for Minecraft's Item: an item type (every stack holds up to 64 here).
package net.minecraft;

public class class_1792 implements class_1935 {
    public class_1792(class_1793 settings) {
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }

    /** use(world, player, hand): PASS unless an item overrides it */
    public class_1269 method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        return class_1269.field_5811;
    }

    /** getName: vanilla items by their English name ("Oak Log"), others by translation key */
    public class_2561 method_63680() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        if (id == null) return class_2561.method_43470("Item");
        if (!id.method_12836().equals("minecraft")) {
            String kind = this instanceof class_1747 ? "block." : "item.";
            return class_2561.method_43471(kind + id.method_12836() + "." + id.method_12832());
        }
        // Spells vanilla names out from the id here; Minecraft translates vanilla names too.
        StringBuilder name = new StringBuilder();
        for (String word : id.method_12832().split("_")) {
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return class_2561.method_43470(name.toString());
    }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return id == null ? super.toString() : id.toString();
    }

    /** Item.Settings */
    public static class class_1793 {
        /** useBlockPrefixedTranslationKey (the stand-in has no translation keys) */
        public class_1793 method_63685() {
            return this;
        }

        /** registryKey (required since 1.21.2; the stand-in only accepts it) */
        public class_1793 method_63686(class_5321<class_1792> key) {
            return this;
        }
    }
}
