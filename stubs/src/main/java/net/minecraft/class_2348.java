// Stand-in for Minecraft's SimpleDefaultedRegistry: lookups of unknown ids give the default entry.
package net.minecraft;

class class_2348<T> extends class_2370<T> implements class_7922<T> {
    private final class_2960 defaultId;

    class_2348(String defaultId) {
        this.defaultId = class_2960.method_60654(defaultId);
    }

    @Override
    public T method_63535(class_2960 id) {
        T value = super.method_63535(id);
        return value != null ? value : super.method_63535(defaultId);
    }
}
