/*
 * A two-argument consumer holding three functions. Each accept passes them in constructor order,
 * then the first argument cast to ImmutableTable.Builder and the uncast second argument, to
 * ImmutableTable.f.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.BiConsumer;
import java.util.function.Function;

public final class f1_2 implements BiConsumer {
    public final Function a;
    public final Function b;
    public final Function c;

    public f1_2(Function function, Function function2, Function function3) {
        this.a = function;
        this.b = function2;
        this.c = function3;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        ImmutableTable.f(this.a, this.b, this.c, (ImmutableTable.Builder) obj, obj2);
    }
}
