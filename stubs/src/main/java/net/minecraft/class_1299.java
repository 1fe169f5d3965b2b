// Stand-in for Minecraft's EntityType: an id-named factory of entities.
package net.minecraft;

import java.util.function.BiFunction;

public class class_1299<T extends class_1297> {
    private final BiFunction<class_1299<T>, class_1937, T> factory;

    public class_1299(BiFunction<class_1299<T>, class_1937, T> factory) {
        this.factory = factory;
    }

    /** create(world, spawn reason) */
    public T method_5883(class_1937 world, class_3730 reason) {
        return factory == null ? null : factory.apply(this, world);
    }

    /** getName */
    public class_2561 method_5897() {
        class_2960 id = class_7923.field_41177.method_10221(this);
        String path = id == null ? "entity" : id.method_12832();
        // Builds a literal from the registry path, unlike Minecraft, which returns translatable
        // text keyed by the type's translation key.
        return class_2561.method_43470(Character.toUpperCase(path.charAt(0)) + path.substring(1).replace('_', ' '));
    }

    static void init() {
        for (String path : new String[] {"pig", "villager", "wandering_trader", "zombie", "skeleton", "cow", "armor_stand"}) {
            class_2370.registerVanilla(class_7923.field_41177, path, new class_1299<class_1308>(class_1308::new));
        }
        class_2370.registerVanilla(class_7923.field_41177, "player", new class_1299<class_3222>(null));
    }
}
