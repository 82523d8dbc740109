/*
 * A two-argument consumer holding three functions and a BinaryOperator. Each accept passes all
 * four in constructor order, followed by the first argument cast to ImmutableTable.CollectorState
 * and the uncast second argument, to ImmutableTable.g.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;

public final class j1_2 implements BiConsumer {
    public final Function a;
    public final Function b;
    public final Function c;
    public final BinaryOperator d;

    public j1_2(Function function, Function function2, Function function3, BinaryOperator binaryOperator) {
        this.a = function;
        this.b = function2;
        this.c = function3;
        this.d = binaryOperator;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        ImmutableTable.g(this.a, this.b, this.c, this.d, (ImmutableTable.CollectorState) obj, obj2);
    }
}
