/*
 * Maps an Optional argument to the result of Comparators.b on it.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.Optional;
import java.util.function.Function;

public final class j0_2 implements Function {
    @Override
    public final Object apply(Object obj) {
        return Comparators.b((Optional) obj);
    }
}
