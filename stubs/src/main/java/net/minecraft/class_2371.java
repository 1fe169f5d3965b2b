// Stand-in for Minecraft's DefaultedList: a fixed-size list whose empty slots hold a default value.
package net.minecraft;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

public class class_2371<E> extends AbstractList<E> {
    private final List<E> delegate;

    private class_2371(List<E> delegate) {
        this.delegate = delegate;
    }

    /** ofSize(size, default) */
    @SuppressWarnings("unchecked")
    public static <E> class_2371<E> method_10213(int size, E defaultValue) {
        Object[] values = new Object[size];
        Arrays.fill(values, defaultValue);
        return new class_2371<>(Arrays.asList((E[]) values));
    }

    @Override
    public E get(int index) {
        return delegate.get(index);
    }

    @Override
    public E set(int index, E element) {
        // A null element is stored here; Minecraft's DefaultedList rejects null with an exception.
        return delegate.set(index, element);
    }

    @Override
    public int size() {
        return delegate.size();
    }
}
