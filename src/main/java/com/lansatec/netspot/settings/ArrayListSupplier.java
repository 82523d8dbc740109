/*
 * Supplies a new, empty raw ArrayList on every call to get.
 */
package com.lansatec.netspot.settings;

import java.util.ArrayList;
import java.util.function.Supplier;

public final class ArrayListSupplier implements Supplier {
    @Override
    public Object get() {
        return new ArrayList();
    }
}
