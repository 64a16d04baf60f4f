/*
 * An ArrayList that notifies an optional listener on single-element changes, passing true for adds
 * and false for removes. Only the four overridden methods notify; bulk or replacing operations
 * such as addAll, clear and set do not.
 */
package com.obvalin.structure;

import java.util.ArrayList;

public class ResponsiveList <T> extends ArrayList <T> {
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void add(int index, T element) {
        // Here the listener fires before the insert, whereas add(T) fires after it, so a listener
        // reading the list sees the old contents for indexed inserts.
        if (listener != null) listener.onUpdate(true);
        super.add(index, element);
    }

    @Override
    public boolean add(T t) {
        boolean isAdded = super.add(t);
        if (listener != null) listener.onUpdate(true);
        return isAdded;
    }

    @Override
    public boolean remove(Object o) {
        boolean isRemoved = super.remove(o);
        // Notifies even when nothing was removed. remove(int) reports false as well.
        if (listener != null) listener.onUpdate(false);
        return isRemoved;
    }

    @Override
    public T remove(int index) {
        // An out-of-range index throws before the listener is called.
        T o = super.remove(index);
        if (listener != null) listener.onUpdate(false);
        return o;
    }

    public interface Listener {
        void onUpdate(boolean isAdded);
    }
}
