package com.lansatec.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Enum helpers.
 */
public final class EnumUtils {
    private EnumUtils() {
    }

    /**
     * The constants of the enum in declaration order.
     */
    public static <T extends Enum<T>> List<T> values(Class<T> enumClass) {
        return new ArrayList<>(Arrays.asList(enumClass.getEnumConstants()));
    }

    /**
     * The constant at the ordinal, or the default when there is none.
     */
    public static <T extends Enum<T>> T find(Class<T> enumClass, int index, T defaultValue) {
        T[] values = enumClass.getEnumConstants();
        return index >= 0 && index < values.length ? values[index] : defaultValue;
    }
}
