package com.lansatec.netspot.wifi.filter.adapter;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * The values of one enum that a filter lets through. Every value selected means the filter is off.
 */
public class EnumFilterAdapter<T extends Enum<T>> {
    private final Class<T> enumClass;
    private final Set<T> values;

    public EnumFilterAdapter(Class<T> enumClass, Collection<T> values) {
        this.enumClass = enumClass;
        this.values = values.isEmpty() ? EnumSet.noneOf(enumClass) : EnumSet.copyOf(values);
    }

    public Class<T> getEnumClass() {
        return enumClass;
    }

    public Set<T> getValues() {
        return values;
    }

    public boolean contains(T value) {
        return values.contains(value);
    }

    /**
     * 1 when the value is selected, 0 when not.
     */
    public int getState(T value) {
        return values.contains(value) ? 1 : 0;
    }

    /**
     * Selects the value or takes it out.
     */
    public void toggle(T value) {
        if (!values.remove(value)) {
            values.add(value);
        }
    }

    public boolean isActive() {
        return values.size() != enumClass.getEnumConstants().length;
    }

    public void reset() {
        values.addAll(EnumSet.allOf(enumClass));
    }
}
